package com.torbetix.select;

import com.torbetix.core.ArgumentException;
import com.torbetix.util.CurrencyAmount;
import com.torbetix.util.TimePeriod;

import java.sql.Date;

/** An object representing a limited FuturePay agreement */
public class LimitedFuturePay extends FuturePay
{
    public static String RCS_REVISION = "$Revision: 1.12 $";

    /** Agreement option under which the interval between payments may be set,
     * unless there is to be only one payment.
     */
    public static final short OPTION_0 = 0;

    /** Agreement option under which the number of payments must be limited and
     * the interval between payments must be set with a unit multiplier of 1.
     */
    public static final short OPTION_1 = 1;

    /** Agreement option under which payments are unlimited and the interval
     * between payments cannot be set.
     */
    public static final short OPTION_2 = 2;

    /** Agreement option under which payments are unlimited and the interval
     * between payments must be set with a unit multiplier of 1.
    */
    public static final short OPTION_3 = 3;

    /** The limit used in this agreement */
    private CurrencyAmount amountLimit;

    /** The end date of the agreement */
    protected long endDate = DATE_NotSpecified;

    /** Construct a Limited FuturePay agreement.
    * @param startDate The agreement start date
    * @param startDelay The amount of time until the start of the agreement
    * @param noOfPayments Limit on the number of payments permitted
    * @param interval The interval between payments
    * @param amountLimit The payment amount limit
    * @param endDate Date after which payments may no longer occur
    * @param agreementLength Time after the agreement start at which payments may no longer occur
    * @param option The payment option used
    * @exception ArgumentException Thrown if any of the arguments are invalid.
    */
    public LimitedFuturePay(Date startDate, TimePeriod startDelay, int noOfPayments, TimePeriod interval, CurrencyAmount amountLimit, 
Date endDate, TimePeriod agreementLength, short option)
        throws ArgumentException
     {
        // The super constructor calls the overridden setOption, setNoOfPayments and setInterval
        // before this class's fields are initialised, so those overrides must only use the option
        // and base-class state.
        super(startDate, startDelay, noOfPayments, interval, option, TYPE_Limited);
         
        // The amount limit is checked only after super has stored the option, since whether zero
        // is allowed depends on it.
        setAmountLimit(amountLimit);
        
        // An end date and an agreement length are exclusive, matching the start date and delay
        // rule.
        if (endDate != null && agreementLength != null) 
            throw new ArgumentException("Cannot set end date and agreement length");
         
        if (agreementLength == null) {
            setEndDate(endDate);
        } else {
            if (agreementLength.getUnitMultiplier() == 0) 
                throw new ArgumentException("Agreement length multiplier cannot be 0");

            // The length is measured from the start date when there is one, otherwise from now.
            Date agreementEndDate = null;
            if (getStartDate() != null)
                agreementEndDate = agreementLength.addTo(getStartDate());
            else
                agreementEndDate = agreementLength.addTo(new Date(System.currentTimeMillis()));
            // One day is taken off the computed end, so payments stop the day before the length
            // runs out; a length of one month from a start on the 10th ends on the 9th of the next
            // month.
            setEndDate(new TimePeriod(TimePeriod.UNIT_Day,1).subtractFrom(agreementEndDate));
        }
     }

    /** Sets the payment option under which the agreement is specified.
    *@exception ArgumentException Thrown when the option is invalid.
    */
    protected void setOption(short option) throws ArgumentException {
        switch (option) {
            case OPTION_0: 
            case OPTION_1: 
            case OPTION_2: 
            case OPTION_3: 
            break;
            default: throw new ArgumentException("Invalid option");
        }
        super.setOption(option);
    }

    /** Sets the interval value after checking validity with the current option
    * @param interval
    * @exception ArgumentException Thrown when interval is invalid.
    */
    protected void setInterval(TimePeriod interval) throws ArgumentException
    {
        //Check for zero multiplier - not allowed under any option
        if (interval != null && interval.getUnitMultiplier() == 0) {
            throw new ArgumentException("Unit multiplier cannot be 0");
        }

        if (option == OPTION_0) {
            // Under option 0 a null interval is allowed and leaves the interval unset; an interval
            // with exactly one payment is refused.
            if (interval != null && getNoOfPayments() != 1) {
                super.setInterval(interval);
            } else if (interval != null && getNoOfPayments() == 1) {
                throw new ArgumentException("Interval should not be set if there is to be only one payment");
            }
        } else if (option == OPTION_1 || option == OPTION_3) {
            // Options 1 and 3 require an interval of exactly one unit, such as one month but not
            // two.
            if (interval == null)
                throw new ArgumentException("Interval must be set");
            if (interval.getUnitMultiplier() != 1)
                throw new ArgumentException("Interval multiplier must be 1");
            super.setInterval(interval);
        } else if (option == OPTION_2){
            if (interval != null)
                throw new ArgumentException("Interval cannot be set");
        } else throw new ArgumentException("Unknown option!!");
    }

    /** Sets the limit on the number of payments in the agreement after checking validity with 
    * the current option
    * @param no The number of payments limit
    * @exception ArgumentException Thrown when number is invalid.
    */
    protected void setNoOfPayments(int no) throws ArgumentException
    {
        // Options 2 and 3 require the count to be zero, meaning unlimited; option 1 requires a
        // positive count; option 0 allows either.
        if (no < 0)
            throw new ArgumentException("Invalid number of payments");
        if (option == OPTION_3 || option == OPTION_2) {
            if (no > PAYMENTS_unlimited) {
                throw new ArgumentException("Number of payments must be unlimited");
            }
        } else if (option == OPTION_1) {
            if (no == PAYMENTS_unlimited) 
                throw new ArgumentException("Number of payments must be limited");
        }

        super.setNoOfPayments(no);
    }

    /** Sets the amount limit of the agreement after checking validity with 
    * the current option
    * @param amount The amount limit
    * @exception ArgumentException Thrown when amount is invalid.
    */
    protected void setAmountLimit(CurrencyAmount amount) throws ArgumentException {

        if (amount == null)
            throw new ArgumentException("Amount limit cannot be null");

        // Zero is accepted only under option 0; the other options need a strictly positive limit.
        if (amount.getAmount() < 0.0)
            throw new ArgumentException("Cannot have negative amount limit");


        if ((option == OPTION_3 || option == OPTION_2 || option == OPTION_1) && amount.getAmount() <= 0.0) {
            throw new ArgumentException("Invalid amount limit");
        }
        amountLimit = amount;

    }

   /** Gets the amount limit value
   * @return The amount limit
   */
    public CurrencyAmount getAmountLimit() { return amountLimit; }

    /** Sets the start date of the agreement after checking against the end date.
    * @param date The start date
    * @exception ArgumentException Thrown when date is invalid.
    */
    protected void setStartDate(Date date) throws ArgumentException
    {
        if (date != null)
        {
            // The start is compared with the stored end in whole days; while the end is unset no
            // check is made.
            if (endDate != DATE_NotSpecified && TimePeriod.toDay(date.getTime()) > endDate)
            throw new ArgumentException("Cannot set start date beyond end date");
            super.setStartDate(date);
        }
    }

    /** Sets the end date of the agreement after checking against the start date.
    * Should only be called by the constructor or after checks.
    * @param date The end date
    * @exception ArgumentException Thrown when date is invalid.
    */
    protected void setEndDate(Date date) throws ArgumentException
    {
        if (date != null)
        {
            long today = TimePeriod.toDay(System.currentTimeMillis());
            // The end is day-truncated before comparison, so an end date of today is allowed,
            // unlike the start date.
            java.util.Date endDate = TimePeriod.toDay(date);
            long endDateMillis = DATE_NotSpecified;
            if (endDate.getTime() < today)
                throw new ArgumentException("Cannot set end date in the past");
            if (getStartDate() != null && endDate.before(getStartDate()))
                throw new ArgumentException("Cannot set end date before start date");
            //The next check is only possible after all values have been set up, but is still best 
            //performed in this method (which may be called after the options have been set).
            if (option == OPTION_0 && endDate.getTime() < (endDateMillis = calculateEarliestEndDate(today)) 
                && endDateMillis > DATE_NotSpecified) {
                    throw new ArgumentException("End date must allow all payments to take place - should be on or after " + 
                        (new Date(endDateMillis)).toString());
                }
            this.endDate = endDate.getTime();
        }
    }

    /** Calculates the earliest date after which no payments should occur if all are to
    * take place.
    * @param today Today's date in milliseconds
    */
    private long calculateEarliestEndDate(long today) throws ArgumentException 
    {
        // Fewer than two payments or no interval sets no minimum end; zero is returned and the
        // check in setEndDate is skipped.
        if (getNoOfPayments() >= 2 && getInterval() != null) {
            // Payments fall at the start of each interval, so n payments span n - 1 intervals.
            TimePeriod totalInterval = getInterval().multiplyBy(getNoOfPayments() - 1);
            Date earliestEnd = null;
            if (getStartDate() != null) {
                earliestEnd = totalInterval.addTo(getStartDate());
            } else {
                earliestEnd = totalInterval.addTo(new Date(today));
            }
            return earliestEnd.getTime();
        }
        return DATE_NotSpecified;
    }

    /** Gets the end date of the agreement
    * @return The end date
    */
    public Date getEndDate()
    {
        if (endDate == DATE_NotSpecified)
            return null;
        return new Date(endDate);
    }

    /** Returns a description template for the agreement text
    * @return A description template for the agreement text
    */
    public String getAgreementDesc() { return "Limited FuturePay Agreement"; }

    /** Returns a description template for the agreement amount limit
    * @return A description template for the agreement amount limit
    */
    public String getAmountLimitDesc() { 
        // The wording of the amount limit depends on the option: a total under 2, per payment
        // under 3, per individual payment under 0 and 1.
        if (option == OPTION_2)
            return "Total payment amount limit";
        else if (option == OPTION_3) 
            return "Payment amount limit";
        return "Individual payment amount limit";
    }

    /** Returns a description template for the agreement payment number limit
    * @return A description template for the agreement payment number limit
    */
    public String getNoOfPaymentsDesc() { 
        return "Payment number limit"; }

    /** Returns a description template for the agreement start date
    * @return A description template for the agreement start date
    */
    public String getStartDateDesc() { return "Agreement start date"; }

    /** Returns a description template for the agreement end date
    * @return A description template for the agreement end date
    */
    public String getEndDateDesc() { return "Agreement end date"; }

    /** Returns a description template for the agreement payment interval
    * @return A description template for the agreement payment interval
    */
    public String getIntervalDesc() {
        return "Minimum interval between payments";
    }

}
