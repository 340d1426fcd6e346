package com.torbetix.select;

import com.torbetix.core.ArgumentException;
import com.torbetix.util.CurrencyAmount;
import com.torbetix.util.TimePeriod;

import java.sql.Date;

/** <i>FuturePay</i> subclass for <i>PurchaseTokens</i>.
* A <i>RegularFuturePay</i> is used to indicate that a
* <b>Regular Future Payment Agreement</b> should either be set up
* at the time of the initial <i>Transaction Request</i>,
* or is already in place for the customer in question.
*/
public class RegularFuturePay extends FuturePay {

    // Revision control
    public static String RCS_REVISION = "$Revision: 1.16 $";

    /**
     * The only values setOption accepts.
     */
    public final static short OPTION_0 = 0;
    public final static short OPTION_1 = 1;
    public final static short OPTION_2 = 2;

    private CurrencyAmount initialAmount;
    protected CurrencyAmount normalAmount;

/** Constructs a Regular Future Payment object.
* @param startDate is the Calendar Date on which the first payment is required.
* This is optional (can be null).
* @param noPayments is how many payments are required.
* @param initAmount is the optional initial amount; if given it must be positive,
* and it cannot be given with option 2.
* @param normAmount is the regular amount set up for the future payment.
* If the <b>option = 2</b>, this must be 0.  For options 0 and 1
* it must be <b>non-zero AND positive</b>.
* @param option indicates whether the regular payment is a recurring FIXED amount,
* and whether the payment adjusts to the account balance.
* @throws ArgumentException if any of the arguments are invalid
* @see setOption
*/
    public RegularFuturePay(Date startDate, TimePeriod startDelay, int noPayments,
        TimePeriod interval, CurrencyAmount initAmount, CurrencyAmount normAmount, short option)
        throws ArgumentException {
        // type 1 = regular agreement
        super(startDate, startDelay, noPayments, interval, option, FuturePay.TYPE_Regular);
        // Initial amount must be set before normal amount, because setNormalAmount compares
        // currencies against initialAmount. In the reverse order that check would see null and be
        // skipped. Both setters also depend on getOption().
        setInitialAmount(initAmount);
        setNormalAmount(normAmount);
    }

/** Sets up payment amount option.
* @param newOption is the setting
* for the nominated type whereby payments <b>adjust to the account balance</b>.
*<ul><li>Option 0 - Recurring fixed amount.
     * <li>Option 1 -Adjustable amount.
     * Payment is made according to current outstanding balance,
     * limited to the nominated payment amount.
     * <li>Option 2 - The payment made is the Full (adjusted) balance
     * of the account at the time of payment.
* </ul>
* @exception ArgumentException if the <b>option</b> is out of range.
* @see #OPTION_0
* @see #OPTION_1
* @see #OPTION_2
*/
    protected void setOption(short newOption) throws ArgumentException {
        // Any value outside 0 to 2 is rejected before reaching the superclass.
        switch (newOption) {
            case OPTION_0:
            case OPTION_1:
            case OPTION_2:
                super.setOption(newOption);
                break;
            default
                    :

                throw new ArgumentException("Invalid option");
        }
    }

/** Indicates whether the payments adjust to the account balance.
* @return true for option 1 or 2.
*/
    public boolean isAdjustable() {
        boolean result = false;

        // Option 0, or any other value, gives false.
        switch (getOption()) {
            case OPTION_1:
            case OPTION_2:
                result = true;
                break;
        }
        return result;
    }

/** Sets the <b>Start Date</b> of
* the <b>number of payments</b>.
* <p>
* @param date is the first <b>possible</b> date of the <b>number of payments</b>.
*<p>
* <b>For OPTION_2 - this
* <i>startDate</i> must be <b>at least two weeks</b>
* away from the current date.</b>
* <p>
* @exception ArgumentException if the date is too early for option 2.
*/

    protected void setStartDate(Date date) throws ArgumentException {
        // Only option 2 has a start-date limit. A null date is always accepted.
        if (date != null && getOption() == OPTION_2) {
            Date nowDate = new Date(System.currentTimeMillis());
            // two weeks before the start date must not lie in the past
            TimePeriod fudge = new TimePeriod(TimePeriod.UNIT_Week, 2);
            // The check includes time of day. For example, a start date 14 days ahead but at an
            // earlier clock time than now is rejected.
            Date allowance = fudge.subtractFrom(date);
            if (allowance.before(nowDate)) {
                throw new ArgumentException("Start date for option 2 must be >= 2 weeks in future");
            }
        }
        super.setStartDate(date);
    }

/** Sets up the TimePeriod object for the gap between payments.
* @param interval is the Timeperiod
* object defining the fixed gap between payments.
* It must be null if there is only one payment, and must be given otherwise.
* <p> <b>For option 1 or 2 the period must be at least two weeks.</b>
* <p>
* @exception ArgumentException if the arg is null or the interval is illegal.
*/

    protected void setInterval(TimePeriod interval)
        throws ArgumentException {
        // all meaningful intervals dont have gaps of size 0, so check it here.
        if (interval != null && getNoOfPayments() != 1) {
            // A zero multiplier is rejected for every option. The check uses getNoOfPayments(), so
            // the payment count must be set before the interval, and a count of 0 still requires
            // an interval.
            if (interval.getUnitMultiplier() == 0) {
                throw new ArgumentException("Unit multiplier must specified");
            }
            short option = getOption();
            if (option == OPTION_2 || option == OPTION_1) {
                // check the period length/type is correct
                switch (interval.getUnit()) {
                    // Unit 1 needs a multiplier of at least 14 and unit 2 at least 2. Both give
                    // the same two-week minimum according to the error text.
                    case TimePeriod.UNIT_Day:
                        if (interval.getUnitMultiplier() < 14) {
                            throw new ArgumentException("Option 1,2 min interval is 2 weeks");
                        }
                        break;
                    case TimePeriod.UNIT_Week:
                        if (interval.getUnitMultiplier() < 2) {
                            throw new ArgumentException("Option 1,2 min interval is 2 weeks");
                        }
                        break;
                    // Units 3 and 4 pass with any non-zero multiplier.
                    case TimePeriod.UNIT_Month:
                    case TimePeriod.UNIT_Year:
                        break;
                    // An unknown unit is rejected only for options 1 and 2; option 0 accepts any
                    // unit.
                    default:
                        throw new ArgumentException("Invalid interval unit");
                }
            }
            super.setInterval(interval);
        } else if (interval != null && getNoOfPayments() == 1) {
            throw new ArgumentException("Interval should not be set if there is to be only one payment");
        } else if (interval == null && getNoOfPayments() == 1) {
            // ignore
        } else {
            throw new ArgumentException("Interval cannot be null");
        }
    }

/** Sets how many payments are to be taken.
*
* @param payments is the number of payments, which must not be negative.
* @exception ArgumentException if the number of payments is less than 0.
*/
    protected void setNoOfPayments(int payments) throws ArgumentException {
        // Zero is allowed.
        if (payments < 0) {
            throw new ArgumentException("Invalid number of payments");
        }
        super.setNoOfPayments(payments);
    }

/** Sets up the initial amount to be paid.
* NOTE: if given, it must be <b>positive</b>, and it cannot be set with option 2.
* <p>
* @param initAmount is the amount of money involved, or null.
* @exception ArgumentException if the initAmount is not positive, or if it
* is non-null and option 2 is set.
*/
    protected void setInitialAmount(CurrencyAmount initAmount)
        throws ArgumentException {
        // initAmount can be null if we are interested in RegularFuturePurchases only.
        if (initAmount != null && initAmount.getAmount() <= 0) {
            throw new ArgumentException("Invalid initial amount");
        }
        // A null initial amount is allowed for every option. A non-null one must be above zero and
        // is refused with option 2.
        if (initAmount != null && getOption() == OPTION_2) {
            throw new ArgumentException("Initial amount cannot be set with option 2");
        }
        initialAmount = initAmount;
    }

/** The Get method corresponding to the Set method.
* @return the initial amount.
*/
    public CurrencyAmount getInitialAmount() {
        return initialAmount;
    }

/** Sets up the normal amount to be paid.
*<p>
* If OPTION_2 is specified, this amount must be Zero.
* For options 0 and 1 it must be positive.
* It must have the same currency as the initial amount, if one is set.
* <p>
* @param normAmount is the amount of money involved.
* @exception ArgumentException if the normAmount is null, less than 0,
* not valid for the option, or in a different currency from the initial amount.
*/
    protected void setNormalAmount(CurrencyAmount normAmount)
        throws ArgumentException {
        // Option 2 must have initialAmount = null && normal amount = 0.
        if (normAmount == null) {
            throw new ArgumentException("Cannot have null normal amount");
        }
        // Zero is valid only with option 2, and a positive amount is valid only with options 0 and
        // 1. For example, option 0 with 0.00 fails, option 2 with 5.00 fails, and option 2 with 0
        // passes.
        if (normAmount.getAmount() < 0) {
            throw new ArgumentException("Invalid normal amount");
        }
        if (normAmount.getAmount() <= 0 &&
            (getOption() == OPTION_0 || getOption() == OPTION_1)
            ) {
            throw new ArgumentException("Normal amount must be set");
        }
        if (normAmount.getAmount() > 0 && getOption() == OPTION_2) {
            throw new ArgumentException("Cannot set a normal amount when payment amount is set every payment");
        }
        // check currencies if both non-null.
        if (normAmount != null && initialAmount != null &&
            !normAmount.getCurrency().getISOCode().equals(initialAmount.getCurrency().getISOCode())
            ) {
            throw new ArgumentException("Initial amount and normal amount cannot have different currencies");
        }
        // Currencies are compared by ISO code, and only when an initial amount is already set.
        normalAmount = normAmount;
    }

/** The Get method corresponding to the Set method.
* @return the normal amount.
*/
    public CurrencyAmount getNormalAmount() {
        return normalAmount;
    }

    public String getAgreementDesc() {
        return "Regular FuturePay Agreement";
    }


    public String getNoOfPaymentsDesc() {
        return "Number of payments";
    }


    public String getInitialAmountDesc() {
        return "First payment";
    }


    public String getNormalAmountDesc() {
        // The label depends on whether a separate first payment exists.
        if (getInitialAmount() == null)
            return "Individual payments";
        else
            return "Subsequent payments";
    }


    public String getStartDateDesc() {
        // A count of 0 is treated like several payments here.
        if (getNoOfPayments() != 1)
            return "Date of first payment";
        else
            return "Date of payment";
    }


    public String getIntervalDesc() {
        return "Interval between payments";
    }
}
