package com.torbetix.jdbc;

/**
 * Stored times are rounded toward zero to a multiple of 10 ms.
 */
public class Timestamp extends java.sql.Timestamp
{
    /**
     * Timestamp subclasses java.sql.Timestamp, and truncates the
     * time component to 10 millisecond resolution.
     *
     * Note that the timestamp is currently only good to millisecond resolution
     * and may not always be 100% accurate. If accuracy is required, date, time
     * and nanoseconds should be obtained via the java.sql.Timestamp
     * setters / getters.
     **/

    public static String RCS_REVISION = "$Revision: 1.1 $";

    public static final long NANOS_IN_A_MILLISECOND = 1000000;

    /**
     * For example, 1234567 becomes 1234560. For negative values the remainder is negative, so -15
     * becomes -10.
     */
    public Timestamp(long value) {
	super(value - (value % 10));
    }

    protected Timestamp(java.sql.Timestamp ts) {
	// getTime already holds the whole milliseconds of the nanos field.
	this(ts.getTime());
    }

    /**
     * Returns null for null input instead of throwing.
     */
    static public Timestamp convert(java.sql.Timestamp ts) {
	Timestamp tmp = null;
	if (ts != null) {
	    tmp = new Timestamp(ts);
	}
	return tmp;
    }
}
