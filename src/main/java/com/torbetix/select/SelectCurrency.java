package com.torbetix.select;

import com.torbetix.jdbc.JDBCResourceBundle;
import com.torbetix.util.CachingResourceBundle;
import com.torbetix.util.Currency;
import com.torbetix.util.CurrencyList;
import com.torbetix.util.MissingResourceException;
import com.torbetix.util.ReloadingPropertyResourceBundle;

import java.io.File;
import java.sql.SQLException;

/**
 * Currency lookups inherited from Currency, run against this class so that lookups resolve through
 * SelectCurrency. Every public list getter first loads the shared table through init() when it is
 * still null.
 */
public class SelectCurrency extends Currency {

   /**
    * RCS revision string
    */
   public static String RCS_REVISION = "$Revision: 1.20 $";

   // helper class to target lookups to the correct Class from which
   // to load resources
   static Class selectCurrencyClass;

   /**
    * Get default currency list, without overriding validity
    * @return CurrencyList object
    * @throws MissingResourceException if it could not construct the Resource
    * Bundle used to back the lookup
    */
   public static CurrencyList getCurrencyList()
           throws MissingResourceException {

      // The null check is not synchronized, so two first callers may both run init(); each call
      // loads the whole table again from the configured location.
      if (currencies == null) {
         try {
            init();
         } catch (SelectException x) {
            // init() throws the checked SelectException, but this method declares only
            // MissingResourceException, so the failure is wrapped with the cause kept.
            throw new MissingResourceException("getCurrencyConfigLocation failed!",
                    "SelectCurrency.init", "no key", x);
         }
      }

      // Delegates with override false, so by that method's contract only valid currencies come
      // back. The init() check above it repeats the one in the delegate.
      return getCurrencyList(false);
   }

   /**
    * Get a list of currencies, with the option to override behaviour on validity
    * and return all currencies, valid or not.
    * @param override <code>true</code> ensures that all currencies are returned
    * @return CurrencyList of all suitable currencies
    * @throws MissingResourceException if it could not construct the Resource
    * Bundle used to back the lookup
    */
   public static CurrencyList getCurrencyList(boolean override)
           throws MissingResourceException {

      // Same lazy load as in the other getters; once currencies is set, init() is not called again
      // here even if the configuration location changes.
      if (currencies == null) {
         try {
            init();
         } catch (SelectException x) {
            throw new MissingResourceException("getCurrencyConfigLocation failed!",
                    "SelectCurrency.init", "no key", x);
         }
      }

      // The class reference is looked up once by name and then cached in the static field. A
      // concurrent first call may look it up twice, which yields the same Class object.
      return getInternalCurrencyList(
         selectCurrencyClass != null ?
         selectCurrencyClass : 
         (selectCurrencyClass = classForName("com.torbetix.select.SelectCurrency")),
         !override);
   }

   /**
    * Get invalid currencies list
    * @return CurrencyList of all invalid currencies
    * @throws MissingResourceException if it could not construct the Resource
    * Bundle used to back the lookup
    */
   public static CurrencyList getInvalidCurrencyList()
           throws MissingResourceException {

      // A failed init() leaves currencies null, so the next call tries the load again rather than
      // keeping the failure.
      if (currencies == null) {
         try {
            init();
         } catch (SelectException x) {
            throw new MissingResourceException("getCurrencyConfigLocation failed!",
                    "SelectCurrency.init", "no key", x);
         }
      }

      // Passes no override flag; the list holds only currencies the table marks as invalid.
      return getInternalInvalidCurrencyList(
         selectCurrencyClass != null ?
         selectCurrencyClass : 
         (selectCurrencyClass = classForName("com.torbetix.select.SelectCurrency")));
   }

   /**
    * Get settlement currency list, with valid flag treated as per override flag
    * @param override <code>true</code> ensures that all currencies are returned
    * @return CurrencyList of all suitable currencies
    * @throws MissingResourceException if it could not construct the Resource
    * Bundle used to back the lookup
    */
   public static CurrencyList getSettlementCurrencyList(boolean override)
           throws MissingResourceException {

      // Identical lazy load; a failure surfaces as MissingResourceException with the original
      // SelectException as its cause.
      if (currencies == null) {
         try {
            init();
         } catch (SelectException x) {
            throw new MissingResourceException("getCurrencyConfigLocation failed!",
                  "SelectCurrency.init", "no key", x);
         }
      }

      // With override true, settlement currencies are returned whether or not they are flagged
      // valid.
      return getInternalSettlementCurrencyList(
         selectCurrencyClass != null ?
         selectCurrencyClass :
         (selectCurrencyClass = classForName("com.torbetix.select.SelectCurrency")),
         !override);
   }

   /**
    * Get list of Amex Currencies, with validity flag honored per override
    * @param override <code>true</code> ensures that all currencies are returned
    * @return CurrencyList of all suitable currencies
    * @throws MissingResourceException if it could not construct the Resource
    * Bundle used to back the lookup
    */
   public static CurrencyList getAmexCurrencyList(boolean override)
           throws MissingResourceException {

      // Identical lazy load before the Amex lookup.
      if (currencies == null) {
         try {
            init();
         } catch (SelectException x) {
            throw new MissingResourceException("getCurrencyConfigLocation failed!",
                    "SelectCurrency.init", "no key", x);
         }
      }

      // Override has the same meaning as for the settlement list: true ignores the valid flag.
      return getInternalAmexCurrencyList(
         (selectCurrencyClass != null) ?
         selectCurrencyClass : 
         (selectCurrencyClass = classForName("com.torbetix.select.SelectCurrency")), 
         !override);
   }

   /**
    * Get Select specific version of Currency
    * @param isocode ISO4217 as the search key
    * @return Currency object
    * @throws MissingResourceException if it could not construct the Resource
    * Bundle used to back the lookup
    */
   public static Currency getInstanceByISOCode(String isocode)
           throws MissingResourceException {

      // Does not check currencies itself; the load happens in getClassInstanceByISOCode, which is
      // also the hook subclasses can use with their own class.
      return getClassInstanceByISOCode(isocode,
         selectCurrencyClass != null ?
         selectCurrencyClass : 
         (selectCurrencyClass = classForName("com.torbetix.select.SelectCurrency")));
   }

   /**
    * Get Select specific version of Currency, caller specifying classloader
    * @param isocode ISO4217 as the search key
    * @param currencyClass for the Select specific SelectCurrency
    * @return Select Currency object
    * @throws MissingResourceException if it could not construct the Resource
    * Bundle used to back the lookup
    */
   protected static Currency getClassInstanceByISOCode(String isocode, Class currencyClass)
           throws MissingResourceException {

      // only the first caller initializes
      if (currencies == null) {
         // Wraps the checked SelectException in the unchecked-style MissingResourceException this
         // method declares.
         try {
            init();
         } catch (SelectException x) {
            throw new MissingResourceException("getCurrencyConfigLocation failed!",
                                               "SelectCurrency.init", "no key", x);
         }
      }

      // generate instance

      return Currency.getInternalInstanceByISOCode(isocode, currencyClass);
   }

   /**
    * Turns a missing class into an Error. This only happens when the named class cannot be loaded,
    * which for this class's own name means a broken deployment.
    */
   static Class classForName(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException x) {
         // Only the message is carried over; the ClassNotFoundException itself is not attached as
         // the cause.
         throw new NoClassDefFoundError(x.getMessage());
      }
   }

   /**
    * Initialise the Currency object lookups from either a database source
    * or a directory holding currency.properties.
    * @throws SelectException when unable to load resources.
    */
   public static void init() throws SelectException {

      // The location must have a scheme prefix: "dbsource:" or "DBSOURCE:" (only these two
      // spellings) for a table, "file:" (lower case only) for a directory. Anything else fails.
      String currencyConfig = Select.getCurrencyConfigLocation();
      if (currencyConfig.startsWith("dbsource:")
              || currencyConfig.startsWith("DBSOURCE:")) {
         // Holds the JDBC-backed bundle. It is built in the try block below and is only read after
         // the try completes, so it is always assigned when used.
         JDBCResourceBundle rateResources;

         // The database name is taken from after the last colon, not the first. For example
         // "dbsource:pool:cur" gives "cur", so a name that itself contains a colon is cut short.
         String database = currencyConfig.substring(
                 currencyConfig.lastIndexOf(":") + 1, currencyConfig.length());
         // Together with keyIncrement this sets up the bundle's keys: the prefix with a value in
         // the "code" column, which is first in the columns array.
         String keyPrefix = "code=";
         int keyIncrement = 1;
         // Column order must match the field order the Currency loader reads from the bundle;
         // "code" leads because it forms the key.
         String[] columns = {"code", "description", "symbol", "pattern",
                 "separator", "settle", "valid"};
         // Rows are read from this table and ordered by code through the order clause set below.
         String table = new String("wp_currency");
         try {
            // get the resource bundle
            rateResources = new JDBCResourceBundle(database,
                    columns, table, keyPrefix, keyIncrement);
            // configure it
            rateResources.setOrderClause("code", "");
         } catch (SQLException x) {
            // A SQLException while building the bundle is rethrown as MissingResourceException,
            // not SelectException, so callers of init() receive it unchecked.
            throw new MissingResourceException("Exception creating resource",
                    "SelectCurrency.init", "rateResource", x);
         }
         // turn it on
         loadCurrencies(new CachingResourceBundle(rateResources));
      } else if (currencyConfig.startsWith("file:")) {
         // premise is that the resource location is a directory
         String resourceLoc = currencyConfig.substring(5);
         // Adds a trailing separator only when missing, so "file:/etc/cur" and "file:/etc/cur/"
         // both resolve to "/etc/cur/currency.properties".
         if (!resourceLoc.endsWith(File.separator)) {
            StringBuffer buffer = new StringBuffer(resourceLoc);
            buffer.append(File.separator);
            resourceLoc = buffer.toString();
         }
         // append the file name
         StringBuffer buffer = new StringBuffer(resourceLoc);
         // The file name is fixed; only the directory part comes from the configured location.
         buffer.append("currency.properties");
         // load through the 'reloading' version of ResourceBundle
         loadCurrencies(new ReloadingPropertyResourceBundle(buffer.toString()));
      } else {
         // Also reached for an upper-case "FILE:" prefix or a location with no scheme at all.
         throw new SelectException("Unsupported resource location type");
      }
   }

   /**
    * Construct the SelectCurrency Object
    *
    * @param code ISO4217 code
    */
   public SelectCurrency(String code) {
      // The ISO 4217 code is handed unchanged to Currency; no check is made here.
      super(code);
   }
}
