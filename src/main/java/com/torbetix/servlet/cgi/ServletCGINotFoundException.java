package com.torbetix.servlet.cgi;

/**
 * This exception is thrown whenever a requested CGI script is not
 * found in the configuration
 *
 * @see ServletCGIRunner
 */
public class ServletCGINotFoundException extends ServletCGIException {

	/**
	 * The RCS revision this class is based on
	 */
	public static String RCS_REVISION = "$Revision: 1.4 $";
	
	/**
	 * Carries no message or cause.
	 */
	public ServletCGINotFoundException() {
		super();
	}
	
	public ServletCGINotFoundException(Exception e) {
		super(e);
	}
	
	public ServletCGINotFoundException(String msg) {
		super(msg);
	}
	
	/**
	 * Keeps both the cause and a message naming the missing script.
	 */
	public ServletCGINotFoundException(Exception e, String msg)	{
		super(e, msg);
	}

}
