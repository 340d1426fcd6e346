package com.torbetix.util;

import com.torbetix.core.ArgumentException;

import java.util.Date;
import java.util.Enumeration;
import java.util.ResourceBundle;

/**
 * This class is merely a wrapper around the ResourceBundle class, only it has some
 * construction syntax and methods more suited to finding exchange rates between
 * currencies.
 * Format of a rate is: xxx_yyy=rrrr, i.e. GBP_USD=1.9273802
 *
 * @version $Revision: 1.21 $
 */
public class ExchangeRates {

   public static String RCS_REVISION = "$Revision: 1.21 $";

   protected ResourceBundle ratesBundle;

   protected Date date;
   private boolean dateInKey = false;

   /**
    * Constructs new ExchangeRates object with the supplied ResourceBundle
    *
    * @param aBundle   The ResourceBundle for this object
    */
   public ExchangeRates(ResourceBundle aBundle) {
      loadRates(aBundle);
   }

   /**
    * Constructs new ExchangeRates object with the supplied ResourceBundle and date
    *
    * @param aBundle   The ResourceBundle for this object
    * @param aDate     The date object to use
    */
   public ExchangeRates(ResourceBundle aBundle, Date aDate) {
      loadRates(aBundle);
      setDate(aDate);
   }

   /** Do we want to treat the date as part of the string key */
   public void setUseDateInKey(boolean b) {
      dateInKey = b;
   }

   /**
    * Sets the ResourceBundle
    * only if no ResourceBundle has already been loaded
    */
   public void loadRates(ResourceBundle aBundle) {
      // A second call is ignored once a bundle is set; reloadRates() is the way to replace one.
      if (ratesBundle == null) {
         ratesBundle = aBundle;
      }
   }

   /** Replaces any previously loaded resources - careful!!!!! */
   public void reloadRates(ResourceBundle aBundle) {
      ratesBundle = aBundle;
   }

   /**
    * Gets the exchange rate as a Double, converted from the string
    * value held in the resource bundle.
    */
   public Double getDoubleRate(Currency fromCur, Currency toCur) throws MissingResourceException, ArgumentException {
      String rate = null;
      if (fromCur == null) {
         throw new ArgumentException("From Currency is null");
      }

      if (toCur == null) {
         throw new ArgumentException("To Currency is null");
      }

      try {
         rate = getRateStr(fromCur, toCur);
         if (rate == null) {
            throw new MissingResourceException(
                "No rate for conversion between " + fromCur.getISOCode() + " and " + toCur.getISOCode(),
                getClass().getName(), getRateKey(fromCur, toCur));
         }
         return new Double(rate);
      }
      catch (NumberFormatException e) {
         // An unparsable rate is reported as a MissingResourceException
         throw new MissingResourceException(
             "Invalid rate: " + rate + ", for " + fromCur.getISOCode() + " -> " + toCur.getISOCode(),
             this.getClass().getName(),
             getRateKey(fromCur, toCur),
             e);
      }
   }

   /**
    * Returns the rate string for the FROM and TO pair,
    * or null if the resource holds no rate for it.
    */
   protected String getRateStr(Currency fromCur, Currency toCur) {
      String rateStr = null;
      String key = getRateKey(fromCur, toCur);
      if (key != null) {
         try {
            // ratesBundle must already be loaded; with no bundle set this throws
            // NullPointerException.
            rateStr = ratesBundle.getString(key);
         }
         catch (java.util.MissingResourceException e) {
            // A missing key is turned into null here, and getDoubleRate() reports it with its own
            // exception type.
            rateStr = null;
         }
      }
      return rateStr;
   }

   /**
    * Returns the key to use to get an exchange rate in the resource
    * for the FROM and TO tuple
    */
   private String getRateKey(Currency fromCur, Currency toCur) {
      String key = null;
      if (fromCur != null && toCur != null) {
         StringBuffer b = new StringBuffer();
         // With dateInKey set, keys take the form "<date.toString()>_GBP_USD", so the bundle must
         // use the same date text.
         if (dateInKey && date != null) {
            b.append(date.toString());
            b.append("_");
         }
         b.append(fromCur.getISOCode());
         b.append("_");
         b.append(toCur.getISOCode());
         key = b.toString();
      }
      return key;
   }

   /**
    * Simple test if there is a rate for this pair
    * Can ignore any number format errors and just return a boolean
    */
   public boolean hasRate(Currency fromCur, Currency toCur) {
      boolean exists = false;
      if (fromCur != null && toCur != null) {
         exists = (getRateStr(fromCur, toCur) != null);
      }
      return exists;
   }

   /** Get the inverse of this exchange rate */
   public Double getInvDoubleRate(Currency foreignCur, Currency homeCur) throws MissingResourceException,
       ArgumentException {
      Double a = getDoubleRate(homeCur, foreignCur);
      // Looks up home to foreign and inverts it, e.g. a rate of 2.0 gives 0.5; a zero rate gives
      // infinity.
      return new Double(1.0 / a.doubleValue());
   }

   /**
    * This, like the above, returns the actual 'primitive' typed value of the double class,
    * for those methods that want double values directly.
    */
   public double getRate(Currency fromCur, Currency toCur)
       throws MissingResourceException, ArgumentException {
      return (getDoubleRate(fromCur, toCur)).doubleValue();
   }

   /**
    * For the given type generate a list of
    * rate elements
    */
   private StringList getRateCurrencies(boolean sourceFlag) {
      StringList sourceList = new StringList();
      Enumeration e = getRateResource().getKeys();
      // Assumes keys like "GBP_USD": characters 0 to 2 give the source currency and 4 to 6 the
      // destination; a shorter key throws StringIndexOutOfBoundsException, and keys with a date
      // prefix give the wrong characters.
      int startPos = 0;
      int separatorPos = -1;
      String key = null;
      String currencyName = null;

      if (!sourceFlag) {
         startPos = 4;
      }

      int endPos = startPos + 3;

      while (e.hasMoreElements()) {
         key = (String) (e.nextElement());
         currencyName = key.substring(startPos, endPos);
         //Scope out the duplicates
         if (!sourceList.contains(currencyName)) {
            sourceList.append(currencyName);
         }
      }
      return sourceList;
   }

   /**
    * Return an a stringList of the source currencies
    * within the given keys.
    */
   public StringList getSourceCurrencies() {
      return (getRateCurrencies(true));
   }

   /**
    * Return an a stringList of the destination currencies
    * within the given keys.
    */
   public StringList getDestinationCurrencies() {
      return (getRateCurrencies(false));
   }

   /** Specifies the date we want the rate/setting for */
   public void setDate(Date date) {
      this.date = date;
   }

   /** Returns the date for this object */
   public Date getDate() {
      return this.date;
   }

   /**
    * Custom interface to the rate resource.
    * Use the date if specified (this has to be part of the key)
    * @param key The label of the entry
    * @return value The value of the string
    * stored in the rates file
    */
   public String getString(String key) throws MissingResourceException {
      String value = null;
      if (ratesBundle != null) {
         StringBuffer b = new StringBuffer();
         if (dateInKey && date != null) {
            b.append(date.toString());
            b.append("_");
         }
         b.append(key);
         // Unlike getRateStr(), a missing key throws java.util.MissingResourceException here
         // instead of returning null; with no bundle loaded the result is null.
         value = ratesBundle.getString(b.toString());
      }
      return value;
   }

   /**
    * Returns the object that holds all the client's resources
    */
   public ResourceBundle getRateResource() {
      return ratesBundle;
   }

   /**
    * For test and debugging produce a dump of this object
    */
   public String toString() {
      StringBuffer b = new StringBuffer("Object Ref: ");
      b.append(super.toString());
      b.append("\n");
      String key;
      if (ratesBundle != null) {
         for (Enumeration e = ratesBundle.getKeys(); e.hasMoreElements(); ) {
            key = (String)e.nextElement();
            b.append(key);
            b.append(": ");
            b.append(ratesBundle.getString(key));
            b.append("\n");
         }
      }
      return b.toString();
   }
}
