/*
 * A SelectException subtype with no state of its own; each of its four constructors passes its
 * cause, message or both straight to the matching SelectException constructor, so callers can
 * catch it separately.
 */
package com.torbetix.select;

public
class SelectServletException extends SelectException
{
    public static String RCS_REVISION = "$Revision: 1.6 $";

    //------------------------------
    public SelectServletException()
    {
        super();
    }

    //------------------------------
    public SelectServletException(Exception ex)
    {
        super(ex);
    }

    //------------------------------
    public SelectServletException(String msg)
    {
        super(msg);
    }

    //------------------------------
    public SelectServletException(Exception ex, String msg)
    {
        super(ex, msg);
    }
} // SelectServletException
