package com.torbetix.select;

import com.torbetix.core.ArgumentException;
import com.torbetix.util.TimePeriod;

import java.sql.Date;

/** Abstract base class for other types of <code>FuturePay</code> agreement
*/
public abstract class FuturePay
{
    /** CVS Revision */
    public static String RCS_REVISION = "$Revision: 1.12 $";

    /**
     * Zero marks an unset date, so a real date at the epoch start cannot be stored.
     */
    public static final long DATE_NotSpecified = 0;

    /** The number of payments value to represent unlimited payments */
    public static final int PAYMENTS_unlimited = 0;

    /** Regular FuturePay agreement type */
    public static final short TYPE_Regular = 1;

    /** Limited FuturePay agreement type */
    public static final short TYPE_Limited = 2;

    /** The agreement type, one of {@link #TYPE_Regular} or {@link #TYPE_Limited} */
    private short type;

    /** The option under which the agreement is specified */
    protected short option;

    /** The start date of the agreement */
    protected long startDate = DATE_NotSpecified;

    /** The number of payments limit */
    private int noOfPayments = PAYMENTS_unlimited;

    /** The interval permitted between payments */
    private TimePeriod interval;

    /** Construct a FuturePay agreement.
    * @param startDate The agreement start date
    * @param startDelay The amount of time until the start of the agreement
    * @param noOfPayments Limit on the number of payments permitted
    * @param interval The interval between payments
    * @param option The payment option used
    * @param type One of {@link #TYPE_Limited} or {@link #TYPE_Regular}
    * @exception ArgumentException Thrown if any of the arguments are invalid.
    */
    protected FuturePay(Date startDate, TimePeriod startDelay, int noOfPayments, TimePeriod interval, short option, short type)
        throws ArgumentException
     {
        // Type and option are set before the payment count and interval because subclasses check
        // those values against the option already stored.
        setType( type );
        setOption( option );
         
        // A start date and a start delay are exclusive; passing both is rejected rather than
        // letting one silently win.
        if (startDate != null && startDelay != null) 
            throw new ArgumentException("Cannot set start date and start delay");
         
        if (startDate != null) {
            setStartDate(startDate);
        } else if (startDelay != null) {
            // A zero multiplier would add no time, making the start today, which setStartDate
            // refuses anyway; rejecting it here gives a clearer message.
            if (startDelay.getUnitMultiplier() == 0) 
                throw new ArgumentException("Start delay unit multiplier cannot be 0");
            // The delay is added to the current time, so a delay of one day from now gives
            // tomorrow, the earliest start setStartDate allows.
            setStartDate(startDelay.addTo(new Date(System.currentTimeMillis())));
        }
         
        // The payment count is set before the interval because a subclass may check the interval
        // against the count.
        setNoOfPayments(noOfPayments);
        setInterval(interval);
    }

    /** Sets the type of the agreement
    * @param type One of {@link #TYPE_Limited} or {@link #TYPE_Regular}
    * @exception ArgumentException Thrown when type is invalid.
    */
    private void setType(short type) throws ArgumentException {
        if (type != TYPE_Limited && type != TYPE_Regular) {
            throw new ArgumentException("Invalid type");
        }

        this.type = type;
    }

    /** Gets the agreement type
    * @return One of {@link #TYPE_Limited} or {@link #TYPE_Regular}
    */
    public short getType() { return type; }

    /** Sets the payment option under which the agreement is specified. 
    * <br>Any subclass should override this method in order to check that the option is valid.
    * @param option The payment option
    * @exception ArgumentException Thrown when option is invalid.
    */
    protected void setOption(short option) throws ArgumentException {
        this.option = option;
    }

    /** Gets the agreement payment option
    * @return The payment option under which the agreement is specified
    */
    public short getOption() { return option; }

    /** Sets the start date of the agreement
    * @param date The start date
    * @exception ArgumentException Thrown when date is invalid.
    */
    protected void setStartDate(Date date) throws ArgumentException
    {
        if (date != null)
        {
            // Both values are cut to whole days, so the time of day has no effect and any date
            // falling today is refused.
            long today = TimePeriod.toDay(System.currentTimeMillis());
            long startDate = TimePeriod.toDay(date.getTime());
            if (startDate <= today)
            throw new ArgumentException("Cannot set start date today or in the past");
            // The day-truncated value is stored, not the caller's exact time.
            this.startDate = startDate;
        }
    }

    /** Gets the start date of the agreement
    * @return The start date
    */
    public Date getStartDate()
    {
        // Returns null rather than an epoch date when no start was given, and a new Date each time
        // so callers cannot change the stored value.
        if (startDate == DATE_NotSpecified)
            return null;
        return new Date(startDate);
    }

    /** Sets the interval between payments
    * @param interval The interval
    * @exception ArgumentException Thrown when interval is invalid.
    */
    protected void setInterval(TimePeriod interval) throws ArgumentException { this.interval = interval; }

    /** Gets the interval value
    * @return The interval
    */
    public TimePeriod getInterval() { return interval; }

    /** Sets the limit on the number of payments in the agreement
    * @param no The number of payments limit
    * @exception ArgumentException Thrown when number is invalid.
    */
    protected void setNoOfPayments(int no) throws ArgumentException {
        // The base class accepts any count; zero means unlimited.
        noOfPayments = no;
    }

    /** Gets the limit on the number of payments in the agreement.
    * @return The payment number limit
    * @see #PAYMENTS_unlimited
    */
    public int getNoOfPayments() { return noOfPayments; }

    /** Returns a description template for the agreement text
    * @return A description template for the agreement text
    */
    public abstract String getAgreementDesc();

    /** Returns a description template for the agreement start date
    * @return A description template for the agreement start date
    */
    public abstract String getStartDateDesc();

    /** Returns a description template for the agreement payment number limit
    * @return A description template for the agreement payment number limit
    */
    public abstract String getNoOfPaymentsDesc();

    /** Returns a description template for the agreement payment interval
    * @return A description template for the agreement payment interval
    */
    public abstract String getIntervalDesc();

}
