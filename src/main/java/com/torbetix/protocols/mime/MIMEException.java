package com.torbetix.protocols.mime;

import com.torbetix.core.ObjectException;

/**
 *
 * generic mime exception
 *
 */
public class MIMEException extends ObjectException
{
  // symbolic version info
  public static String RCS_REVISION = "$Revision: 1.4 $";

  /**
   * default constructor
   */
  public MIMEException()
  {
    // No reason or cause is given.
    super();
  }

  /**
   * chain on an exception
   */
  public MIMEException(Exception rootCause)
  {
    super(rootCause);
  }

  /**
   * set a user-defined reason
   */
  public MIMEException(String reason)
  {
    super(reason);
  }

  /**
   * chain on an exception
   * chain on a user reason
   */
  public MIMEException(Exception rootCause, String reason)
  {
    // Keeps the underlying exception and adds a description of where the error happened.
    super(rootCause, reason);
  }
} // class MIMEException
