/*
 * Runs the merchant servlet engine as a CGI program, reading the request from stdin and writing
 * the response to stdout.
 */
package com.torbetix.select.merchant;

import com.torbetix.select.Select;
import com.torbetix.servlet.cgi.CGIEnv;
import com.torbetix.servlet.cgi.CGIServletEngine;
import com.torbetix.util.Debug;
import com.torbetix.util.EnvStdC;
import com.torbetix.util.ReloadingPropertyResourceBundle;


public class SelectCGI {

    public static String RCS_REVISION = "$Revision: 1.5 $";

      public static void main(String args[]) {

        CGIEnv env = new CGIEnv(new EnvStdC());

        try {
          ReloadingPropertyResourceBundle conf = new ReloadingPropertyResourceBundle(Select.getMerchantServletConfigFile());
          CGIServletEngine engine = new CGIServletEngine(conf);
         engine.run(System.in, System.out, env);
        } catch (Exception e) {
         // Any failure, including loading the config file, is only printed and the program ends.
         Debug.println(e.getMessage());
        Debug.printStackTrace(e);
        }

      }

}
