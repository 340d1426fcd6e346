/*
 * Represents a span of time as a count of days, weeks, months or years, and moves java.sql.Date
 * and GregorianCalendar values by that span. The constructor goes through the protected setters,
 * so every instance holds one of the four units and a non-negative count. addTo adds day and week
 * spans as fixed millisecond amounts and month and year spans through Calendar.add, while
 * subtractFrom uses Calendar.add for all four units. multiplyBy returns a new instance, and the
 * static toDay helpers cut millisecond times down to a whole-day boundary.
 */
package com.torbetix.util;

import com.torbetix.core.ArgumentException;

import java.sql.Date;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class TimePeriod
{
  /**
   * These are fixed conversion factors, with a day taken as exactly 86400000 ms whatever the
   * calendar does on that day.
   */
  public static final long MILLISECONDS_IN_SECOND = 1000L;
  public static final long MILLISECONDS_IN_MINUTE = 60000L;
  public static final long MILLISECONDS_IN_HOUR = 3600000L;
  public static final long MILLISECONDS_IN_DAY = 86400000L;
  public static final long MILLISECONDS_IN_WEEK = 604800000L;
  public static final int MONTHS_IN_YEAR = 12;
  public static final int HOURS_IN_DAY = 24;
  public static final int MINUTES_IN_HOUR = 60;
  public static final int SECONDS_IN_MINUTE = 60;
  public static final int MAX_DAYS_IN_MONTH = 31;
  /**
   * These are the codes stored in unit; setUnit accepts only 1 to 4, and UNIT_NotSpecified is just
   * the field's value before the constructor assigns a real unit.
   */
  public static final short UNIT_NotSpecified = 0;
  public static final short UNIT_Day = 1;
  public static final short UNIT_Week = 2;
  public static final short UNIT_Month = 3;
  public static final short UNIT_Year = 4;
  
  private short unit = UNIT_NotSpecified;
  /**
   * This is the count of units, kept at zero or above by setUnitMultiplier.
   */
  private int unitMultiplier;
  
  public TimePeriod(short u, int m)
    throws ArgumentException
  {
    setUnit(u);
    setUnitMultiplier(m);
  }
  
  /**
   * Any code outside Day to Year, including UNIT_NotSpecified, falls out of the switch to the
   * exception and leaves unit unchanged.
   */
  protected void setUnit(short sh)
    throws ArgumentException
  {
    switch (sh)
    {
      case UNIT_Day: 
      case UNIT_Week: 
      case UNIT_Month: 
      case UNIT_Year: 
        unit = sh;
        return;
      }
    throw new ArgumentException("Invalid unit");
  }
  
  public short getUnit()
  {
    return unit;
  }
  
  /**
   * Zero is allowed, which gives a period that moves a date by nothing.
   */
  protected void setUnitMultiplier(int m)
    throws ArgumentException
  {
    if (m < 0) {
      throw new ArgumentException("Invalid unit multiplier");
    }
    unitMultiplier = m;
  }
  
  public int getUnitMultiplier()
  {
    return unitMultiplier;
  }
  
  /**
   * Builds text such as "3 Weeks" or "1 Day"; the plural s is added only above one, so a zero
   * count reads "0 Day".
   */
  public String toString()
  {
    String str = "";
    str = str + unitMultiplier + " ";
    switch (unit)
    {
      case UNIT_Day: 
        str = str + "Day";
        break;
      case UNIT_Week: 
        str = str + "Week";
        break;
      case UNIT_Month: 
        str = str + "Month";
        break;
      case UNIT_Year: 
        str = str + "Year";
    }
    if (unitMultiplier > 1) {
      str = str + "s";
    }
    return str;
  }
  
  public String getUnitToString()
  {
    String str = null;
    
    // Delegates to the static mapping, which returns an empty string for an unknown code.
    return unitToString(unit);
  }
  
  public static String unitToString(short u)
  {
    String str = null;
    switch (u)
    {
      case UNIT_Day: 
        str = "Day";
        break;
      case UNIT_Week: 
        str = "Week";
        break;
      case UNIT_Month: 
        str = "Month";
        break;
      case UNIT_Year: 
        str = "Year";
        break;
      default: 
        str = "";
        
        break;
    }
    return str;
  }
  
  /**
   * Day and week spans add the count times a long millisecond constant, so the product is computed
   * in long; for example 2 weeks adds 2 * 604800000 = 1209600000 ms.
   */
  public java.sql.Date addTo(java.sql.Date date1)
    throws ArgumentException
  {
    GregorianCalendar cal = new GregorianCalendar();
    cal.setTime(date1);
    
    long date2 = 0L;
    switch (unit)
    {
      case UNIT_Day: 
        date2 = cal.getTime().getTime() + unitMultiplier * MILLISECONDS_IN_DAY;
        
        break;
      case UNIT_Week: 
        date2 = cal.getTime().getTime() + unitMultiplier * MILLISECONDS_IN_WEEK;
        
        break;
      case UNIT_Month: 
        // Field 2 is Calendar.MONTH; Calendar.add clamps the day, so 31 January plus one month
        // gives the last day of February.
        cal.add(2, unitMultiplier);
        date2 = cal.getTime().getTime();
        break;
      case UNIT_Year: 
        // Field 1 is Calendar.YEAR, so 29 February plus one year lands on 28 February.
        cal.add(1, unitMultiplier);
        date2 = cal.getTime().getTime();
        break;
      default: 
        throw new ArgumentException("Unknown time unit");
      }
    
    return new java.sql.Date(date2);
  }
  
  /**
   * Wraps the date in a new default-zone calendar and reuses the calendar overload, so the date
   * passed in is not altered.
   */
  public java.sql.Date subtractFrom(java.sql.Date date1)
    throws ArgumentException
  {
    GregorianCalendar cal = new GregorianCalendar();
    cal.setTime(date1);
    Calendar calthen = subtractFrom(cal);
    return new java.sql.Date(calthen.getTime().getTime());
  }
  
  /**
   * Moves the passed calendar itself back, so the caller's object changes, then returns a fresh
   * GregorianCalendar at the same instant; here days (field 5, DATE) and weeks (field 3,
   * WEEK_OF_YEAR) go back as calendar fields, not as fixed milliseconds.
   */
  public GregorianCalendar subtractFrom(GregorianCalendar cal)
    throws ArgumentException
  {
    long date2 = 0L;
    switch (unit)
    {
      case UNIT_Day: 
        cal.add(5, -unitMultiplier);
        date2 = cal.getTime().getTime();
        break;
      case UNIT_Week: 
        cal.add(3, -unitMultiplier);
        date2 = cal.getTime().getTime();
        break;
      case UNIT_Month: 
        cal.add(2, -unitMultiplier);
        date2 = cal.getTime().getTime();
        break;
      case UNIT_Year: 
        cal.add(1, -unitMultiplier);
        date2 = cal.getTime().getTime();
        break;
      default: 
        throw new ArgumentException("Unknown time unit");
      }
    
    GregorianCalendar cal2 = new GregorianCalendar();
    cal2.setTime(new java.sql.Date(date2));
    return cal2;
  }
  
  /**
   * Zero or negative factors are rejected here; the constructor rejects a product that wraps below
   * zero.
   */
  public TimePeriod multiplyBy(int m)
    throws ArgumentException
  {
    if (m <= 0) {
      throw new ArgumentException("Invalid multiplier");
    }
    return new TimePeriod(unit, unitMultiplier * m);
  }
  
  /**
   * Subtracts the leftover part of a day, e.g. 90000000 - 3600000 = 86400000; Java's remainder
   * takes the sign of ms, so negative times move toward zero.
   */
  public static long toDay(long ms)
  {
    return ms - ms % 86400000L;
  }
  
  public static java.sql.Date toDay(java.sql.Date aDate)
  {
    return new java.sql.Date(toDay(aDate.getTime()));
  }
}
