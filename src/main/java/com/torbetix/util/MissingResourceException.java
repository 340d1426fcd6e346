/*
 * Adds a chained cause to the standard missing-resource exception. When a cause is set, each
 * stack-trace printer prints this message and then the cause's trace, in place of this exception's
 * own trace.
 */
package com.torbetix.util;

import com.torbetix.core.ChainedException;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * MissingResourceException class.
 */
public class MissingResourceException extends java.util.MissingResourceException 
		implements ChainedException {

  public static String RCS_REVISION = "$Revision: 1.6 $";
  
  /**
   * Null when built with the three-argument constructor, so the printers fall back to the standard
   * trace.
   */
  Exception chain;

  /**
   * Constructor for MissingResourceException.
   */
  public MissingResourceException(String s, String className, String key) {
    super(s, className, key);
  }

  public MissingResourceException(String s, String className, String key,
      Exception e) {
    super(s, className, key);
    chain = e;
  }

	public Exception getCause() {
		return chain;
	}

  /**
   * Goes through the PrintStream overload, so the chained output also applies to System.err.
   */
  public void printStackTrace() {
    printStackTrace(System.err);
  }
  
  public void printStackTrace(PrintStream stream) {
    if (chain != null) {
			stream.println(getMessage());
			stream.print("Caused By: ");
      chain.printStackTrace(stream);
		} else
    	super.printStackTrace(stream);
  }

  public void printStackTrace(PrintWriter writer) {
    if (chain != null) {
			writer.println(getMessage());
			writer.print("Caused By: ");
      chain.printStackTrace(writer);
		} else
    	super.printStackTrace(writer);
  }
}
