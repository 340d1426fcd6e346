package com.torbetix.protocols;

/**************************************************************
 * Exception that is thrown when an invalid set is matched by
 * IODelimiter class.
 * 
 * This exception allows the programmer to know where the invalid
 * character was.
 *************************************************************/
public class IODelimiterInvalidException extends ProtocolParseException
{
  /*************************************************************
   * CVS Revision information
   *************************************************************/
  public static String	RCS_REVISION = "$Revision: 1.1 $";

  /**
   * -1 means no position was set. IODelimiter sets it to 1 when it throws, and to the pushed-back
   * count on a rewind.
   */
  private int invalidPos = -1;
  
  /*************************************************************
   * Contructor - default
   *************************************************************/
  public IODelimiterInvalidException()
  {
    // This exception is thrown by IODelimiter when the data holds a member of the invalid set.
    // Besides its message or cause, it carries the invalid position, which stays -1 until set.
    super();
  }
  
  /*************************************************************
   * Contructor
   * @param dataIn - Exception so that it can be chained
   *************************************************************/
  public IODelimiterInvalidException(Exception dataIn)
  {
    super(dataIn);
  }

  /*************************************************************
   * Contructor
   * @param message - message for exception
   *************************************************************/
  public IODelimiterInvalidException(String message)
  {
    super(message);
  }

  /*************************************************************
   * Contructor
   * @param dataIn - Exception so that it can be chained
   * @param message - message for exception
   *************************************************************/
  public IODelimiterInvalidException(Exception dataIn, String message)
  {
    super(dataIn, message);
  }

  /*************************************************************
   * Sets the invalid position in the data. The iodelim class
   * uses this to set the position within the data of the 
   * invalid character.
   * 
   * @param invalidPos - integer of the position of the erroneous
   *                     character
   *************************************************************/
  public void setInvalidPosition(int invalidPos)
  {
    // The value is the count of items after the failure point, not an absolute offset into the
    // stream.
    this.invalidPos = invalidPos;
  } 
  
  /*************************************************************
   * Retrieves the invalid position, or -1 if none was set.
   *************************************************************/
  public int getInvalidPosition()
  {
    return invalidPos;
  }
}
