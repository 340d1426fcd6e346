/*
 * Adds no state or behaviour of its own: each of its four constructors passes an optional cause
 * exception and an optional message unchanged to BaseIOException.
 */
package com.torbetix.util;

import com.torbetix.io.BaseIOException;

public class PropertiesIOException extends BaseIOException
{
    public static String RCS_REVISION = "$Revision: 1.4 $";

    public PropertiesIOException()
    {
        super();
    }

    public PropertiesIOException(Exception e)
    {
        super(e);
    }

    public PropertiesIOException(String message)
    {
        super(message);
    }

    public PropertiesIOException(Exception e, String message)
    {
        super(e, message);
    }
}
