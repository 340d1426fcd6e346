/*
 * Applies a merchant update request: it reads new rate and info properties and a list of info keys
 * to delete, writes the rates under the supplied rate date, refreshes the rate bundle, removes old
 * dated rate files, merges the info changes and reports success. When a properties file cannot be
 * loaded, it sets up the merchant from the same request data instead. Other failures are passed to
 * callbackFailed.
 */
package com.torbetix.select.merchant;

import com.torbetix.protocols.NameValue;
import com.torbetix.select.Select;
import com.torbetix.select.SelectDefs;
import com.torbetix.select.SelectException;
import com.torbetix.util.Debug;
import com.torbetix.util.List;
import com.torbetix.util.PropertiesIOException;
import com.torbetix.util.ReloadingPropertyResourceBundle;
import com.torbetix.util.StringList;

import java.io.IOException;
import java.util.Date;
import java.util.Properties;


public class MerchantUpdateHandler implements SelectProcessor, SelectDefs {

    public static String RCS_REVISION = "$Revision: 1.18 $";

    public boolean initialise(String initString) {
	return true;
    }

    /**
     * Being synchronized, calls on one handler instance run one at a time, so their file updates
     * do not interleave.
     */
    public synchronized void process (SelectCallbackContext context) {

	Properties ratesProp = null;
	Properties infoProp  = null;
        long installationID = context.getInstallationID();

        try {

          //parse request
            NameValue.List nvl = context.getRequestParameterValueObjects("rateProps");
            if (nvl != null) {
              NameValue nv;
              // Only the first value of each parameter is read, loaded from its stream as a
              // properties file; the Properties object stays null when its parameter is absent.
              if ( (nv = nvl.first()) != null) {
                ratesProp = new Properties();
                ratesProp.load (nv.getValueInputStream());
              }
            }
            nvl = context.getRequestParameterValueObjects("merchProps");
            if (nvl != null) {
              NameValue nv;
              if ( (nv = nvl.first()) != null) {
                infoProp = new Properties();
                infoProp.load (nv.getValueInputStream());
              }
            }

            // Get merchant info
            MerchantInfo mbInfo = new MerchantInfo(installationID);

             //parse deletes
            nvl = context.getRequestParameterValueObjects("deletes");
            List.Iterator iter = new List.Iterator();
            NameValue nv;
            StringList deletesList = new StringList();
            // Every "deletes" value is collected; an empty list becomes null, so
            // doMergeDeleteUpdate gets null when nothing is to be removed.
            while ((nvl != null) && ((nv = nvl.next(iter)) != null)) {
               deletesList.append(nv.getValue());
            }
            if (deletesList.size() == 0)
              deletesList = null;

            // Requires rateProps with a numeric rateDateMillis; otherwise the update fails.
            String rateDateMillis = (ratesProp == null) ? null : ratesProp.getProperty("rateDateMillis");
            Date date;
            try {
              date = new Date (Long.parseLong (rateDateMillis));
            } catch (NumberFormatException e) {
              throw new SelectException ("Update of properties failed: " +
                                         "rateDateMillis missing or invalid");
            }
	      MerchantCurrencyConverter mcc =
		    new MerchantCurrencyConverter (installationID,ratesProp,date);
	    // The converter must be installed before getRateResource; otherwise MerchantInfo would
	    // build its own from the cached rates and return that bundle instead of the one for this
	    // rate date.
	    mbInfo.setMerchantCurrencyConverter(mcc);

            // Get the merchant's rate resource and try to update
            ReloadingPropertyResourceBundle rateBundle = mbInfo.getRateResource();
            if (rateBundle == null) {
	      throw new SelectException ("Update of properties failed: " +
			    				  "InfoResource not ReloadingPropertyResourceBundle");
			}
	    // The rates are applied again through the bundle taken from the installed converter, and
	    // its lastUpdated value is then sent back as updatetime.
	    rateBundle.doInitUpdate(ratesProp);

            //put out new lastupdate so acq can display
            context.addResponseParameter("updatetime",
                          rateBundle.getString(MerchantInfo.LASTUPDATED));

	    // Cleanup old rate files, using the last updated time read from the info resource bundle
            mcc.deleteOldRateFiles(Long.parseLong(mbInfo.getConfigValue(MerchantInfo.LASTUPDATED)));

            //Get the merchant's info resource and try to update
	    ReloadingPropertyResourceBundle infoBundle = mbInfo.getInfoResource();
            if (infoBundle == null) {
                throw new SelectException (
		              "Update of properties failed: " +
			      "InfoResource not ReloadingPropertyResourceBundle");
                  }

            // Info changes are applied only after every rate step has succeeded, so a failure
            // earlier leaves the info file untouched.
            infoBundle.doMergeDeleteUpdate(infoProp, deletesList);

            context.addResponseIntParameter("status", Select.SELUPDATE_success);

         } catch (PropertiesIOException e) {
            // we have no properties therefore...
	     e.printStackTrace();
	     // A properties failure is treated as a merchant without files: initMerchant creates both
	     // from the request data, and fails with SelectException if rateProps or merchProps was
	     // absent.
	     try {
	       MerchantInfo.
		     initMerchant(installationID, infoProp, ratesProp);
	     } catch (SelectException ex) {
	        Debug.printStackTrace (ex);
		    context.callbackFailed(ex);
	    }
         } catch (SelectException e) {
            Debug.printStackTrace(e);
            context.callbackFailed(e);
         } catch (java.io.IOException e) {
            // An IOException, such as one from loading a request stream, is reported with a
            // generic I/O failure message.
            Debug.printStackTrace(e);
            context.callbackFailed(
			  new SelectException ("I/O Failure during update"));
    }

}
}
