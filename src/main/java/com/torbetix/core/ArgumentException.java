package com.torbetix.core;

/**
 * Argument Exception.
 *
 * Supports optional exception chaining for previously caught exception.
 * @see com.torbetix.core.BaseException for more details on exception chaining.
 * 
 * @version $Revision: 1.5 $
 */
public class ArgumentException extends BaseException {
	/**
	 * Every class here carries this public static, non-final field; it is read and written like
	 * any other static, so code may reassign it at runtime.
	 */
	static public String RCS_REVISION = "$Revision: 1.5 $";

	/**
	 * Default constructor.
	 */
	public ArgumentException()
	{
		super();
	}

	/**
	 * Constructor - supports optional exception chaining for previously caught exception.
	 * @see com.torbetix.core.BaseException for more details on exception chaining.
	 */
	public ArgumentException(Exception chain)
	{
		// Passes the cause up to BaseException, which keeps it in its own field rather than in the
		// standard Throwable cause.
		super(chain);
	}

	/**
	 * Constructor with error string.
	 */
	public ArgumentException(String errString)
	{
		super(errString);
	}

	/**
	 * Constructor - supports optional exception chaining for previously caught exception.
	 * @see com.torbetix.core.BaseException for more details on exception chaining.
	 */
	public ArgumentException(Exception chain, String errString)
	{
		// With both a cause and a message, the message is what getMessage returns and the cause is
		// printed after it.
		super(chain, errString);
	}
}
