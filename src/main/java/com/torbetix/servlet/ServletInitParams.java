/*
 * Parses servlet init parameters written as name=value pairs and reads them back by name as
 * strings, ints or longs, with the numeric getters built on getValue.
 */
package com.torbetix.servlet;

import com.torbetix.protocols.Delimiter;
import com.torbetix.protocols.NVPairs;
import com.torbetix.protocols.NameValue;

/**
 * Handles the parsing of servlet init parameters.
 */

public class ServletInitParams extends NVPairs
{
  public static String RCS_REVISION = "$Revision: 1.5 $";
  private static int []nvDelim       = { '=' };
  private static byte[]outputNVDelim = { '=' };

  /**
   * Pairs are split on a comma plus any following whitespace, so "a=1, b=2" gives two pairs, but
   * output joins them with a bare comma.
   */
  private static int []pairDelim       = { ',', Delimiter.WHITESPACE_ZEROORMORE };
  private static byte[]outputPairDelim = { ',' };

  public ServletInitParams()
  {
    super(true, false);
    setNameValueDelimiter(nvDelim, outputNVDelim);
    setPairDelimiter(pairDelim, outputPairDelim);
  }

  public String getValue(String name)
  {
    String value = null;
    // Only the first pair with this name is used, so later duplicates are ignored.
    NameValue first = getFirst(name);
    if (first != null)
    {
      value = first.getValueISOLatin1();
    }
    return value;
  }

  public int getIntValue(String name) throws NumberFormatException
  {
    String value = null;
    value = getValue(name);
    // A missing value is reported as NumberFormatException, so callers catch one type for both
    // missing and malformed numbers.
    if (value == null)
      throw new NumberFormatException("Value not set");
    return Integer.parseInt(value);
  }

  public long getLongValue(String name) throws NumberFormatException
  {
    String value = null;
    value = getValue(name);
    if (value == null)
      throw new NumberFormatException("Value not set");
    return Long.parseLong(value);
  }

}
