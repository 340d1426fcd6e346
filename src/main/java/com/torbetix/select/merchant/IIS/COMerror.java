/*
 * Keeps an ordered list of error records and a cursor for reading their causes back: addError
 * appends, getFirstError restarts the cursor, and getNextError walks on until it returns null.
 */
package com.torbetix.select.merchant.IIS;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Vector;

public class COMerror
{
  	Enumeration errorEnum = null;

    protected final static int HAD_ERROR = 0;

    Vector errors  = new Vector();

	protected void clearErrors()
	{
		errors.removeAllElements();
	}

	public String getFirstError()
	{
		errorEnum = errors.elements();
		return getNextError();
	}

    public void addError(int code, String cause)
    {
        errors.addElement(new error(code, cause));
    }


	/**
	 * Also restarts the read cursor, so calling it in the middle of a getNextError walk starts the
	 * walk over.
	 */
	public boolean hadError()
	{
		errorEnum = errors.elements();
		return errors.isEmpty()?false:true;
	}


	public boolean hasMoreErrors()
	{
		// With no earlier getFirstError or hadError, the cursor is created here on first use.
		if (errorEnum == null)
			hadError(); // creates error enumeration and checks for errors

		return errorEnum.hasMoreElements();
	}


	public String getNextError()
	{
		if (hasMoreErrors())
			return ((error)(errorEnum.nextElement())).getCause();
		else
			return null;
	}


    public class error
    {
        int errCode;
        String cause;

        error(int code, String s)
        {
                this.cause = s;
                this.errCode = code;
        }

        public int getErrorCode(){ return errCode; }
        public String getCause(){ return cause; }
    }

    String exceptionToString(Exception ae)
    {
        StringWriter writer = new StringWriter();

        ae.printStackTrace(new PrintWriter(writer));

        return writer.toString();
    }

}
