/*
 * Defines a CryptoException subtype whose constructors pass any cause and message straight to the
 * matching superclass constructors.
 */
package com.torbetix.protocols.crypto;

public class NoKeysException extends CryptoException {

	/** Standard RCS ID.
	*/
	public static String RCS_REVISION = "$Revision: 1.4 $";
	
	public NoKeysException () {}
	
	public NoKeysException (Exception e) {
		super(e);
	}
	
	public NoKeysException (String s) {
		super(s);
	}
	
	public NoKeysException (Exception e, String s) {
		super(e, s);
	}
}
