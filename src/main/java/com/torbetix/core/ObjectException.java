package com.torbetix.core;

/**
 * Data Access Exception base class.
 *
 * Supports optional exception chaining for previously caught exception.
 * @see com.torbetix.core.BaseException for more details on exception chaining.
 *
 * @version $Revision: 1.5 $
 */
public class ObjectException extends BaseException {
	/**
	 * Public, static and non-final, the same as the matching field in the other classes.
	 */
	static public String RCS_REVISION = "$Revision: 1.5 $";

	/**
	 * Default constructor.
	 */
	public ObjectException()
	{
		super();
	}

	/**
	 * Constructor - supports optional exception chaining for previously caught exception.
	 * @see com.torbetix.core.BaseException for more details on exception chaining.
	 */
	public ObjectException(Exception chain)
	{
		// The cause is stored by BaseException and printed in place of this exception's own stack
		// frames.
		super(chain);
	}

	/**
	 * Constructor with error string.
	 */
	public ObjectException(String errString)
	{
		super(errString);
	}

	/**
	 * Constructor - supports optional exception chaining for previously caught exception.
	 * @see com.torbetix.core.BaseException for more details on exception chaining.
	 */
	public ObjectException(Exception chain, String errString)
	{
		// The message names this exception and the cause is shown after it in toString and
		// printStackTrace.
		super(chain, errString);
	}
}
