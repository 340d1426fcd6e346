package com.torbetix.util;

import com.torbetix.core.ArgumentException;

/** Abstract base class for currency conversion classes.
 *
 *
 */
public abstract class CurrencyConverter
{
  public static String RCS_REVISION = "$Revision: 1.7 $";

  /** The exchange rates loaded via a call to the populateRates method. */
  protected ExchangeRates rates;


  /** Convert a currency amount into a different currency.
   * @param amount The currency amount to convert.
   * @param to The currency type to convert to.
   * @return The value converted into the requested currency type.
   * @exception ArgumentException If either of the currencies are invalid.
   * @exception IllegalArgumentException If the conversion cannot be performed (no rate data).
   */
  public double convertToDouble(CurrencyAmount amount, Currency to)
    throws ArgumentException, IllegalArgumentException
  {
    // Gives NullPointerException if populateRates has not set rates; the amount is not rounded to
    // minor units.
    double rate = rates.getRate(amount.getCurrency(), to);
 
    return amount.getAmount() * rate;
  }



  /** Convert a currency amount into a different currency.
   * @param amount The currency amount to convert.
   * @param to The currency type to convert to.
   * @return A currency amount converted into the requested currency type.
   * @exception ArgumentException If either of the currencies are invalid.
   * @exception IllegalArgumentException If the conversion cannot be performed (no rate data).
   */
  public CurrencyAmount convertToCurrency(CurrencyAmount amount, Currency to)
    throws ArgumentException, IllegalArgumentException
  {
    double value;
    double rate = rates.getRate(amount.getCurrency(), to);
    value = amount.getAmount();

    // The raw product is kept; roundToMinor is the caller's job before charging.
    return new CurrencyAmount(value * rate, to);
  }



  /** Convert a specific amount of one currency to another.
   * @param value The value to convert.
   * @param from The currency of the supplied value.
   * @param to The currency to convert the value to.
   * @return The value converted into the requested currency type.
   * @exception ArgumentException If either of the currencies are invalid.
   * @exception IllegalArgumentException If the conversion cannot be performed (no rate data).
   */
  public double convertToDouble(double value, Currency from, Currency to)
    throws ArgumentException, IllegalArgumentException
  {
    return value * rates.getRate(from, to);
  }


  /** Convert a specific amount of one currency to another, return a currency amount.
   * @param value The value to convert.
   * @param from The currency of the supplied value.
   * @param to The currency to convert the value to.
   * @return The value in the converted currency amount form.
   * @exception ArgumentException If either of the currencies are invalid.
   */
  public CurrencyAmount convertToCurrency(double value, Currency from, Currency to)
    throws ArgumentException
  {
    // No null checks here: from and to go to getRate as they are, and only the constructor rejects
    // a null target.
    double rate = rates.getRate(from, to);
    return new CurrencyAmount(value * rate, to);
  }



  /** Test whether a conversion rate for the requested currencies is present in the data.
   * @param currency1 The first currency.
   * @param currency2 The second currency.
   * @return A boolean indicating whether a rate is available.
   */
  public boolean hasRate(Currency currency1, Currency currency2)
  {
    // Relies on rates having been populated; otherwise this gives NullPointerException.
    return rates.hasRate(currency1, currency2);
  }


  /** Populate the currency exchange rates.  This method should provide an ExchangeRates
   * object with all the required rates held within it.  Typically a subclass would query a
   * data source and enter the appropaite data here.
   */
  protected abstract void populateRates();
}
