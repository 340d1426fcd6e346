package com.torbetix.util;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;

/**
 * Abstract currency reader class, this class should be used by all clients to
 * get currency information from the system.
 */

public abstract class Currency {

  /**
    <p>The RCS revision.  This is of the form: <code>$&zwnj;Revision: 1.35 $</code>.</p>
  */

  public static String RCS_REVISION = "$Revision: 1.35 $";

  /**
    <p>The default currency source.  This is a <code>java.util.ResourceBundle</code>
    friendly properties list.</p>
  */

  protected final static String DEFAULTSOURCE = "currency.properties";

/*
* 
*  Keys for the currency properties
* 
*/
  /**
    <p>The currency description key.  This makes up a portion of the table key.  The description
    is a full text description of the currency (e.g. "Pounds Sterling").</p>
  */

  public static final String DESCRIPTION = "?description";

  /**
    <p>The currency prices format pattern key.  This makes up a portion of the table key.  The
    pattern is in the form used for the <code>java.text.DecimalFormat</code> class.</p>

  */

  public static final String PATTERN = "?pattern";

  /**
    <p>The currency symbol key.  This makes up a portion of the table key.  The
    symbol is the full HTML code to display this character, it must however
    be sensible to use and will be escaped by your xml parser.</p>
  */

  public static final String SYMBOL = "?symbol";

  /**
    <p>The currency separator key.  This makes up a portion of the table key.  The
    separator is the character used to separate major and minor currency parts
    (e.g. &pound;10<font color="red">.</font>24).</p>
  */

  public static final String SEPARATOR = "?separator";

  /**
    <p>The currency minor multiple key.  This makes up a portion of the table key.  The
    minor multiple is used to adjust the order value to a non-minor value.  For example,
    for USD this is 100 as the standard value for a currency has two decimal places.</p>

    <p>The value of this property typically corresponds to the last multiple of 10 of
    zeros in pattern.</p>
  */

  public static final String MINMULT = "?min_mult";

  public static final String VALID = "?valid";

  public static final String SETTLE = "?settle";


  /**
    <p>This is the "I take American Express" key.  If the key is present and set to
    the value "true" then American Express payments may be accepted in this
    currency.</p>
  */

  public static final String AMEX = "?amex";

  /**
    <p>Currency extended pattern key.  This is the form that should be used
       during Mobile processing (and registration etc). This is optional.</p>
  */

  public static final String EXT_PATTERN_OLD = "?mp_pattern";

  /**
    <p>String containing currency extended pattern redefinition.</p>
  */

  public static final String EXT_PATTERN = "?ext_pattern";


  /**
    <p>String containing pattern of full amount.</p>
  */

  public static final String FULL_PATTERN = "?full_pattern";

  /**
    <p>This is the minimum purchase value allowed for Mobile Purchase. This is optional.</p>
  */

  public static final String MP_MIN = "?mp_min";

/*
* 
*  Members
* 
*/

  /**
    <p>The currencies resource bundle, there can only be one.</p>
  */

  protected static ResourceBundle currencies = null;

   /**
    <p>The ISO code for this instance, included here for validity checking.</p>
  */

  protected String ISOcode;

   /**
    <p>The text symbol for this currency.</p>
  */

  protected String textSymbol;

  /**
    <p>The HTML symbol for this currency.</p>
  */

  protected String htmlSymbol;

  /**
    <p>The format pattern for this currency.</p>
  */

  protected String pattern;

  /**
    <p>The Mobile Purchase extended format pattern for this currency.</p>
  */

  protected String extPattern;
  
  /**
    <p>The full format pattern for a payment.</p>
  */

  protected String fullPattern;

  /**
    <p>The separator character for this currency.</p>
  */

  protected char separator;

  /**
    <p>The description for this instance.</p>
  */

  protected String description;

  /**
    <p>The minor multiple for this currency.</p>
  */

  protected int minMult = -1;

  /**
    <p>The minimum purchase value for a Mobile Purchase.</p>
  */

  protected double MPMinPurchase = -1.0;

  /**
    <p>The flag indicating whether this currency is valid.</p>
  */

  protected short valid = -1;

  /**
    <p>The flag indicating whether this currency is valid for settlement.</p>
  */

  protected short settle = -1;

  /**
    <p>The flag indicating whether this currency is valid for use with AMEX.</p>
  */

  protected short amex = -1;

  /**
    <p>Static representation for String class.</p>
  */

  static Class stringClass;

/*
* 
*  Methods
* 
*/

  /**
    <p>Static method to set the properties resource file that a recently
    instantiated <code>Currency</code> object should fetch its contents
    from.</p>
    <p>A <code>ResourceBundle</code> should use the <code>PropertyResourceBundle</code>
    implementation, i.e.</p>
    <pre>
    InputStream isPropStream = PropertyResourceBundle.class.getClassLoader().getResourceAsStream(propFile);
    PropertyResourceBundle propertyBundle = new PropertyResourceBundle(isPropStream);
    </pre>

    @param resources The ResourceBundle containing currency information.
  */

  public static synchronized void loadCurrencies (ResourceBundle resources) {
    // All instances and list methods share this one bundle; it must be set before any of them are
    // used or they fail with NullPointerException.
    currencies = resources;
  }

  /**
    <p>Given a valid ISO code (the ISO 3166 style 'alpha' currency code) this instance
    gets the requested currency's data.</p>

    @param ISOcode The ISO 3166 style 'alpha' currency code.
    @param currencyClass The corresponding derived <code>Currency</code> object
                         must be returned, this is the class that it must belong to.
    @return The <code>Currency</code> object as defined by this type.
    @throws MissingResourceException If the currency data requested was not found.
   */

  protected static Currency getInternalInstanceByISOCode(String ISOcode,Class currencyClass)
    throws MissingResourceException {
    try {
      // The subclass must have a public constructor taking one String; the String class is looked
      // up once and then kept.
      return (Currency) currencyClass.getConstructor(new Class[] {stringClass != null ? stringClass :
            (stringClass = classForName("java.lang.String"))}).newInstance(new Object[] {ISOcode});
    } catch (NoSuchMethodException e) {
      throw new MissingResourceException(new StringBuffer("Currency ").append(ISOcode).append(" not found").toString(),
                                         "Currency.getInternalInstanceByISOCode",ISOcode,e);
    } catch (InstantiationException e) {
      throw new MissingResourceException(new StringBuffer("Currency ").append(ISOcode).append(" not found").toString(),
                                         "Currency.getInternalInstanceByISOCode",ISOcode,e);
    } catch (IllegalAccessException e) {
      throw new MissingResourceException(new StringBuffer("Currency ").append(ISOcode).append(" not found").toString(),
                                         "Currency.getInternalInstanceByISOCode",ISOcode,e);
    } catch (InvocationTargetException e) {
      // The cause is the exception the constructor threw; the cast fails with ClassCastException
      // if that was an Error.
      throw new MissingResourceException(new StringBuffer("Currency ").append(ISOcode).append(" not found").toString(),
                                         "Currency.getInternalInstanceByISOCode",ISOcode,(Exception) e.getTargetException());
    }
  }

  /**
    <p>Get an enumeration of invalid currencies associated with this implementing class.  It may have been extended
    by a properties file supplied at startup or during runtime usage.  Invalid currencies are those that should not be displayed
    as choices to end users.</p>

    @param currencyClass The corresponding derived <code>Currency</code> objects
                         must be returned; this is the class type that they must be derived from.
    @return An <code>CurrencyList</code> object containing invalid currencies
   */

  protected static CurrencyList getInternalInvalidCurrencyList(Class currencyClass)
    throws MissingResourceException {
    CurrencyList cl = new CurrencyList();
    String ISOcode;
    Currency tempCurrency;
    Enumeration keys = currencies.getKeys();
    Hashtable duplicatecheck = new Hashtable();

    while (keys.hasMoreElements()) {
      // Keys are taken to begin with a three-letter code, e.g. "GBP?pattern" gives "GBP"; a key
      // shorter than three characters throws StringIndexOutOfBoundsException.
      ISOcode = ((String)keys.nextElement()).substring(0,3);
      // Each code appears under several keys, so only the first key per code builds an instance.
      if (duplicatecheck.get(ISOcode) == null) {
        duplicatecheck.put(ISOcode,ISOcode);
        // One reflective construction per code; a code with no pattern entry aborts the whole list
        // with MissingResourceException.
        tempCurrency = getInternalInstanceByISOCode(ISOcode,currencyClass);
        if (!tempCurrency.isValid()) cl.append(tempCurrency);
      }
    }

    return cl;
  }

  /**
    <p>Get an enumeration of currencies associated with this implementing class.  It may have been extended
    by a properties file supplied at startup or during runtime usage.</p>

    @param currencyClass The corresponding derived <code>Currency</code> objects
                         must be returned; this is the class type that they must be derived from.
    @return An <code>CurrencyList</code> object containing any registered currencies
   */

  protected static CurrencyList getInternalCurrencyList(Class currencyClass)
    throws MissingResourceException {
    return getInternalCurrencyList(currencyClass,false);
  }

  /**
    <p>Get an enumeration of currencies associated with this implementing class.  It may have been extended
    by a properties file supplied at startup or during runtime usage.</p>

    @param currencyClass The corresponding derived <code>Currency</code> objects
                         must be returned; this is the class type that they must be derived from.
    @param validOnly If true, limits the output to only valid currencies.
    @return An <code>CurrencyList</code> object containing any registered currencies
   */

  protected static CurrencyList getInternalCurrencyList(Class currencyClass, boolean validOnly)
    throws MissingResourceException {
    CurrencyList cl = new CurrencyList();
    String ISOcode;
    Currency tempCurrency;
    Enumeration keys = currencies.getKeys();
    Hashtable duplicatecheck = new Hashtable();

    while (keys.hasMoreElements()) {
      ISOcode = ((String)keys.nextElement()).substring(0,3);
      if (duplicatecheck.get(ISOcode) == null) {
        duplicatecheck.put(ISOcode,ISOcode);
        tempCurrency = getInternalInstanceByISOCode(ISOcode,currencyClass);
        // With validOnly false every code is listed, valid or not.
        if (tempCurrency.isValid() || !validOnly) cl.append(tempCurrency);
      }
    }

    return cl;
  }

 /**
    <p>Get an enumeration of settlement-only currencies associated with this implementing class.  It may have been extended
    by a properties file supplied at startup or during runtime usage.</p>

    @param currencyClass The corresponding derived <code>Currency</code> objects
                         must be returned; this is the class type that they must be derived from.
                         Also the validOnly parameter, if true, will limit the output to only valid currencies.
    @return An <code>CurrencyList</code> object containing any registered currencies
   */

  protected static CurrencyList getInternalSettlementCurrencyList(Class currencyClass, boolean validOnly)
    throws MissingResourceException {
    CurrencyList cl = new CurrencyList();
    String ISOcode;
    Currency tempCurrency;
    Enumeration keys = currencies.getKeys();
    Hashtable duplicatecheck = new Hashtable();

    while (keys.hasMoreElements()) {
      ISOcode = ((String)keys.nextElement()).substring(0,3);
      if (duplicatecheck.get(ISOcode) == null) {
        duplicatecheck.put(ISOcode,ISOcode);
        tempCurrency = getInternalInstanceByISOCode(ISOcode,currencyClass);
        // Settlement is required in both modes; validity only when validOnly is true.
        if (tempCurrency.isSettlementCurrency() && (!validOnly || tempCurrency.isValid())) cl.append(tempCurrency);
      }
    }

    return cl;
  }

 /**
    <p>Get an enumeration of American Express specific currencies associated with this implementing class.  It may have been extended
    by a properties file supplied at startup or during runtime usage.</p>

    @param currencyClass The corresponding derived <code>Currency</code> objects
                         must be returned; this is the class type that they must be derived from.
                         Also the validOnly parameter, if true, will limit the output to only valid currencies.
    @return An <code>CurrencyList</code> object containing any registered currencies
   */

  protected static CurrencyList getInternalAmexCurrencyList(Class currencyClass, boolean validOnly)
    throws MissingResourceException {
    CurrencyList cl = new CurrencyList();
    String ISOcode;
    Currency tempCurrency;
    Enumeration keys = currencies.getKeys();
    Hashtable duplicatecheck = new Hashtable();

    while (keys.hasMoreElements()) {
      ISOcode = ((String)keys.nextElement()).substring(0,3);
      if (duplicatecheck.get(ISOcode) == null) {
        duplicatecheck.put(ISOcode,ISOcode);
        tempCurrency = getInternalInstanceByISOCode(ISOcode,currencyClass);
        if (tempCurrency.isAmexCurrency() && (!validOnly || tempCurrency.isValid())) cl.append(tempCurrency);
      }
    }

    return cl;
  }

  /**
    <p>Protected constructor; this class should not be constructed itself. 
    Given a valid ISO code (the ISO 3166 style 'alpha' currency code) this instance gets the requested currency's
    data.</p>
    
    @param ISOcode The ISO 3166 style 'alpha' currency code.
    @throws MissingResourceException If the currency data requested was not found.
   */

    protected Currency(String ISOcode) throws MissingResourceException {
      // Only the pattern entry is required; all other values are loaded lazily by their getters.
      this.ISOcode = ISOcode;

      try {
        pattern = currencies.getString(new StringBuffer(String.valueOf(this.ISOcode)).append(PATTERN).toString());
      } catch (java.util.MissingResourceException e) {
        throw new MissingResourceException("Currency not found","Currency() - Essential currency info not found",ISOcode,e);
      }
    }

  /**
    <p>Protected constructor; this class should not be constructed itself. 
    This constructor does not check for valid data like the previous one.</p>

    @param ISOcode The ISO 3166 style 'alpha' currency code.
   */

    protected Currency(String ISOcode,boolean value) throws MissingResourceException {
      // The flag value is ignored; pattern stays null, so getPatternMinMult and getMinorMultiple
      // fallback would throw NullPointerException.
      this.ISOcode = ISOcode;
    }

  /**
    <p>Get the ISO code for this currency.</p>

    @return Our idea of the ISO code for this currency.
   */

  public String getISOCode() {
    return ISOcode;
  }

  /**
    <p>Get the pattern to be used for formatting and parsing monetary
    values of this currency.  The pattern is in the form used for 
    the <code>java.text.DecimalFormat</code> class.</p>

    @return The pattern for formatting/parsing monetary value for this currency.
   */

  public String getPattern() {
    return pattern;
  }

  /**
    <p>Get the extended pattern to be used for formatting and parsing monetary
    values of this currency. The pattern is in the form used for 
    the <code>java.text.DecimalFormat</code> class.
    <p>This must return a value, if specific values haven't been specified in the factories
    (e.g. the currency.properties file for <code>CurrencyFactory()</code>) then
    this defaults to the normal pattern retrieved using the <code>getPattern()</code>
    method.  For further details on extended patterns etc see the 
    <code>getPattern()</code> method, specifically how pattern retrieval
    is done.</p>

    @return The extended pattern for formatting/parsing monetary value for this currency.
   */

  public String getExtendedPattern() {
    // Both key spellings are tried, the older first, then the plain pattern; the result is cached.
    if (extPattern == null) {
      try {
        extPattern = currencies.getString(new StringBuffer(String.valueOf(this.ISOcode)).append(EXT_PATTERN_OLD).toString());
      } catch (java.util.MissingResourceException e) {
        try {
          extPattern = currencies.getString(new StringBuffer(String.valueOf(this.ISOcode)).append(EXT_PATTERN).toString());
        } catch(java.util.MissingResourceException ignore) {
        }
      }
      if (extPattern == null) extPattern = getPattern();
    }
    
    return extPattern;
  }

  /**
    <p>Get the full pattern to be used for the total formatting and parsing monetary
    values of this currency. The pattern is in the form used for 
    the <code>java.text.DecimalFormat</code> class.
    <p>This must return a value, if specific values haven't been specified in the factories
    (e.g. the currency.properties file for <code>CurrencyFactory()</code>) then
    this defaults to the normal pattern retrieved using the <code>getExtendedPattern()</code>
    method.  For further details on extended patterns etc see the 
    <code>getExtendedPattern()</code> method, specifically how pattern retrieval
    is done.</p>

    @return The full pattern for formatting/parsing monetary value for this currency.
   */

  public String getFullPattern() {
    if (fullPattern == null) {
      try {
        fullPattern = currencies.getString(new StringBuffer(String.valueOf(this.ISOcode)).append(FULL_PATTERN).toString());
      } catch (java.util.MissingResourceException e) {}
      
      if (fullPattern == null) fullPattern = getExtendedPattern();
    }
    
    return fullPattern;
  }

  /**
    <p>Get the minimum monetary value for a Mobile Purchase in this 
    currency. If the key is absent then the minimum allowed is zero.</p>

    @return The minumum allowed monetary value for a Mobile Purchase in this 
    currency
   */

  public double getMPMinPurchase() {

    // -1 marks "not loaded"; a missing or non-numeric value is cached as 0.0.
    if (MPMinPurchase == -1) {
        try {
	  String tmp = currencies.getString(new StringBuffer(String.valueOf(this.ISOcode)).append(MP_MIN).toString());
          try {
            MPMinPurchase = new Double (tmp).doubleValue();
          } catch (NumberFormatException e) {
            MPMinPurchase = 0.0;
	  }
        } catch (java.util.MissingResourceException e) {
          MPMinPurchase = 0.0;
        }
    }
    return MPMinPurchase;
  }

  /**
    <p>Get the separator character for formatting and parsing monetary
    values of this currency.  This character is used to separate
    major and minor parts of the currency value.  If none is configured,
    the null character is returned.</p>

    @return The separator character for formatting/parsing monetary value for this currency.
   */

  public char getSeparator() {
    // A char 0 marks both "not loaded" and "none configured", so with no separator the bundle is
    // queried on every call.
    if (separator == 0) {
      try {
        String a = null;
        
        a = currencies.getString(new StringBuffer(String.valueOf(this.ISOcode)).append(SEPARATOR).toString());
        if (a.length() > 0) separator = a.charAt(0);
      } catch (java.util.MissingResourceException e) {}
    }

    return separator;
  }

  /**
    <p>Get the text symbol for a currency, e.g. '$'.  This is the HTML symbol
    unless that contains an HTML entity.  If this returns null, then this
    concept may not be valid.</p>

    @return Text representation of the symbol, null if none exists.
   */
 
  public String getTextSymbol() {

      if (textSymbol == null) {

          textSymbol = getHTMLSymbol();

          // A value with both '&' and ';' is treated as an HTML entity and has no text form, e.g.
          // "&pound;".
          if (textSymbol != null && textSymbol.indexOf ("&") != -1 && textSymbol.indexOf (";") != -1) {
              textSymbol = null;
          }
      }

      // This runs on every call, so an empty symbol becomes null before it is returned.
      if (textSymbol != null && textSymbol.length() == 0)
          textSymbol = null;
      return textSymbol;
  }

  /**
    <p>Get the HTML symbol for a currency, e.g. '&pound;', '$' etc.</p>

    @return HTML representation of the symbol, null if none exists.
   */

  public String getHTMLSymbol() {
    if (htmlSymbol == null) {
      try {
        htmlSymbol = currencies.getString(new StringBuffer(String.valueOf(this.ISOcode)).append(SYMBOL).toString());
      } catch (java.util.MissingResourceException e) {}
    }

    // if the current html symbol is invalid, reset it to null
    if (htmlSymbol != null && htmlSymbol.length() == 0) htmlSymbol = null;
    
    return htmlSymbol;
  }

  /**
    <p>Get a full description of this currency.  For example, 
       'Pounds Sterling' in English for the 'GBP' currency code.</p>

    <p>If the description is not available, the ISO code is returned.</p>

    @return Full (or minimal) currency description.
   */

  public String getDescription() {
    if (description == null) {
      try {
        description = currencies.getString(new StringBuffer(String.valueOf(this.ISOcode)).append(DESCRIPTION).toString());
      } catch (java.util.MissingResourceException e) {
        description = this.ISOcode;
      }
    }
    return description;
  }

  /**
    <p>Can this currency be used for settlement?</p>

    @return <code>true</code> if it can be, <code>false</code> otherwise.
   */

  public boolean isSettlementCurrency() {
    // A value present but not true, yes or 1 leaves settle at -1, so it is read again on each call
    // and still reports false.
    if (settle == -1) {
      try {
        String a = currencies.getString(new StringBuffer(String.valueOf(this.ISOcode)).append(SETTLE).toString());

        if (a.equalsIgnoreCase("true") || a.equalsIgnoreCase("yes") || a.equals("1")) settle = 1;
      } catch (java.util.MissingResourceException e) {
        settle = 0;
      }
    }
    return (settle == 1 ? true : false);
  }

 /**
    <p>Can this currency be used for settlement with American Express?</p>

    @return <code>true</code> if it can be, <code>false</code> otherwise.
   */

  public boolean isAmexCurrency() {
    // Same rule as settlement: an unrecognised value leaves amex unloaded and re-read.
    if (amex == -1) {
      try {
        String a = currencies.getString(new StringBuffer(String.valueOf(this.ISOcode)).append(AMEX).toString());

        if (a.equalsIgnoreCase("true") || a.equalsIgnoreCase("yes") || a.equals("1")) amex = 1;
      } catch (java.util.MissingResourceException e) {
        amex = 0;
      }
    }
    return (amex == 1 ? true : false);
  }

  /**
    <p>Is this currency valid?</p>

    @return <code>true</code> if it is, <code>false</code> otherwise.
   */

  public boolean isValid() {
    if (valid == -1) {
      try {
        String a = currencies.getString(new StringBuffer(String.valueOf(this.ISOcode)).append(VALID).toString());

        // Unlike settle and amex, any present value fixes the flag, so the bundle is read once.
        if (a.equalsIgnoreCase("true") || a.equalsIgnoreCase("yes") || a.equals("1")) valid = 1; else valid = 0;
      } catch (java.util.MissingResourceException e) {
        valid = 0;
      }
    }
    return (valid == 1 ? true : false);
  }

  /**
    <p>Get the minor multiplier to use when converting from major to minor
    currency units.  If not specified in the underlying properties file it
    is derived from the pattern.</p>

    @return The number (as an integer) to multiply by when converting a double
    value to, for example, give us the pence of a <code>CURRENCY</code>
    object GBP.  This may be -1 if the value in the underlying properties
    file is not a number.
   */

  public int getMinorMultiple() {
    // A non-numeric value is stored as -1 and so re-read each call; the rounding methods then
    // leave amounts unchanged.
    if (minMult == -1) {
      try {
        String a = currencies.getString(new StringBuffer(String.valueOf(this.ISOcode)).append(MINMULT).toString());

        try {
          minMult = Integer.parseInt(a);
        } catch (NumberFormatException e) {
          minMult = -1;
        }
      } catch (java.util.MissingResourceException e) {
        // With no explicit multiple it comes from the pattern, e.g. "0.00" gives 100.
        minMult = (int) getPatternMinMult();
      }
    }
    return minMult;
  }

  /**
    <p>Get the minor multiple by examining the pattern and returning
    a 1 then a 0 for each position after the point in the minor
    currency.</p>

    @return 100 if 0.00 or ## format etc.
   */

  public double getPatternMinMult() {
    double min = 1.0;
    int posDot = pattern.indexOf('.');
    char scan;

    // A pattern with no point or ending in the point gives 1, i.e. no minor units.
    if (posDot != -1 && posDot != (pattern.length() - 1)) {
      scan = pattern.charAt(++posDot);
      do {
        // Counts the run of '0' or '#' right after the point: "#,##0.00" gives 100, "0.000" gives
        // 1000, "0.0x0" gives 10.
        if (scan == '0' || scan == '#') min *= 10.0;
        if (posDot == (pattern.length() - 1) || (scan != '0' && scan != '#')) break;
        scan = pattern.charAt(++posDot);
      } while (true);
    }

    return min;
  }

  /**
    <p>Round a monetary value to the nearest minor monetary value.</p>
    <p>If the value passed into this function has accuracy beyond minor
    units, the value will be altered.</p>

    @param inValue The input value, which will be rounded.
    @return The value rounded to the nearest minor unit multiple.
   */

  public double roundToMinor(double inValue) {
    double min = getMinorMultiple();
    long value;

    if (min > 0.0) {
      // The cast truncates toward zero, so the fraction is rounded half away from zero by sign:
      // 1.005 * 100 gives 100.49999..., so 1.00, while -2.345 with 100 gives -2.35 if the product
      // reaches -234.5.
      value = (long) (inValue * min);
      if (((inValue * min) - value) >= .5) {
        value++;
      } else if (((inValue * min) - value) <= -.5) {
        value--;
      }
      inValue = value / min;
    }
    return inValue;
  }

  /**
    <p>Truncate a monetary value to the nearest minor monetary value.</p>
    <p>If the value passed into this function has accuracy beyond minor
    units, the value will be altered.</p>

    @param inValue The input value, which will be truncated.
    @return The value truncated to the nearest minor unit multiple.
   */

  public double truncateToMinor(double inValue) {
    double min = getMinorMultiple();

    if (min > 0.0) {
      // The conversion truncates toward zero, e.g. 2.679 with 100 gives 2.67 and -2.679 gives -2.67.
      inValue = BigDecimal.valueOf(inValue).multiply(BigDecimal.valueOf(min)).longValue() / min;
    }
    return inValue;
  }

  /**
    <p>Equals method, compares two Currencies</p>

    @param object The object to be compared
    @return true if the given object is a Currency with the same ISO code as this one
  */
 
  public boolean equals (Object object) {
    boolean equals = false;

    // Only the ISO code is compared, so instances of different subclasses with the same code are
    // equal; hashCode is derived from the ISO code to match.
    if (object instanceof Currency) equals = this.getISOCode().equals(((Currency)object).getISOCode());
    
    return equals;
  }

  /**
    <p>Hash code method, consistent with <code>equals</code>.</p>

    @return A hash code derived from the ISO code
  */

  public int hashCode () {
    return getISOCode() == null ? 0 : getISOCode().hashCode();
  }

  /**
    <p>Returns a <code>String</code> representation of this <code>Currency</code>
    object.</p>

    <p>Contents of this <code>Currency</code> object are always output in
       the following order (each piece of data is '_' separated):</p>

    <ol>
      <li>The ISO code for the currency, i.e. <code>getISOCode()</code>.</li>
      <li>The description for the value, i.e. <code>getDescription()</code>.</li>
      <li>The text symbol for the value, i.e. <code>getTextSymbol()</code>.</li>
      <li>The format pattern for the value, i.e. <code>getPattern()</code>.</li>
      <li>The separator character for the value, i.e. <code>getSeparator()</code>.</li>
      <li>The minor multiple for the value, i.e. <code>getMinorMultiple()</code>.</li>
      <li>The validity of the value, i.e. <code>isValid()</code>.</li>
      <li>The ability to settle the value, i.e. <code>isSettlementCurrency()</code>.</li>
    </ol>

    @return The contents of the <code>Currency</code> object as a <code>String</code>.
   */

  public String toString() {
    // Fields are read raw, not through the getters, so values not yet loaded show as null, -1 or
    // false.
    StringBuffer retVal = new StringBuffer(ISOcode);

    retVal.append("_");
    retVal.append(description);
    retVal.append("_");
    retVal.append(textSymbol);
    retVal.append("_");
    retVal.append(pattern);
    retVal.append("_");
    retVal.append(separator);
    retVal.append("_");
    retVal.append(Integer.toString(minMult));
    retVal.append("_");
    retVal.append((new Boolean(valid == 1)).toString());
    retVal.append("_");
    retVal.append((new Boolean(settle == 1)).toString());

    return retVal.toString();
  }

  /**
   * Loads a class by name, turning a missing class into a <code>NoClassDefFoundError</code>.
   *
   * @param className The name of the class to load.
   * @return The <Code>Class</Code> object corresponding to className.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
