/*
 * Static helpers that turn dates into fixed text layouts and int arrays, and parse two compact
 * string layouts, all in GMT with an en-GB locale. Each method builds its own SimpleDateFormat or
 * GregorianCalendar, so no formatter is shared between calls. Most methods overwrite the static
 * zone field with GMT just before they use it, and it holds no other state. Null handling differs
 * by method: some substitute the current time, some return an empty string, and the two parsers
 * return null for null or empty text.
 */
package com.torbetix.util;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class TorbeTixDateFormat
{
  public static String RCS_REVISION = "$Revision: 1.17 $";
  
  private static final String LOCALE = "GMT";
  
  private static final String BST_LOCALE = "BST";
  
  /**
   * Written with the GMT zone by the helpers before each use; being static, it is shared by all
   * callers.
   */
  private static TimeZone zone = null;
  
  /**
   * A null date stands for now; the result is the GMT calendar day, which can differ from the
   * local day near midnight.
   */
  public static String dateToYYYYMMDD(Date date1)
  {
    if (date1 == null) {
      date1 = new Date();
    }
    DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", new Locale("en", "gb"));
    
    zone = TimeZone.getTimeZone("GMT");
    sdf.setTimeZone(zone);
    
    return sdf.format(date1);
  }
  
  /**
   * Gives millisecond precision; null yields an empty string, not the current time.
   */
  public static String getLoggingString(Date aDate)
  {
    if (aDate == null) {
      return "";
    }
    DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", new Locale("en", "gb"));
    
    zone = TimeZone.getTimeZone("GMT");
    sdf.setTimeZone(zone);
    
    return sdf.format(aDate);
  }
  
  /**
   * Null means now; the " GMT" text is added by hand because the pattern has no zone letter.
   */
  public static String getGMTEmailString(Date aDate)
  {
    if (aDate == null) {
      aDate = new Date();
    }
    DateFormat sdf = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss", new Locale("en", "gb"));
    zone = TimeZone.getTimeZone("GMT");
    sdf.setTimeZone(zone);
    return sdf.format(aDate) + " GMT";
  }
  
  public static String getStatementString(Date aDate)
  {
    if (aDate == null) {
      return "";
    }
    DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("en", "gb"));
    
    zone = TimeZone.getTimeZone("GMT");
    sdf.setTimeZone(zone);
    
    return sdf.format(aDate);
  }
  
  /**
   * Same as getStatementString except that the month appears as a short English name between
   * hyphens.
   */
  public static String getStatementHeaderString(Date aDate)
  {
    if (aDate == null) {
      return "";
    }
    DateFormat sdf = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss", new Locale("en", "gb"));
    
    zone = TimeZone.getTimeZone("GMT");
    sdf.setTimeZone(zone);
    
    return sdf.format(aDate);
  }
  
  /**
   * Returns {year, month, day} for the current GMT day, with the month taken from Calendar.MONTH
   * and so zero-based (January is 0); a new calendar already holds the current time, so it needs
   * no setTime.
   */
  public static int[] getTodayAsInts()
  {
    int[] dateVals = new int[3];
    Date date = new Date();
    
    zone = TimeZone.getTimeZone("GMT");
    
    Calendar zeroCalendar = new GregorianCalendar(zone, new Locale("en", "gb"));
    
    dateVals[0] = zeroCalendar.get(1);
    dateVals[1] = zeroCalendar.get(2);
    dateVals[2] = zeroCalendar.get(5);
    
    return dateVals;
  }
  
  /**
   * field is a Calendar field constant applied before reading, e.g. field 5 (DATE) with value 1
   * gives tomorrow's GMT day in the same layout as getTodayAsInts.
   */
  public static int[] getTodayPlusAsInts(int field, int value)
  {
    int[] dateVals = new int[3];
    Date date = new Date();
    
    zone = TimeZone.getTimeZone("GMT");
    
    GregorianCalendar zeroCalendar = new GregorianCalendar(zone, new Locale("en", "gb"));
    
    zeroCalendar.add(field, value);
    
    dateVals[0] = zeroCalendar.get(1);
    dateVals[1] = zeroCalendar.get(2);
    dateVals[2] = zeroCalendar.get(5);
    
    return dateVals;
  }
  
  /**
   * Returns six values: year, zero-based month, day, hour 0-23 (field 11), minute (12) and second
   * (13); null means now.
   */
  public static int[] getDateTimeAsInts(Date date)
  {
    int[] dateVals = new int[6];
    if (date == null) {
      date = new Date();
    }
    zone = TimeZone.getTimeZone("GMT");
    
    Calendar zeroCalendar = new GregorianCalendar(zone, new Locale("en", "gb"));
    
    zeroCalendar.setTime(date);
    
    dateVals[0] = zeroCalendar.get(1);
    dateVals[1] = zeroCalendar.get(2);
    dateVals[2] = zeroCalendar.get(5);
    dateVals[3] = zeroCalendar.get(11);
    dateVals[4] = zeroCalendar.get(12);
    dateVals[5] = zeroCalendar.get(13);
    
    return dateVals;
  }
  
  public static String getTodayAsString()
  {
    java.util.Date today = new java.util.Date();
    DateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", new Locale("en", "gb"));
    
    zone = TimeZone.getTimeZone("GMT");
    sdf.setTimeZone(zone);
    
    return sdf.format(today);
  }
  
  /**
   * Formats only the day part as short month, day and year in GMT.
   */
  public static String getDayAsString(java.sql.Date date)
  {
    DateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", new Locale("en", "gb"));
    
    zone = TimeZone.getTimeZone("GMT");
    sdf.setTimeZone(zone);
    
    return sdf.format(date);
  }
  
  /**
   * Keeps only the day of month and 24-hour time, e.g. "05 14:30:00", dropping month and year.
   */
  public static String toInvoiceString(Date aDate)
  {
    if (aDate == null) {
      return "";
    }
    DateFormat sdf = new SimpleDateFormat("dd HH:mm:ss", new Locale("en", "gb"));
    zone = TimeZone.getTimeZone("GMT");
    sdf.setTimeZone(zone);
    return sdf.format(aDate);
  }
  
  /**
   * Parses e.g. "Jan 05 2004 03:15:20:000PM". The hh pattern reads 12 as hour 0, so 12 hours are
   * added for a trailing PM. Parsing stops before the suffix.
   */
  public static Timestamp parseInsertString(String strTime)
    throws ParseException
  {
    // Null or empty text gives null instead of an exception.
    if ((strTime == null) || (strTime.length() == 0)) {
      return null;
    }
    SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy hh:mm:ss:SSS", new Locale("en", "gb"));
    formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    
    // Returns null instead of throwing on bad input, so a null result is reported as a
    // ParseException.
    Date date = formatter.parse(strTime, new ParsePosition(0));
    if (date == null) {
      throw new ParseException("Unparseable date: " + strTime, 0);
    }
    
    Timestamp timeStamp = null;
    // Any text that parsed has far more than two characters, so the suffix check cannot run past
    // the start; e.g. 03:15:20 with "PM" becomes 15:15:20, while "AM" or lower-case "pm" leaves
    // the time as parsed.
    int length = strTime.length();
    // a trailing "PM" moves the parsed time on by twelve hours
    if (strTime.substring(length - 2).equals("PM")) {
      timeStamp = new Timestamp(date.getTime() + 43200000L);
    } else {
      timeStamp = new Timestamp(date.getTime());
    }
    return timeStamp;
  }
  
  /**
   * Converts "20040105" to "Jan 05, 2004"; unparseable input throws ParseException.
   */
  public static String parseDateString(String longDate)
    throws ParseException
  {
    // Null or empty input returns null; only a failed parse throws.
    if ((longDate == null) || (longDate.length() == 0)) {
      return null;
    }
    SimpleDateFormat parser = new SimpleDateFormat("yyyyMMdd", new Locale("en", "gb"));
    parser.setTimeZone(TimeZone.getTimeZone("GMT"));
    
    Date date = parser.parse(longDate, new ParsePosition(0));
    if (date == null) {
      throw new ParseException("Unparseable date: " + longDate, 0);
    }
    
    DateFormat formatter = new SimpleDateFormat("MMM dd, yyyy", new Locale("en", "gb"));
    
    zone = TimeZone.getTimeZone("GMT");
    formatter.setTimeZone(zone);
    
    return formatter.format(date);
  }
}
