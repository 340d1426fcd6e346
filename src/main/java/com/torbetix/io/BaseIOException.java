package com.torbetix.io;

import com.torbetix.core.ChainedException;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Base IO exception class which should be root class for all application-specific IO exceptions. 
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
public class BaseIOException extends IOException implements ChainedException {
	/**
	 * Public, static and non-final, so it can be reassigned like any static field.
	 */
	static public String RCS_REVISION = "$Revision: 1.12 $";

	/**
	 * Package-private and may stay null; IOException is given no cause, so the JDK's own cause
	 * handling never sees it.
	 */
	Exception chain;

	/**
	 * Default constructor.
	 */
	public BaseIOException()
	{
		super();
	}

	/**
	 * Constructor - supports optional exception chaining for previously caught exception.
	 */
	public BaseIOException(Exception chain)
	{
		super();
		// The no-argument super call leaves the message null, so the header line printed later
		// reads "EXCEPTION <class>: null".
		this.chain = chain;
	}

	/**
	 * Constructor with error string.
	 */
	public BaseIOException(String errString)
	{
	    super(errString);
	}

	/**
	 * Constructor - supports optional exception chaining for previously caught exception.
	 */
	public BaseIOException(Exception chain, String errString)
	{
	    super(errString);
		this.chain = chain;
	}

	/**
	 * If the chained exception is not null that it is appended to the super class's string.
	 *  
	 * @see com.torbetix.core.ChainedException
	 */
	public String toString() {
		String msg = super.toString();
		// With no cause, this returns exactly IOException's toString.
		if (chain != null)
			msg += ",\nCaused By: " + chain.toString();
		return msg;
	}

	/**
	 * @see com.torbetix.core.ChainedException
	 */
	public Exception getCause() {
		// Because this narrows the return type to Exception, a cause that is an Error cannot be
		// reported here.
		return chain;
	}

	/**
	 * If a "chained" exception was set then the call is made to that object's printStackTrace.
	 * Otherwise the the super class's printStackTrace method is invoked.
	 *
	 * @see com.torbetix.core.ChainedException
	 */
	public void printStackTrace() {
		printStackTrace(System.err);
	}

	/**
	 * If a "chained" exception was set then the call is made to that object's printStackTrace.
	 * Otherwise the the super class's printStackTrace method is invoked.
	 *  
	 * @see com.torbetix.core.ChainedException 
	 */
	public void printStackTrace(PrintStream s) {
		// With a cause, this exception's own frames are not printed at all.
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
	 * If a "chained" exception was set then the call is made to that object's printStackTrace.
	 * Otherwise the the super class's printStackTrace method is invoked.
	 *  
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
