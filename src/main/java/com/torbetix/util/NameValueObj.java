/*
 * Gives the text value for a name, or throws ParseException.
 */
package com.torbetix.util;

import java.text.ParseException;

public interface NameValueObj {
   public String getValueString(String s) throws ParseException;
}
