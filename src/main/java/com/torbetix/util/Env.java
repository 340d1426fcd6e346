package com.torbetix.util;

/**
 * Abstract class to access setting and getting
 * some operating system environment variables.
 */
public abstract class Env {

   public static String RCS_REVISION = "$Revision: 1.4 $";

   /**
    * Get Environment variable
    */
   public abstract String getEnv(String varName);

   /**
    * Set Environment variable.
    * Because a variable set will only be used by this Java process and
    * any children of this process, calls to setEnv(), getEnv() must be
    * synchronized.
    */
   public abstract void setEnv(String varName, String varValue);

   /**
    * Builds a "name=value" entry for an environment variable, in the form
    * used for the 'envp' argument of Runtime.exec().
    * A null value gives "name=".
    */
   public static String getExecEnv(String k, String v) {
      // A null or empty name is rejected with NullPointerException, because "=value" would not be
      // a usable entry.
      if (k == null || k.length() == 0) {
         throw new NullPointerException("Null or empty name");
      }
      // For example "PATH" and "/bin" give "PATH=/bin".
      String s = k + "=";
      if (v != null) {
         s += v;
      }
      return s;
   }

}
