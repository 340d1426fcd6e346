package com.torbetix.protocols.mime;

/**
 *
 * MIME Content Type Header Field
 *
 */
public class ContentType extends HeaderField
{
  // symbolic version info
  public static String RCS_REVISION = "$Revision: 1.9 $";

  /**
   * Default used when a part has no Content-Type header.
   */
  public static final String DEFAULT_Type = "text/plain";

  public ContentType()
  {
    super ("Content-Type");

    // avoid wrong defaults for getType() !!
    setArgument(DEFAULT_Type);
  }

  public String getType()
  {
    return getArgument();
  }

  /**
   * Standard MIME says that the content-type only takes one argument,
   * so anything from the first comma onwards is dropped.
   */
  public void setArgument(String arg)
  {
    if (arg != null)
    {
      int comma;
      // For example "text/plain,text/html" is stored as "text/plain".
      if ((comma=arg.indexOf(",")) != -1)
        arg = arg.substring(0,comma);
    }

    super.setArgument(arg);
  }

  // we only strictly need to override the setArgument() call from the hierarchy
  // but this is more in keeping with the other classes.
  public void setType(String type)
    throws MIMEParseException
  {
    setArgument(type);
  }

} // class ContentType
