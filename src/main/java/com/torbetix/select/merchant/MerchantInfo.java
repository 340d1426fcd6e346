/*
 * Gives access to one merchant's settings and currency converter; the settings live in a
 * properties file named from the merchant config directory, "MerchantInfo.", the installation id
 * and ".properties". The static init methods first write the supplied info and rate properties to
 * disk, then return a fresh instance that reads the info file back by name. The converter is built
 * lazily by getCurrencyList, getCurrencyConverter or getRateResource unless
 * setMerchantCurrencyConverter installed one first; once set, all three use the same object.
 */
package com.torbetix.select.merchant;

import com.torbetix.select.Select;
import com.torbetix.select.SelectException;
import com.torbetix.util.Configuration;
import com.torbetix.util.CurrencyConverter;
import com.torbetix.util.CurrencyList;
import com.torbetix.util.PropertiesIOException;
import com.torbetix.util.PropertiesLoader;
import com.torbetix.util.ReloadingPropertyResourceBundle;

import java.io.File;
import java.util.Date;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.Properties;


public class MerchantInfo implements Configuration {

    public static String RCS_REVISION = "$Revision: 1.24 $";

    public static final String TAXREF               ="taxReference";
    public static final String LASTUPDATED          ="lastUpdated";
    public static final String EMAIL                ="email";


    private static final String FILEPRE = "MerchantInfo.";
    private static final String FILEPOST = ".properties";

    private long installationId = 0;
    private Date lastUpdated = null;

    private ReloadingPropertyResourceBundle info = null;
    private MerchantCurrencyConverter converter = null;


    // get the merchant config file location from Select property
    public static String getPropertyDir() throws SelectException {
      // The separator is appended only when missing, so "/conf" and "/conf/" both become "/conf/",
      // which lets callers append file names directly.
      String propFileDirectory =
                  Select.getMerchantConfigLocation();
      if (!propFileDirectory.endsWith(File.separator))
              propFileDirectory += File.separator;

      return propFileDirectory;
    }


    /**
     * The info properties are written through a bundle that is then discarded, and the rate
     * properties are written by the converter constructor under the current date; neither object
     * is kept.
     */
    protected static MerchantInfo init(long installationId,
              Properties info, Properties converter)
              throws PropertiesIOException, SelectException {

      ReloadingPropertyResourceBundle bundle;
        StringBuffer fName = new StringBuffer(getPropertyDir());
      fName.append(FILEPRE);
      fName.append(Long.toString(installationId));
      fName.append(FILEPOST);
      PropertiesLoader l = new PropertiesLoader(fName.toString());
      bundle = new ReloadingPropertyResourceBundle(l);
      bundle.doInitUpdate(info);

      // writes the rate properties for this merchant
      new MerchantCurrencyConverter (installationId, converter, new Date());

      // The returned instance opens the same info file name on its own and creates its converter
      // again when first needed.
      return new MerchantInfo (installationId);
    }

    public static MerchantInfo initMerchantInfo(long installationId) 
	    throws  PropertiesIOException, SelectException{
      try {
 	  // Both property sets are empty, so the merchant's files are set up without adding any values
 	  // from the caller.
 	  return init(installationId, new Properties(), new Properties());
      } catch (com.torbetix.util.PropertiesIOException e) {
	  throw new SelectException (e, "Failed initialising properties");
      }
    }


    public static MerchantInfo initMerchant(long installationId,
            Properties info, Properties converter) throws SelectException {
       // The null check runs before init, so a missing set fails with SelectException before any
       // file is touched.
       if ((info == null)||(converter == null))
          throw new SelectException("initMerchant requires rates AND info");
      try {
        return init(installationId, info, converter);
      } catch (com.torbetix.util.PropertiesIOException e) {
        throw new SelectException (e, "Failed initialising properties");
      }

    }

    public MerchantInfo (long installationId) throws PropertiesIOException,
	    SelectException {
        this.installationId = installationId; 
	StringBuffer fName = new StringBuffer (getPropertyDir());
	fName.append (FILEPRE); 
	fName.append (Long.toString(this.installationId));
	fName.append (FILEPOST);
	// Only opens the bundle by file name; nothing is written here.
	info = new ReloadingPropertyResourceBundle(fName.toString());
    }

    public CurrencyList getCurrencyList() throws PropertiesIOException
    {
	// The first call builds a converter whose rates come from a static per-merchant cache, so the
	// rate file is read only if this merchant is not cached yet.
	if (converter == null) {
	    converter = new MerchantCurrencyConverter (installationId);
	}
	// return the list of acquisition currencies
	return converter.getAcquisitionCurrencies();
    }

    public CurrencyConverter getCurrencyConverter()
    	throws PropertiesIOException {
 	if (converter == null) {
            converter = new MerchantCurrencyConverter (installationId);
        }
        return converter;
    }


    // falls back to the Select merchant default when the key is not set
    public String getConfigValue(String key)
    {
        // A missing key leaves value null and falls through to the Select default; any exception
        // from that lookup is swallowed, so the result can still be null.
        String value = null;
        try {
            try {
                  value = info.getString(key);
            } catch (MissingResourceException ex) {
                  //nop
            }

            if (value == null) {
                  value = Select.getMerchantDefaultValue(key);
                }
        } catch (Exception ex) {
              //nop
        }

        return value;
    }

    public String getTaxReference() {

       return info.getString(TAXREF);
    }


    public String getEmail() {

       return info.getString(EMAIL);
    }

    public Date getLastUpdate() {
	try {
	  // The stored lastUpdated value is read as epoch milliseconds; a non-numeric value yields
	  // null rather than an exception.
	  return new Date (Long.parseLong (info.getString(LASTUPDATED)));
    	} catch (NumberFormatException e) {
	    return null;
    	}
    }

    public long getInstallationId ()
    {
	return installationId;
    }

    public ReloadingPropertyResourceBundle getInfoResource(){
	// The class is looked up once and kept in a static field; classForName turns
	// ClassNotFoundException into NoClassDefFoundError.
	if (reloadingBundleClass == null) {
            reloadingBundleClass = classForName(
                        "com.torbetix.util.ReloadingPropertyResourceBundle");
	}

	// isInstance is false for null, so an unset info bundle returns null.
	if (reloadingBundleClass.isInstance(info)){
		return info;
	} else {
		return null;
	}
    }

    public ReloadingPropertyResourceBundle getRateResource()
    	throws PropertiesIOException {
 	if (converter == null) {
            converter = new MerchantCurrencyConverter (installationId);
        }
	return converter.getRateResource();
    }

    public void setMerchantCurrencyConverter(
	    MerchantCurrencyConverter newConverter) throws SelectException{
        // Rejecting null means a converter, once installed, cannot be cleared through this method.
        if (newConverter == null) {
		throw new SelectException(
			"MerchantInfo: can't set MCC to null!");
	}
	converter = newConverter;
    }

    public boolean merchantExists(){
	// When info is null, resourceExists is not called and the result is false.
	if (
	  (info!=null) && (info.resourceExists())
	) {
            return true;
        } else {
	    return false;
    	}
    }

    public String toString() {
       StringBuffer str = new StringBuffer("Object: ");
       str.append (super.toString());
       str.append("\n");
        // Writes every key with its value, one pair per line.
        Enumeration keys = info.getKeys();
        while(keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            str.append(key);
            str.append(": ");
            str.append(info.getString(key));
            str.append("\n");
        }
	return str.toString();
    }

    static Class reloadingBundleClass;

    static Class classForName (String name) {
        try {
            return Class.forName (name);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError (cnfe.getMessage());
        }
    }
}
