package com.torbetix.servlet;

import com.torbetix.core.ChainedException;

import java.io.PrintStream;
import java.io.PrintWriter;

import javax.servlet.ServletException;

/**
 * ServletException that can carry a base exception, whose text and stack trace are printed along
 * with its own.
 */
public class TorbeTixServletException extends ServletException implements ChainedException
{
	public static String RCS_REVISION = "$Revision: 1.6 $";
	
	/** base exception (can be null) for chaining */
  	Exception chain;

	public TorbeTixServletException()
	{
		super();
	}
	
	public TorbeTixServletException(Exception base)
	{
		super();
		// No message is given, so getMessage is null and toString shows only the class name before
		// the cause.
		chain = base;
	}

	public TorbeTixServletException(String txt)
	{
		super(txt);
	}

	public TorbeTixServletException(Exception base, String txt)
	{
		super(txt);
		chain = base;
	}
	
	/**
	 * Pretty print for inner and outer exceptions together
	 */
	public String toString()
	{
		String txt = super.toString();
		// A null chain prints just the normal exception text, with no "Caused By" line.
		if(chain != null)
			txt = txt + ",\nCaused By: " + chain.toString();
		return txt;
	}
  
	/**
	 * Additional Accessor for root cause of the exception
	 */
	public Exception getCause()
	{
		return chain;
	}
	  
	/**
	 * Modifies the base Throwable.printStackTrace to show inner
	 * and outer exceptions together.
	 */
	public void printStackTrace()
	{
		printStackTrace(System.err);
	}
	  
	/**
	 * Modifies the base Throwable.printStackTrace(PrintStream) to show inner
	 * and outer exceptions together.
	 */
	public void printStackTrace(PrintStream s)
	{
		// When chained, only the base exception's stack trace is printed; this exception's own
		// frames are left out.
		if(chain != null)
		{
			s.println("EXCEPTION " + this.getClass().getName() +": "+ this.getMessage());
			s.print("Caused By: ");
			chain.printStackTrace(s);
		}
		else
		{
			super.printStackTrace(s);
		}
		
	}
	  
	/**
	 * Modifies the base Throwable.printStackTrace(PrintWriter) to show inner
	 * and outer exceptions together.
	 */
	public void printStackTrace(PrintWriter w)
	{
		if(chain != null)
		{
			w.println("EXCEPTION " + this.getClass().getName() +": "+ this.getMessage());
			w.print("Caused By: ");
			chain.printStackTrace(w);
		}
		else
		{
			super.printStackTrace(w);
		}
	}
}
