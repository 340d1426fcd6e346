/*
 * Collects the settings of a limited FuturePay agreement through setters and turns them into a
 * LimitedFuturePay when process is given a currency. A setter that rejects its input records an
 * error in the shared COMerror instead of throwing. process builds nothing and returns null once
 * that object holds any error, including errors recorded there by other users.
 */
package com.torbetix.select.merchant.IIS;

import com.torbetix.core.ArgumentException;
import com.torbetix.select.FuturePay;
import com.torbetix.select.LimitedFuturePay;
import com.torbetix.util.Currency;
import com.torbetix.util.CurrencyAmount;
import com.torbetix.util.TimePeriod;

import java.sql.Date;

public class COMlimitedFuturePay extends COMfuturePay
{
	private final String FUTURE_PAY_STR = "LimitedFuturePay - ";

	/* ----------------------------------------------------------------------------------------------
	    containers for information
	---------------------------------------------------------------------------------------------- */
	private double amountLimit = -1;
	private Date endDate = null;
	private TimePeriod agreementLength = null;

	FuturePay process(Currency currency)
	{
		LimitedFuturePay pay = null;

		if (!errors.hadError()) {

			try {
				CurrencyAmount ca = null;

				// -1 marks an unset limit, so the constructor receives a null amount; any other
				// value, including 0 or another negative, is passed on.
				if (amountLimit != -1)
					ca = new CurrencyAmount(amountLimit, currency);
				pay = new LimitedFuturePay(startDate, startDelay, numberOfPayments, interval,
						ca, endDate, agreementLength, paymentOption);
			} catch (ArgumentException ae) {
				// A rejection by the LimitedFuturePay constructor is recorded with the class
				// prefix, and pay stays null.
				errors.addError(COMerror.HAD_ERROR, FUTURE_PAY_STR + ae.getMessage());
			}
		}

		return pay;
	}


	/* ----------------------------------------------------------------------------------------------
		class methods
	---------------------------------------------------------------------------------------------- */

	public COMlimitedFuturePay(COMerror errors)
	{
		super(errors);
	}



	public void setOption(short desiredOption) {

		// Only 0 to 3 are accepted; any other value resets paymentOption to -1 and records an
		// error, so a later process call returns null.
		switch(desiredOption) {
			case 0:
				paymentOption = 0;
				break;
			case 1:
				paymentOption = 1;
				break;
			case 2:
				paymentOption = 2;
				break;
			case 3:
				paymentOption = 3;
				break;
			default:
				paymentOption = -1;
				errors.addError(COMerror.HAD_ERROR, FUTURE_PAY_STR + "Option out of range: it must be 0, 1, 2, or 3.");
				break;
		}
	}

	public void setAmountLimit(double amount) {
		amountLimit = amount;
	}

	public void setEndDate(String date) {
		try {
			// A string Date.valueOf rejects clears any earlier end date and records an error
			// instead of throwing.
			endDate = Date.valueOf(date);
		} catch (IllegalArgumentException ae) {
			endDate = null;
		}

		if (endDate == null)
			errors.addError(COMerror.HAD_ERROR, FUTURE_PAY_STR + "End date must be specified in" +
											"the following format: yyyy-mm-dd");
	}


	/**
	* Sets up the duration of the agreement
	*
	* @param type Used to set up the type of the agreement length
	* @param period Used to set up the length of the agreement
	*/
	public void setAgreementLength(short type, int period) {
		try {
			// A rejected type or length keeps any earlier agreement length and records an error.
			agreementLength = new TimePeriod(type, period);
		} catch (ArgumentException ae) {
			errors.addError(COMerror.HAD_ERROR, FUTURE_PAY_STR + "invalid agreement length parameters");
		}
	}
}
