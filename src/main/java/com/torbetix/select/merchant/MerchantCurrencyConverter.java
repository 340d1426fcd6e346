package com.torbetix.select.merchant;

import com.torbetix.core.ArgumentException;
import com.torbetix.select.SelectCurrency;
import com.torbetix.select.SelectException;
import com.torbetix.util.Currency;
import com.torbetix.util.CurrencyAmount;
import com.torbetix.util.CurrencyConverter;
import com.torbetix.util.CurrencyList;
import com.torbetix.util.DailyPropertiesLoader;
import com.torbetix.util.ExchangeRates;
import com.torbetix.util.MissingResourceException;
import com.torbetix.util.PropertiesIOException;
import com.torbetix.util.ReloadingPropertyResourceBundle;
import com.torbetix.util.StringList;
import com.torbetix.util.TimePeriod;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;

/*
  This class makes use of the super class, CurrencyConverter.

  The merchant's settlement and acquisition currencies are read from the
  rate properties as lists of ISO three letter codes.

  Note: each instance has its own rate(s) info; rates loaded from file
  are cached per merchant.
 */

public class MerchantCurrencyConverter  extends CurrencyConverter {

    public static String RCS_REVISION = "$Revision: 1.23 $";

    /**
     * Rates loaded from file are cached here per merchant id and shared by every instance for that
     * merchant; entries are only replaced by loadRates(true) and never removed.
     */
    private static Hashtable ratesHash = new Hashtable();
   
    long merchId;
    


    /**
     * Seeds the merchant's rate file from props for the current time.
     */
    public MerchantCurrencyConverter (long merchId, Properties props) throws
	    PropertiesIOException, SelectException{
        this.merchId = merchId;
	initRates(props);
    }
    
    /**
     * Seeds the rate file for the given time, which picks the dated file the loader writes.
     */
    public MerchantCurrencyConverter (long merchId, Properties props,
	    Date time) throws PropertiesIOException, SelectException{
        this.merchId = merchId;
	initRates(props,time);    }
     

    /**
     * Uses the cached rates for this merchant, reading the file only on the first use.
     */
    public MerchantCurrencyConverter (long merchId) throws PropertiesIOException {
        this.merchId = merchId;
	populateRates();
    }

    /**
     * Both config and I/O failures become a MissingResourceException, so callers of the
     * one-argument constructor only declare PropertiesIOException.
     */
    protected void populateRates () throws MissingResourceException{
	try {
	    loadRates(false);
	} catch (SelectException ex) { //cater for properties config file prob.....
	    throw new MissingResourceException (
		    "ExchangeRates properties config failed!"
		    ,"MerchantCurrencyConverter.populateRates","no key",ex);
	} catch (PropertiesIOException ex) {
	    throw new MissingResourceException (
		    "ExchangeRates properties config failed!"
		    ,"MerchantCurrencyConverter.populateRates","no key",ex);
	}
    }

    protected void initRates (Properties props) throws 
	    PropertiesIOException, SelectException {
	initRates(props, null);
    }

    /**
     * Builds "<dir>MerchantCurrencyConverter.<merchId>.properties"; for merchant 42 that is
     * "MerchantCurrencyConverter.42.properties". These rates are not put in the shared cache.
     */
    protected void initRates(Properties props, Date time) throws 
	    PropertiesIOException, SelectException {
	StringBuffer fName = new StringBuffer (MerchantInfo.getPropertyDir());
        fName.append ("MerchantCurrencyConverter.");
	fName.append (Long.toString(merchId));
        fName.append (".properties");

        DailyPropertiesLoader propLoader = null;
	propLoader = new DailyPropertiesLoader(fName.toString(),time);

	ReloadingPropertyResourceBundle recBndl =
	    new ReloadingPropertyResourceBundle(propLoader);

	// Writes props into the bundle as its initial content before ExchangeRates reads it.
	recBndl.doInitUpdate(props);

	// nb this uses doInitupdate instead doinitmerge
	rates = new ExchangeRates(recBndl);
    }

    // Deletes dated rate files going back day by day from two days before
    // lastUpdated; stops after three consecutive days without a file.
    public void deleteOldRateFiles(long lastUpdated) throws SelectException
    {
	String dateFormat = "yyyy-MM-dd";
        String tzID = "GMT"; //"Greenwich Mean Time";
        // With count reset to 0 on every hit, the loop ends only after three misses in a row; a
        // run of files of any length back in time is removed.
        long millisInDay = TimePeriod.MILLISECONDS_IN_DAY;
        DateFormat dateFormatter =
	    new SimpleDateFormat (dateFormat, new Locale("en","gb"));
        dateFormatter.setTimeZone(TimeZone.getTimeZone(tzID));
        // Starts two days before lastUpdated, so the two most recent days of files are kept.
        Date dateOfRates = new Date (lastUpdated - (millisInDay *2));
        String propFileDirectory = MerchantInfo.getPropertyDir();
        StringBuffer fName = new StringBuffer();
        fName.append("MerchantCurrencyConverter.");
        fName.append(Long.toString(merchId));
        fName.append(".properties");
        // Dated names append ".yyyy-MM-dd" in GMT, e.g. "...42.properties.2001-03-05"; the
        // formatter is fixed to GMT so names do not shift with the server zone.
        fName.append(new StringBuffer(".").append(dateFormatter.format(dateOfRates)).toString());

        File diskFile= new File (propFileDirectory, fName.toString());
	long theTime = lastUpdated - (millisInDay*2);
	int count = 0;
	while (count <=2){
	    try {
		if (diskFile.exists()) {
		    count = 0;
		    System.err.println(new StringBuffer("I have just Deleted!!!").append(diskFile.getCanonicalPath()).toString());
		    diskFile.delete();
		} else {
		    count++;
		}
	    } catch (Exception e) {
		e.printStackTrace();
		count++;
	    }
	    theTime-= millisInDay;
	    dateOfRates.setTime(theTime);
	    try {
		propFileDirectory= MerchantInfo.getPropertyDir();
		fName = new StringBuffer();
		fName.append ("MerchantCurrencyConverter.");
		fName.append (Long.toString(merchId));
		fName.append (".properties");
		fName.append(new StringBuffer(".").append(dateFormatter.format(dateOfRates)).toString());
		diskFile = new File (propFileDirectory, fName.toString());
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
    }


    public void loadRates (boolean update) throws PropertiesIOException, SelectException {

      // A cache hit is used unless update is true; 30L is passed to the loader when the file must
      // be read.
      rates = (ExchangeRates) ratesHash.get(new Long(merchId));

      if (update || rates ==null) {
	  StringBuffer fName = new StringBuffer (MerchantInfo.getPropertyDir());
	  fName.append ("MerchantCurrencyConverter.");
          fName.append (Long.toString(merchId));
          fName.append (".properties");

	  DailyPropertiesLoader propLoader = null;


	  propLoader = new DailyPropertiesLoader(fName.toString(),
		  30L);

	  ReloadingPropertyResourceBundle recBndl =
	      new ReloadingPropertyResourceBundle(propLoader);

	  rates = new ExchangeRates(recBndl);
	  // Replaces any cached entry, so later instances for this merchant see the reloaded rates.
	  ratesHash.put(new Long(merchId), rates);
      }
    }// loadRates

    


    // Helper method: turns ISO codes into valid currencies, skipping unknown codes
    private CurrencyList ISOListToCurrencyList(StringList isoList)
    {
	CurrencyList currs = new CurrencyList();

	// A null or empty list gives an empty CurrencyList, never null. The list is read through its
	// own enumeration, so a given StringList can be walked only once here.
	if (isoList != null && isoList.size()>0) {
	    Currency destCurr = null;
	    destCurr = null;
	    while (isoList.hasMoreElements()) {
		String destCurrCodeStr = (String) isoList.nextElement();
		try {
		    destCurr = SelectCurrency.
			getInstanceByISOCode (destCurrCodeStr);
		    if (destCurr.isValid()) {
			currs.append (destCurr);
		    }
		} catch (com.torbetix.util.MissingResourceException e) {
		    destCurr = null;
		}
	    }
	    return currs;
	}
	return currs;
    }
    
    // this returns the acquisition currency list. This is the list of
    // currency that the merchant can acquire in as a result of the
    // transaction between him and the end customer.
    public CurrencyList getAcquisitionCurrencies()
    {
	// only have to return the destination currencies
	return ISOListToCurrencyList(rates.getDestinationCurrencies());
    }

    // this returns the settlement currency list. This is the list of
    // currency that the merchant money will be posted to
    public CurrencyList getSettlementCurrencies()
    {
	// only have to return the source currencies
	return ISOListToCurrencyList(rates.getSourceCurrencies());
    }

    
    /**
     * Returns null when the rate bundle is some other ResourceBundle type.
     */
    public ReloadingPropertyResourceBundle getRateResource(){
	ResourceBundle bnd = rates.getRateResource();
	if (bnd instanceof ReloadingPropertyResourceBundle)
	{
	  return (ReloadingPropertyResourceBundle) bnd;
	}
	else return null;

    }
       


    public String toString() {
	StringBuffer str = new StringBuffer("Object Ref: ");
	str.append (super.toString());

	str.append("\n");	
	str.append (rates.toString());	
	return str.toString();
    }

    
    public CurrencyAmount convertToCurrency(CurrencyAmount amount, Currency desiredCcy)
	throws ArgumentException, IllegalArgumentException {

	return super.convertToCurrency (amount, desiredCcy);
    }



    /**
     * The amount must be in a settlement (source) currency and the target in an acquisition
     * (destination) currency, or IllegalArgumentException is thrown before any rate lookup.
     */
    public CurrencyAmount convertToAcquisitionCurrency(CurrencyAmount amount, Currency desiredCcy)
	throws ArgumentException, IllegalArgumentException {



	// Code to check if the source currency is one of your settlement currencies
	CurrencyList sourceCurrencyList = null;
	sourceCurrencyList = this.getSettlementCurrencies();
	if (sourceCurrencyList != null &&
		sourceCurrencyList.contains( amount.getCurrency()) ) {
	    // the source currency is valid
	}
	else {
	    throw new IllegalArgumentException (
		    "Currency " + amount.getISOCode()
		    + " is not one of your settlement currencies");
	}

	// Code to check if the destination currency is one of your
	// acquisition currencies
	CurrencyList desiredCurrencyList = null;
	desiredCurrencyList = this.getAcquisitionCurrencies ();

	if (desiredCurrencyList != null &&
		desiredCurrencyList.contains(desiredCcy) ) {
	    // the desired currency is valid
	}
	else {
	    throw new IllegalArgumentException ("Currency " + desiredCcy.getISOCode()
		    + " is not one of your acquisition currencies");
	}


	// Multiplies by the source-to-destination rate: 10.00 at a rate of 1.5 gives 15.00.
	double rate = rates.getRate(amount.getCurrency(), desiredCcy);
	double fromAmt = amount.getAmount();
	CurrencyAmount ca
	    = new CurrencyAmount (fromAmt * rate, desiredCcy);
	return ca;
    }
    
    
    public double convertToDouble(CurrencyAmount amount, Currency desiredCcy)
	throws ArgumentException, IllegalArgumentException {
	
	return super.convertToDouble(amount, desiredCcy);
    }
    

    public double convertToAcquisitionDouble (CurrencyAmount amount, Currency desiredCcy)
	throws ArgumentException, IllegalArgumentException {
    
	return convertToAcquisitionCurrency (amount, desiredCcy).getAmount();
    }
    
    /**
     * Reverse direction: the amount must be in an acquisition currency and the target a settlement
     * currency.
     */
    public CurrencyAmount convertToSettlementCurrency(
	    CurrencyAmount amount, Currency desiredCcy)
	throws ArgumentException, IllegalArgumentException {


	// Code to check if the desired currency is one of your settlement currencies
	CurrencyList sourceCurrencyList = null;
	sourceCurrencyList = this.getSettlementCurrencies();
	if (sourceCurrencyList != null &&
		sourceCurrencyList.contains( desiredCcy) ) {
	    // the desired currency is valid
	}
	else {
	    throw new IllegalArgumentException (
		    "Currency " + desiredCcy.getISOCode()
		    + " is not one of your settlement currencies");
	}

	// Code to check if the source currency is one of your
	// acquisition currencies
	CurrencyList destCurrencyList = null;
	destCurrencyList = this.getAcquisitionCurrencies ();

	if (destCurrencyList != null &&
		destCurrencyList.contains(amount.getCurrency()) ) {
	    // the source currency is valid
	}
	else {
	    throw new IllegalArgumentException ("Currency " + amount.getISOCode()
		    + " is not one of your acquisition currencies");
	}

	// Only source-to-destination rates are kept, so the rate is inverted: 15.00 with a stored rate
	// of 1.5 gives 10.00. A stored rate of 0 gives an infinite result.
	double rate = 1/rates.getRate(desiredCcy, amount.getCurrency());
	double fromAmt = amount.getAmount();
	CurrencyAmount ca
	    = new CurrencyAmount (fromAmt * rate, desiredCcy);
	return ca;
    }

    public double convertToSettlementDouble (CurrencyAmount amount, Currency desiredCcy)
	throws ArgumentException, IllegalArgumentException {

	return convertToSettlementCurrency(amount, desiredCcy).getAmount();
    }

}// end MerchantCurrencyConverter
