/*
 * Exception type for the Select code; each constructor hands its arguments unchanged to
 * ObjectException, and SelectCurrency.init throws it when the currency config location has an
 * unsupported prefix.
 */
package com.torbetix.select;

import com.torbetix.core.ObjectException;

/**
 * SelectException
 * @version $Revision: 1.4 $
 */
public class SelectException extends ObjectException
{
   /** RCS revision string */
   public static String RCS_REVISION = "$Revision: 1.4 $";

   public SelectException()
   {
      super();
   }

    public SelectException(Exception x)
    {
        super(x);
    }

   public SelectException(String message)
   {
      super(message);
   }

   public SelectException(Exception x, String msg)
   {
      super(x, msg);
   }
}
