/*
 * Exception type for FuturePay objects; each constructor passes its cause and description
 * unchanged to ObjectException.
 */
package com.torbetix.select;

import com.torbetix.core.ObjectException;

/** A general exception class for FuturePay objects */
public class FuturePayException extends ObjectException
{
	/** CVS Revision */
	public static String RCS_REVISION = "$Revision: 1.3 $";

	public FuturePayException() { super(); }

	public FuturePayException(Exception cause) { super(cause); }

	public FuturePayException(String desc) { super(desc); }

	public FuturePayException(Exception cause, String desc) { super(cause, desc); }
}
