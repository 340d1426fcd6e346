package com.torbetix.core;

/**
 * Interface used to define methods for dealing with chained exceptions.
 *
 * @version $Revision: 1.5 $
 */
public interface ChainedException {
	/**
	 * Implemented by BaseException, BaseRuntimeException and BaseIOException, each keeping the
	 * cause in its own chain field.
	 */
	static public String RCS_REVISION = "$Revision: 1.5 $";
	/**
	 * Retrieve previously chained exception.
	 */
	public Exception getCause();
}
