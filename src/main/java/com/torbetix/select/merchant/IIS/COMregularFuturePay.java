package com.torbetix.select.merchant.IIS;

import com.torbetix.core.ArgumentException;
import com.torbetix.select.FuturePay;
import com.torbetix.select.RegularFuturePay;
import com.torbetix.util.Currency;
import com.torbetix.util.CurrencyAmount;

/**
 * Builds a RegularFuturePay from the shared future pay settings plus an initial and a normal
 * amount. Errors go to the owning COMerror.
 */
public class COMregularFuturePay extends COMfuturePay {
	private final String FUTURE_PAY_STR = "RegularFuturePay - ";
	/**
	 * For both amounts, -1 means "not set" and is passed on as a null CurrencyAmount.
	 */
	private double initAmount = -1;
	private double normalAmount = -1;
	
	/**
	 * @return A regular future payment object
	 */
	FuturePay process (Currency cur) {
		RegularFuturePay futurePayObj = null;
		// Returns null without building anything if the shared error list already holds an error.
		if (!errors.hadError()) {
			try {
				CurrencyAmount initAmt = null;
				if (initAmount!=-1) {
					initAmt = new CurrencyAmount (initAmount, cur); 
				}
				CurrencyAmount normalAmt = null;
				if (normalAmount!=-1) {
					normalAmt = new CurrencyAmount (normalAmount, cur);
				}
				// An ArgumentException from any amount or from the constructor leaves the result
				// null and records the message with a prefix.
				futurePayObj = new RegularFuturePay (startDate, startDelay, numberOfPayments, interval, initAmt, normalAmt, paymentOption);
			} catch (ArgumentException ae) {
				errors.addError (COMerror.HAD_ERROR, FUTURE_PAY_STR+ae.getMessage());
			}
		}
		return futurePayObj;
	}

	/**
	 * Subsequent payments, if they differ from the initial amount, can be set here.
	 * @param normalAmount However much money you want to take from the user on the
	 * subsequent payments. Leave it unset and it will not be used.
	 */
	public void setNormalAmount (double normalAmount) {
		this.normalAmount = normalAmount;
	}
	
	public COMregularFuturePay (COMerror errors) {
		super (errors);
	}

	/**
	 * Sets the payment option of the future payment.
	 * 
	 * @param option Either 0, 1 or 2; any other value is reported as an error.
	 */
	public void setOption (short option) {
		switch (option) {
			case 0: paymentOption = 0; break;
			case 1: paymentOption = 1; break;
			case 2: paymentOption = 2; break;
			default:
				// Any value other than 0, 1 or 2 leaves -1 as the option and records an error,
				// which later blocks process.
				paymentOption = -1;
				errors.addError (COMerror.HAD_ERROR, FUTURE_PAY_STR+"Option out of range: it must be 0, 1, or 2.");
				break;
		}
	}
	
	/**
	 * @param initAmount However much money you want to take from the user on the
	 * first payment.
	 */
	public void setInitialAmount (double initAmount) {
		this.initAmount = initAmount;
	}
}
