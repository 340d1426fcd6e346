package com.torbetix.select;

/**
 * Exception thrown from TorbeTix Select Merchant SDK
 */
public class TokenParseException extends SelectException
{
  public static String RCS_REVISION = "$Revision: 1.5 $";

  /*************************************************************************** 
   * Basic constructor
   */
  public TokenParseException ()       
  {
    super();
  }

  /*************************************************************************** 
   * Basic constructor
   */
  public TokenParseException (Exception base)       
  {
    super(base);
  }

  /*************************************************************************** 
   * Messaged constructor
   */
  public TokenParseException (String msg)
  {
    super(msg);
  }

  /***************************************************************************
   * Messaged constructor with initial cause
   */
  public TokenParseException (Exception base, String msg)
  {
    // Keeps the underlying exception as the cause and adds context text.
    super(base, msg);
  }
}
