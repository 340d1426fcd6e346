package com.torbetix.util;

import com.torbetix.core.ArgumentException;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * A class for amounts of Currency.  Implementation of methods and calculations
 * are according to the ISO 4217 standard
 *
 *
 */

public class CurrencyAmount
{
  public static String RCS_REVISION = "$Revision: 1.21 $";

  /**
   * Held as a double, so sums and products carry binary rounding error; roundToMinor or the
   * formatting rounding removes it only at the end.
   */
  private double amount;
  private Currency curr;
  private static final char CURRENCY_SIGN = '\u00A4';
  
  static final short OUTPUT_Normal = 0;
  static final short OUTPUT_Extended = 1;
  static final short OUTPUT_Full = 2;

  /** Use this symbol type for HTML, e.g. &pound; */
  public static final short TYPE_HTML = 1;
  /** Use this symbol type for text only symbols, e.g. &pound; */
  public static final short TYPE_TEXT = 2;
  /** Use this symbol type for ISO symbols, e.g. GBP */
  public static final short TYPE_ISO = 3;
  
  static Class decimalFormatSymbolsClass = null;
  static Class stringClass = null;
  
  /**
   * Creates a new currency amount.
   * @see com.torbetix.util.Currency
   * @param amount The amount expressed as a double
   * @param curr The currency type
   * @throws ArgumentException If the currency is null or invalid.
   */
  public CurrencyAmount(double amount, Currency curr) throws ArgumentException
  {
    // The currency is checked only here; every later method assumes curr is non-null.
    if (curr == null)
    {
      throw (new ArgumentException("Currency is invalid"));
    }
    this.amount = amount;
    this.curr = curr;
  }

  /**
   * Returns the currency ISO code (effectively a string of three characters)
   * @return The ISO code
   */
  public String getISOCode()
  {
    return curr.getISOCode();
  }

  /**
   * Returns the amount
   * @return The amount as a double
   */
  public double getAmount()
  {
    return amount;
  }
  
  /**
   * Returns the currency type
   * @return The currency type
   */
  public Currency getCurrency()
  {
    return (curr);
  }
    

  /**
   * Sets the amount to the value passed in.
   * @param value The new amount
   */
  public void setAmount(double value)
  {
    amount = value;
  }

  /**
   * Add an amount to represented amount.
   * This method represnts the equivalent of <BR>
   * <tt>value = value + toAdd</tt>.
   * @param toAdd must be the same currency as the currency of the amount being
   * changed
   * @throws ArgumentException if the currencies are not compatible (i.e. have
   * different ISO codes)
   * @see #getISOCode()
   * @see #add(com.torbetix.util.CurrencyAmount a, com.torbetix.util.CurrencyAmount b)
   * @see #subtract(com.torbetix.util.CurrencyAmount)
   */
  public void add(CurrencyAmount toAdd) throws ArgumentException
  {
    // A null argument throws NullPointerException here rather than ArgumentException.
    Currency c = toAdd.getCurrency();
    
    if (null == c)
    {
      throw (new ArgumentException("Invalid (null) currency"));
    }
    else if (!(c.getISOCode().equalsIgnoreCase(getISOCode())))
    {
      throw (new ArgumentException("ISO code comparison failed, Cannot convert between currencies."));
    }
    else
    {
      amount += toAdd.getAmount();
    }
  }

  /**
   * Subtracts an amount from represented amount.
   * This method represnts the equivalent of <BR>
   * <tt>value = value - sub</tt>.
   * @param sub must be the same currency as the currency of the amount being changed
   * @throws ArgumentException if the currencies are not compatible (i.e. have
   * different ISO codes)
   * @see #getISOCode()
   * @see #add(com.torbetix.util.CurrencyAmount a, com.torbetix.util.CurrencyAmount b)
   * @see #add(com.torbetix.util.CurrencyAmount)
   */
  public void subtract(CurrencyAmount sub) throws ArgumentException
  {
    Currency c = sub.getCurrency();
    
    if (null == c)
    {
      throw new ArgumentException("Invalid (null) currency");
    }
    else if (!(c.getISOCode().equalsIgnoreCase(getISOCode())))
    {
      throw new ArgumentException("ISO code comparison failed, Cannot convert between currencies.");
    }
    else
    {
      amount -= sub.getAmount();
    }
  }

  /**
   * Multiplies represented amount by factor.
   * @param factor The multiplication factor.
   * @return The result of the multiplication
   */
  public double multiply(float factor)
  {
    // Changes this amount as well as returning it, exactly as multiplyInPlace does; the float
    // factor is widened to double first.
    amount *= factor;
    return amount;
  }
  
  /**
   * Multiplies represented amount by factor, storing the result in this amount
   * @param factor The multiplication factor.
   */
  public void multiplyInPlace(float factor)
  {
    amount *= factor;
  }
  
  /**
   * Provides the full currency string (as would be displayed in a cheque) for
   * the represented amount.  This string is the outputted amount expressed
   * in words.
   * @return the amount in words
   */
  public String toFullString()
  {
    return toFullString(TYPE_TEXT);
  }
  
  /**
   * Provides the currency string (as would be displayed in a cheque) for
   * the represented amount.  This string is the outputted amount expressed
   * in words.  The symbol used reflects the symbol type parameter (e.g. TYPE_TEXT)
   * @param symbolType set to the type of symbol required (as assigned 
   * in a com.torbetix.util.Currency object)
   * @return the amount in words
   */
  public String toFullString(short symbolType)
  {
    return toString(OUTPUT_Full, symbolType);
  }
  
  /**
   * Provides the full currency string (as would be displayed in a cheque) for
   * the represented amount.  This string is the outputted amount expressed
   * in words.  The HTML symbol is used - provided within the com.torbetix.util.Currency
   * object
   * @return the amount in words
   */
  public String toFullHTMLString()
  {
    return toFullString(TYPE_HTML);
  }
  
  /**
   * Provides the full currency string (as would be displayed in a cheque) for
   * the represented amount.  This string is the outputted amount expressed
   * in words.  While the ISO code is used to represent the currency.
   * @return the amount in words
   */
  public String toFullISOString()
  {
    return toFullString(TYPE_ISO);
  }
  
  /**
   * Provides the extended currency string  for
   * the represented amount.  This string is the outputted amount expressed
   * in a combination of words and numbers. (e.g. &pound;7.50)
   * @return the amount in words
   */
  public String toExtendedString()
  {
    return toExtendedString(TYPE_TEXT);
  }
  
  /**
   * Provides the extended currency string for
   * the represented amount.  This string is the outputted amount expressed
   * in a combination of words and numbers. (e.g. &pound;7.50)  The symbol used
   * reflects setting for the parameter (e.g. TYPE_ISO) - see com.torbetix.util.Currency for details on specific
   * symbologies.
   * @return the amount in words
   */
  public String toExtendedString(short symbolType)
  {
    return toExtendedString(symbolType, false);
  }
  
 /**
  * Provides the extended currency string for
  * the represented amount.  This string is the outputted amount expressed
  * in a combination of words and numbers. (e.g. &pound;7.50)  The symbol used
  * reflects setting for the parameter (e.g. TYPE_ISO) - see com.torbetix.util.Currency for details on specific
  * symbologies.
  * @return the amount in words
  */  
 public String toExtendedString(short symbolType, boolean omitSymbols)
 {
   return toString(OUTPUT_Extended, symbolType, omitSymbols);
 }
 
  /**
   * Provides the extended HTML currency string for
   * the represented amount.  This string is the outputted amount expressed
   * in a combination of words and numbers. (e.g. &pound;7.50)  Note that this method
   * uses the HTML symbol stored within the @see com.torbetix.util.Currency object to represent
   * the currency.
   * @return the amount in words
   */
  public String toExtendedHTMLString()
  {
    return toExtendedHTMLString(false);
  }
  
  /**
   * Provides the extended HTML currency string for
   * the represented amount.  This string is the outputted amount expressed
   * in a combination of words and numbers. (e.g. &pound;7.50)  Note that this method
   * uses the HTML symbol stored within the @see com.torbetix.util.Currency object to represent
   * the currency.
   * @return the amount in words
   */  
  public String toExtendedHTMLString(boolean omitSymbols)
  {
    return toExtendedString(TYPE_HTML, omitSymbols);
  }
  
  /**
   * Provides the extended currency string for
   * the represented amount.  This string is the outputted amount expressed
   * in a combination of words and numbers. (e.g. GBP7.50)  While this method
   * uses the ISO code to represent the currency.   
   * @return the amount in words
   */
  public String toExtendedISOString()
  {
    return toExtendedString(TYPE_ISO);
  }
    
  /**
   * Provides the standard currency string for
   * the represented amount. This string is the outputted amount expressed
   * in numbers (e.g. $4.00).  The symbol used is represented by the parameter (e.g. TYPE_ISO)
   * - see com.torbetix.util.Currency for details on specific symbologies - i.e., methods that
   * outputs the different symbols.
   * @return the amount in words
   */
  public String toString(short symbolType)
  {
    return toString(symbolType, false);
  }
  
  /**
   * Provides the standard currency string for
   * the represented amount. This string is the outputted amount expressed
   * in numbers (e.g. $4.00).  The symbol used is represented by the parameter
   * symbol type (e.g. TYPE_ISO)
   * - see com.torbetix.util.Currency for details on specific symbologies - i.e., methods that
   * outputs the different symbols.
   * @return the amount in words
   */  
  public String toString(short symbolType, boolean omitSymbols)
  {
    return toString(OUTPUT_Normal, symbolType, omitSymbols);
  }
  
  /**
   * Provides the currency string. This method uses the currency sign symbol (e.g. $4.00).  
   * @return the amount in words
   */
  public String toString()
  {
    return toString(TYPE_TEXT);
  }
    
  /**
   * Provides the standard HTML currency string for
   * the represented amount. This string is the outputted amount expressed in numbers (e.g. $4.00).
   * @return the amount in words
   */
  public String toHTMLString()
  {
    return toHTMLString(false);
  }
     
  /**
    * Provides the standard HTML currency string for
    * the represented amount. This string is the outputted amount expressed in numbers (e.g. $4.00).
    * @return the amount in words
    */
  public String toHTMLString(boolean omitSymbols)
  {
    return toString(TYPE_HTML, omitSymbols);
  }
  
  /**
   * Provides the (standard) currency string for
   * the represented amount. This string is the outputted amount expressed
   * in numbers and the three digit alpha character Iso Code (e.g. USD4.00).
   * @return the amount in words
   */
  public String toISOString()
  {
    return toString(TYPE_ISO);
  }
  
  public String toString(short format, short symbolType)
  {
    return toString(format, symbolType, false);
  }
  
  /**
   * Formats the amount with the given output format and symbol type.
   * @param format The format required (i.e. OUTPUT_Normal, OUTPUT_Extended or OUTPUT_Full)
   * @return The amount expressed in the required currency type
   */
  public String toString(short format, short symbolType, boolean omitSymbols)
  {
    String retVal = null;

    if (curr != null)
    {
      // A new formatter is built on every call, so pattern and symbol changes in the Currency take
      // effect at once.
      retVal = new CurrencyFormat(curr, format, omitSymbols).toString(amount, symbolType);
    }

    return retVal;
  }
  
  /**
   * Adds two amounts of the same Currency together and returns the result.
   * @param lhs a Currency amount
   * @param rhs another Currency amount
   * @throws ArgumentException if either of the two parameters is null, or 
   * if the two parameters are not the same (i.e. do not have the same ISO codes)
   * @return a new CurrencyAmount object containing the result of the calculation
   */
  public static CurrencyAmount add(CurrencyAmount lhs, CurrencyAmount rhs) throws ArgumentException
  {
    CurrencyAmount retVal = null;
    Currency lhsCurr = null;
    Currency rhsCurr = null;

    // Unlike the instance add, this checks both arguments for null, and it leaves both operands
    // unchanged.
    if ((lhs == null) || (rhs == null))
    {
      throw (new ArgumentException("Invalid Currency parameter"));
    }
    else
    {
      lhsCurr = lhs.getCurrency();
      rhsCurr = rhs.getCurrency();

      if ((lhsCurr == null) || (rhsCurr == null))
      {
        throw (new ArgumentException("Cannot convert between locales"));
      }
      else if (!(lhs.getISOCode().equalsIgnoreCase(rhs.getISOCode())))
      {
        throw (new ArgumentException("ISO code comparison failed, Cannot convert between currencies."));
      }
      else
      {
        // The result takes the left-hand currency object; the two need only share an ISO code.
        retVal = new CurrencyAmount(lhs.getAmount() + rhs.getAmount(), lhsCurr);
      }
    }

    return retVal;
  }
  
  /**
   * Rounds the amount value to the nearest minor value according to the rules
   * associated with the currency used.  This is most often used as follows: <BR>
   * <tt>value.roundToMinor()</tt><BR>
   * though many exchange rates are refined to tiny values below the minor value,
   * meaning that this method needs to be called prior to charging value to a 
   * user account.
   */
  public void roundToMinor()
  {
    // Throws NullPointerException if curr is null, which the constructor rules out.
    amount = curr.roundToMinor(amount);
  }
  
  /**
   * Strips leading characters until a digit or '.' is found, then drops every comma; "$1,234.50"
   * becomes "1234.50". An empty string is returned unchanged, but a non-empty string with no digit
   * or '.' runs out of characters and throws StringIndexOutOfBoundsException. A null argument
   * throws NullPointerException.
   */
  public static String processAmountString(String str)
  {
    char chr;
    String retStr = str;
    StringBuffer buf;
    
    if (0 != retStr.length())
    {
      chr = retStr.charAt(0);
      while ((!Character.isDigit(chr)) && (chr != '.'))
      {
        retStr = retStr.substring(1);
        chr = retStr.charAt(0);
      }
  
      buf = new StringBuffer(retStr.length());
      for (int i = 0; i < retStr.length(); i++)
      {
        if ((chr = retStr.charAt(i)) != ',')
        {
          buf.append(chr);
        }
      }
      retStr = buf.toString();
    }
    return retStr;
  }
  
  // Loads a class by name, turning a missing class into an error.
   static Class classForName(String name)
   {
     try
     {
       return Class.forName(name);
     }
     catch (ClassNotFoundException cnf)
     {
       // Turns the checked exception into an Error so that it can be raised from the static
       // initialiser.
       throw (new NoClassDefFoundError(cnf.getMessage()));
     }
   }

  /** for formatting the currency amount.  Inner
   *  class to allow full access to internals.
   */
  private static class CurrencyFormat
  {
    private CurrencyFormatSymbols curSymbols;

    // the numeric part of the format, separate from the textual symbols (saves going
    // in and out of the symbols class unnecessarily.
    private String format;
  
    // 10 raised to the number of decimal places in the format; the amount is rounded
    // to that many places before formatting (i.e. two places give 100, so 4.275 becomes 427.5
    // and is rounded to 428)
    private double multiFactor = 1;
  
    protected CurrencyFormat(Currency currency, short format, boolean omitSymbols)
    {
      int dotPos = 0;
      char myChr = '\0';
    
      switch (format)
      {
        case OUTPUT_Extended:
        {
          this.format = currency.getExtendedPattern();
        } break;
          
        case OUTPUT_Full:
        {
          this.format = currency.getFullPattern();
        } break;
  
        default:
        {
          this.format = currency.getPattern();
        } break;
      }
                        
      // A pattern with no '$' gets one in front, so the currency symbol always appears in the
      // output; for example "#,##0.00" becomes "$#,##0.00".
      if (this.format.indexOf("$") == -1)
      {
        this.format = new StringBuffer("$").append(this.format).toString();
      }
        
      // no negative format string provided therefore generate one
      if (this.format.indexOf(";") == -1)
      {
          // The negative subpattern puts '-' just before the first '#' or '0'; for example
          // "$#,##0.00" gains ";$-#,##0.00". If neither character is present, no negative pattern
          // is added.
          int digitPos = this.format.indexOf("#");
          int zeroPos = this.format.indexOf("0");
          
          if (digitPos == -1)
          {
              digitPos = zeroPos;
          }
          else if (zeroPos != -1)
          {
              digitPos = (zeroPos > digitPos) ? digitPos : zeroPos;
          }
          
          if (digitPos != -1)
          {
              String prefix = this.format.substring(0,digitPos);
              
              String neg = new StringBuffer(prefix).append("-").toString();
              neg = new StringBuffer(neg).append(this.format.substring(digitPos++)).toString();
              this.format = 
                    new StringBuffer(this.format).append(";").append(neg).toString();
          }
      }
      
      // '$' becomes the currency sign (U+00A4), which DecimalFormat replaces with the symbol set
      // in CurrencyFormatSymbols.
      this.format = this.format.replace ('$', CURRENCY_SIGN);

      // establish the multiplication factor
      if ((dotPos = this.format.indexOf(".")) != -1)
      {
        multiFactor = 1;
        // Counts the run of '0' or '#' after the first '.', multiplying by 10 for each; "$0.00"
        // gives 100. The loop stops at the end of the string or at the first other character.
        do
        {
          dotPos++;
          myChr = this.format.charAt(dotPos);
          if ((myChr == '0') || (myChr == '#'))
          {
            multiFactor *= 10;
          }
        }
        while (!((dotPos == (this.format.length() - 1)) || (myChr != '0' && myChr != '#')));
      }
      
      curSymbols = new CurrencyFormatSymbols(currency, this.format, omitSymbols);
    }
  
    protected String toString(double amount, short symbolType)
    {
      String retVal = null;
      DecimalFormat decFmt = null;
      long temp = 0;
        
      if (multiFactor != 0)
      {
        // round half away from zero to the number of decimal places in the format
        double doub = amount * multiFactor;
        // The cast truncates toward zero, so the fraction checks below give half-away-from-zero
        // rounding; for example -4.275 * 100 = -427.5 becomes -428. A long overflow limits this to
        // amounts under about 9.2e18 / multiFactor.
        temp = (long)doub;
          
        if ((doub - temp) >= 0.5)
        {
          temp += 1;
        }
        else if ((doub - temp) <= -0.5)
        {
          temp -= 1;
        }
        
        amount = (temp / multiFactor);
      }
  
      // use the symbol type to make sure the correct method is called
      // to return the type of symbol required.
      curSymbols.setCurrencySymbolType(symbolType);
      // The symbols object is shared with the formatter, so the symbol type must be set before
      // this line.
      decFmt = new DecimalFormat(format, curSymbols.getSymbols());
        
      retVal = decFmt.format(amount);
      
      return retVal;
    }
  }

  private static class CurrencyFormatSymbols
  {
    /**
     * Field initialisers run after the static block, so symbolsClass is already chosen; if it is
     * null, this throws IllegalStateException.
     */
    private Object symbols = getSymbolsInstance();
    
    private static Method setMonetaryDecimalSeparator = null;
    private static Method setInternationalCurrencySymbol = null;
    private static Method getDecimalFormatSymbols = null;
    private static Method setCurrencySymbol = null;
    private static Class symbolsClass = null;
    
    /**
     * Methods are found by reflection. If DecimalFormatSymbols has no
     * setInternationalCurrencySymbol, the WPDecimalFormatSymbols wrapper is used instead, and
     * getDecimalFormatSymbols then unwraps it. Any failure only prints a trace and leaves
     * symbolsClass null.
     */
    static
    {
      Class c = (decimalFormatSymbolsClass != null) ? decimalFormatSymbolsClass : (decimalFormatSymbolsClass = classForName("java.text.DecimalFormatSymbols"));
      Class[] cstrArgs = new Class[] { ((stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String"))) }; 
  			
      try
      {
        try
        {
          setInternationalCurrencySymbol = c.getMethod("setInternationalCurrencySymbol", cstrArgs);
        }
        catch (NoSuchMethodException nse)
        {
          c = Class.forName("java.text.WPDecimalFormatSymbols");
          setInternationalCurrencySymbol = c.getMethod("setInternationalCurrencySymbol", cstrArgs);
          getDecimalFormatSymbols = c.getMethod("getDecimalFormatSymbols");
        }
        setCurrencySymbol = c.getMethod("setCurrencySymbol", cstrArgs);
        // The same array is reused with char as the single parameter type for the separator
        // setter.
        cstrArgs[0] = Character.TYPE;
        setMonetaryDecimalSeparator = c.getMethod("setMonetaryDecimalSeparator", cstrArgs);
        symbolsClass = c;
      }
      catch (Exception exc)
      {
        exc.printStackTrace();
      }
    }
  
    private Object getSymbolsInstance()
    {
      Object s = null;
      
      if (symbolsClass != null)
      {
        try
        {
          s = symbolsClass.newInstance();
        }
        catch (Exception ex)
        {}
      }
      else
      {
        throw new IllegalStateException("No symbols class chosen");
      }
      
      return s;
    }
    // Strings for symbols
    String textSymb;
    String isoSymb;
    String htmlSymb;
  
    CurrencyFormatSymbols(Currency currency, String format, boolean omitSymbols)
    {
      super();
  
      // Set first because the text and HTML symbols fall back to it when the currency has none.
      isoSymb = omitSymbols ? "" : currency.getISOCode();
      int symsPos = format.indexOf(CURRENCY_SIGN);
    
      // pad the ISO code with spaces where the pattern does not already
      if (symsPos != -1)
      {
        // A space is added on each side of the sign where the pattern has no space, so "GBP 7.50"
        // does not run together. When the sign starts or ends the pattern, that side gets no
        // space.
        if (symsPos != format.length() - 1)
        {
          if (format.charAt(symsPos+1) != ' ')
          {
            isoSymb = new StringBuffer(isoSymb).append(" ").toString();
          }
        }
        if (symsPos > 0)
        {
          if (format.charAt(symsPos-1) != ' ')
          {
            isoSymb = new StringBuffer(" ").append(isoSymb).toString();
          }
        }
      }
        
      this.textSymb = omitSymbols ? "" : currency.getTextSymbol();
      if (this.textSymb == null)
      {
        this.textSymb = isoSymb;
      }
      this.htmlSymb = omitSymbols ? "" : currency.getHTMLSymbol();
      if (this.htmlSymb == null)
      {
        this.htmlSymb = isoSymb;
      }

      callMethod(symbols, setInternationalCurrencySymbol, isoSymb);
        
      // default to text but of course, the "defaulted" setting can be overridden by
      // calling setCurrencySymbolType afterwards
      setCurrencySymbolType(CurrencyAmount.TYPE_TEXT);  
        
      // the symbol for a decimal point is used as dollars and cents
      callMethod(symbols,
                 setMonetaryDecimalSeparator, 
                 new Character(currency.getSeparator()));
    }
    
    public void setCurrencySymbolType(short curType)
    {
      String str = null;
    
      switch (curType)
      {
        case CurrencyAmount.TYPE_HTML:
        {
          str = htmlSymb;
        } break;
        
        case CurrencyAmount.TYPE_TEXT:
        {
          str = textSymb;
        } break;
      
        // Any unknown type, TYPE_ISO included, uses the ISO code.
        default:
        {
          str = isoSymb;
        }
      }
    
      if (str != null)
      {
        callMethod(symbols, setCurrencySymbol, str);
      }
    }
    
    DecimalFormatSymbols getSymbols()
    {
      DecimalFormatSymbols s = null;
      if (getDecimalFormatSymbols != null)
      {
        // A null param means no arguments are passed to the getter.
        s = (DecimalFormatSymbols)callMethod(symbols, getDecimalFormatSymbols, null);
      }
      else
      {
        s = (DecimalFormatSymbols)symbols;
      }
      return s;
    }
    
    private static Object callMethod(Object object, Method method, Object param)
    {
      Object retVal = null;
      
      if ((object != null) && (method != null))
      {
        // Invocation failures are swallowed and give null, so a failed setter leaves the default
        // symbols in place.
        Object[] args = (param != null) ? new Object[] { param } : new Object[0];
        
        try
        {
            retVal = method.invoke(object, args);
        }
        catch (Exception exc)
        {
        
        }
      }
      
      return retVal;
    }
  }
}
