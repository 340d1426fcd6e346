package com.torbetix.protocols;

/**************************************************************
 * Exception that is thrown when a given method of
 * IODelimiter class requires a delimiter data set to be
 * present, and it is not found.
 *************************************************************/
public class IODelimiterNotFoundException extends ProtocolParseException
{
  /*************************************************************
   * CVS Revision information
   *************************************************************/
  public static String	RCS_REVISION = "$Revision: 1.1 $";

  /*************************************************************
   * Contructor - default
   *************************************************************/
  public IODelimiterNotFoundException()
  {
    super();
  }
  
  /*************************************************************
   * Contructor
   * @param dataIn - Exception so that it can be chained
   *************************************************************/
  public IODelimiterNotFoundException(Exception dataIn)
  {
    super(dataIn);
  }

  /*************************************************************
   * Contructor
   * @param message - message for exception
   *************************************************************/
  public IODelimiterNotFoundException(String message)
  {
    super(message);
  }

  /*************************************************************
   * Contructor
   * @param dataIn - Exception so that it can be chained
   * @param message - message for exception
   *************************************************************/
  public IODelimiterNotFoundException(Exception dataIn, String message)
  {
    super(dataIn, message);
  }
  
}
