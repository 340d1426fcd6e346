package com.torbetix.select.merchant;

/**
 * A Callback Processor is the object that does the real work for a given type of callback.
 */
public interface SelectProcessor {


	/**
	 * A class that implements this interface may have an initialiser string attached
	 * to it.
	 * @param initString The string (or a <code>null</code>) passed into the processor.
	 * @return true if initialisation succeeded.
	 */
	public boolean initialise(String initString);

	/**
	 * This is the method that carries out the work for a given callback.  Failures are
	 * recorded on the context.
	 */
	public void process(SelectCallbackContext context);

}
