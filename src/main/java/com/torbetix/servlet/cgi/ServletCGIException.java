package com.torbetix.servlet.cgi;

import com.torbetix.servlet.TorbeTixServletException;

/**
 * This exception is thrown whenever running a CGI script fails
 *
 * @see ServletCGIRunner
 */
public class ServletCGIException extends TorbeTixServletException {

	/**
	 * The RCS revision this class is based on
	 */
	public static String RCS_REVISION = "$Revision: 1.4 $";
	
	/**
	 * Carries no message or cause.
	 */
	public ServletCGIException() {
		super();
	}
	
	/**
	 * Wraps an underlying exception as the cause.
	 */
	public ServletCGIException(Exception e) {
		super(e);
	}
	
	public ServletCGIException(String msg) {
		super(msg);
	}
	
	/**
	 * Keeps both the cause and a message describing which CGI failed.
	 */
	public ServletCGIException(Exception e, String msg)	{
		super(e, msg);
	}

}
