package com.torbetix.util;

/**
 * Class to access setting and getting some operating system environment
 * variables
 * using native code.
 */
public class EnvStdC extends Env {

   public static String RCS_REVISION = "$Revision: 1.4 $";

   /**
    * Constructor
    */
   public EnvStdC() {}

   /**
    * We need to load the native library (shared object on unix, dll on windows)
    */
   static {
      // The shared library must be loadable when this class is first used, or UnsatisfiedLinkError
      // is thrown then and the class cannot be used.
      System.loadLibrary("EnvStdC");
   }

   /**
    * Get Environment variable
    */
   public native String getEnv(String varName);

   /**
    * Set Environment variable.
    * Because a variable set will only be used by this Java process and
    * any children of this process, calls to setEnv() getEnv() must be
    * synchronized.
    */
   public synchronized native void setEnv(String varName, String varValue);

}
