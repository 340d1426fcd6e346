package com.torbetix.core;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Base runtime exception class which should be root class for all application-specific runtime exceptions.
 *
 * This class offers support for chaining of previously caught exceptions.  Utility methods
 * are also provided for retrieving the chained exception - i.e. {@link ChainedException#getCause()}
 * and for printing out the entire exception trace - i.e {@link Exception#printStackTrace()}
 *
 * In order to use this "cause" feature a previously caught exception may be passed into the
 * exception constructor thereby providing the previously caught exception as the cause.
 *
 * @version $Revision: 1.1 $
 */
public class BaseRuntimeException extends RuntimeException implements ChainedException {
    
    public static String RCS_REVISION = "$Revision: 1.1 $";

	/**
	 * Package-private and may stay null; it is separate from the cause that RuntimeException keeps
	 * for itself.
	 */
	Exception chain;

	/**
	 * Default constructor.
	 */
	public BaseRuntimeException()
	{
		super();
	}

	/**
	 * Constructor - supports optional exception chaining for previously caught exception.
	 */
	public BaseRuntimeException(Exception chain)
	{
		super();
		this.chain = chain;
	}

	/**
	 * Constructor with error string.
	 */
	public BaseRuntimeException(String errString)
	{
	    super(errString);
	}

	/**
	 * Constructor - supports optional exception chaining for previously caught exception.
	 */
	public BaseRuntimeException(Exception chain, String errString)
	{
	    super(errString);
		this.chain = chain;
	}

	/**
	 * @see com.torbetix.core.ChainedException
	 */
	public String toString() {
		// The cause is added on a new line after ",\nCaused By: ", the same format BaseException
		// uses.
		String msg = super.toString();
		if (chain != null)
			msg += ",\nCaused By: " + chain.toString();
		return msg;
	}

	/**
	 * @see com.torbetix.core.ChainedException
	 */
	public Exception getCause() {
		// Returns only the chain field, so a cause set through initCause is not seen here.
		return chain;
	}

	/**
	 * @see com.torbetix.core.ChainedException
	 */
	public void printStackTrace() {
		printStackTrace(System.err);
	}

	/**
	 * @see com.torbetix.core.ChainedException
	 */
	public void printStackTrace(PrintStream s) {
		// With a cause, only the header line and the cause's trace are printed, and this
		// exception's own frames are left out.
		if (chain != null) {
			s.println("EXCEPTION " + getClass().getName() + ": " + getMessage());
			s.print("Caused By: ");
			chain.printStackTrace(s);
		}
		else {
			super.printStackTrace(s);
		}
	}

	/**
	 * @see com.torbetix.core.ChainedException
	 */
	public void printStackTrace(PrintWriter w) {
		// The PrintWriter version follows the same rule as the PrintStream version above.
		if (chain != null) {
			w.println("EXCEPTION " + getClass().getName() + ": " + getMessage());
			w.print("Caused By: ");
			chain.printStackTrace(w);
		}
		else {
			super.printStackTrace(w);
		}
	}
}
