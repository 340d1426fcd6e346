package com.torbetix.core;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Base exception class which should be root class for all application-specific exceptions.
 *
 * This class offers support for chaining of previously caught exceptions.  Utility methods
 * are also provided for retrieving the chained exception - i.e. {@link ChainedException#getCause()}
 * and for printing out the entire exception trace - i.e {@link Exception#printStackTrace()}
 *
 * In order to use this "cause" feature a previously caught exception may be passed into the
 * exception constructor thereby providing the previously caught exception as the cause.
 *
 * @version $Revision: 1.12 $
 */
public class BaseException extends Exception implements ChainedException {
	static public String RCS_REVISION = "$Revision: 1.12 $";

	/**
	 * Package-private and may stay null; every method below checks for null before using it.
	 */
	Exception chain;

	/**
	 * Default constructor.
	 */
	public BaseException()
	{
		super();
	}

	/**
	 * Constructor - supports optional exception chaining for previously caught exception.
	 */
	public BaseException(Exception chain)
	{
		super();
		this.chain = chain;
	}

	/**
	 * Constructor with error string.
	 */
	public BaseException(String errString)
	{
	    // This constructor leaves the chained exception null, so the trace prints through the
	    // ordinary Exception path.
	    super(errString);
	}

	/**
	 * Constructor - supports optional exception chaining for previously caught exception.
	 */
	public BaseException(Exception chain, String errString)
	{
	    super(errString);
		this.chain = chain;
	}

	/**
	 * @see com.torbetix.core.ChainedException
	 */
	public String toString() {
		// The result is the base string plus ",\nCaused By: " and the cause's toString, so nested
		// causes are listed one after another.
		String msg = super.toString();
		if (chain != null)
			msg += ",\nCaused By: " + chain.toString();
		return msg;
	}

	/**
	 * @see com.torbetix.core.ChainedException
	 */
	public Exception getCause()
	{
		// Narrows Throwable.getCause to return Exception; it returns only the field set in the
		// constructor, never a cause given through initCause.
		return chain;
	}

	/**
	 * @see com.torbetix.core.ChainedException
	 */
	public void printStackTrace() {
		// Sends the output to System.err through the PrintStream overload, so both ways of
		// printing share one format.
		printStackTrace(System.err);
	}

	/**
	 * @see com.torbetix.core.ChainedException
	 */
	public void printStackTrace(PrintStream s) {
		// When there is a cause, this exception's own stack frames are not printed, only its class
		// and message followed by the cause's trace.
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
