package com.torbetix.util;

/**
 * An exception thrown when reloadable resource bundle fails.
 */

public class ReloadingResourceException extends MissingResourceException
{
   public static String RCS_REVISION = "$Revision: 1.4 $";

   /**
    * Constructor
    *
    * @param s       message to the exception
    * @param className name of the className
    * @param key       key that caused the failure
    */
   public ReloadingResourceException(String s, String className, String key)
   {
      super(s, className, key);

   }

   /**
    * Constructor
    *
    * @param s       message to the exception
    * @param className name of the className
    * @param key       key that caused the failure
    * @param loaderException    the exception thrown by properties loader where failure occured.
    */
   public ReloadingResourceException(String s, String className, String key, Exception loaderException)
   {
      // Passes the loader exception on as the cause, so the first failure can still be traced.
      super(s, className, key, loaderException);
   }
}
