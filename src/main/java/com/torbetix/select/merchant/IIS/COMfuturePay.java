package com.torbetix.select.merchant.IIS;

import com.torbetix.core.ArgumentException;
import com.torbetix.select.FuturePay;
import com.torbetix.util.Currency;
import com.torbetix.util.TimePeriod;

import java.sql.Date;

/**
 * Holds FuturePay settings from the setters. Invalid input records an error in the shared COMerror
 * instead of throwing; subclasses build the FuturePay in process.
 */
public abstract class COMfuturePay implements COMdefs
{

	/**
	 * Offered as type values for the TimePeriod setters. TimePeriod decides which values it
	 * accepts.
	 */
	public final short DAY = 1;
	public final short WEEK = 2;
	public final short MONTH = 3;
	public final short YEAR = 4;

	/* ----------------------------------------------------------------------------------------------
	    containers for information
	---------------------------------------------------------------------------------------------- */
	protected Date startDate = null;
	protected TimePeriod startDelay = null;
	protected int numberOfPayments = 0;
	protected TimePeriod interval = null;
	/**
	 * -1 means no valid option has been set.
	 */
	protected short paymentOption = -1;

	/**
	 * Shared with the caller, so errors recorded here show up in the caller's own error list.
	 */
	protected COMerror errors = null;

	abstract FuturePay process(Currency currency);

		/**
	* Sets up the interval bewteen two payments
	* @param type Type of interval
	* @param interval Length of the interval 
	*/
	public void setPaymentInterval(short type, int interval) {
		try {
			// If the parameters are rejected, the previous interval is kept.
			this.interval = new TimePeriod(type, interval);
		} catch (ArgumentException ae) {
			errors.addError(COMerror.HAD_ERROR, "FuturePay: invalid payment interval parameters");
		}
	}


	/* ----------------------------------------------------------------------------------------------
		class methods
	---------------------------------------------------------------------------------------------- */
	public COMfuturePay(COMerror errors)
	{
		this.errors = errors;
	}

	/**
	* Sets up the payment option type
	* @param option Used to specify the type of the payment option 
	*/
	public abstract void setOption(short option);


	/**
	* Sets up the duration of the period from now to the first payment
	* @param type Type of the period
	* @param length Length of the period
	*/
	public void setStartDelay(short type, int length) {
		try {
			startDelay = new TimePeriod(type, length);
		} catch (ArgumentException ae) {
			errors.addError(COMerror.HAD_ERROR, "FuturePay: invalid start delay parameters");
		}
	}


	/**
	* Sets up the number of payments
	* @param number Sets the maximum number of payments
	*/
	public void setNumPayments(int number) {
		// No range check is made here.
		numberOfPayments = number;
	}

	
	/**
	* Sets up the start date of the future payment agreement
	* @param date Start date with the format: YYYY-mm-dd
	*/
	public void setStartDate(String date) {
		try {
			// Any input that is not yyyy-mm-dd clears an earlier valid start date and records an
			// error.
			startDate = Date.valueOf(date);
		} catch (IllegalArgumentException ae) {
			startDate = null;
		}

		if (startDate == null)
			errors.addError(COMerror.HAD_ERROR, "Start date must be specified in" +
												"the following format: yyyy-mm-dd");
	}
}
