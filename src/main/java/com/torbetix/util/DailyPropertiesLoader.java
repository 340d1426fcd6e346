package com.torbetix.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

/** A properties loader which loads file with names with date suffixes.
 * These files are named with a common prefix, followed by a period, followed by
 * a date in the format yyyy-mm-dd.
 * This allows for easy maintenance of configuration data that changes daily.
 * This properties loader always tries to load the "latest" configuration
 * that would be in operation. Which for today is an exchange rate for today,
 * a configuration that is valid today, or an exchange rate that is earlier than 
 * today.
 *
 *
 */

public class DailyPropertiesLoader extends PropertiesLoader
{
  public static String RCS_REVISION = "$Revision: 1.12 $";

  /** Instruct this class on the time zone to use. */
  private static final String TIME_ZONE = "GMT";
  /** Set up the date format to be used by this properties loader. */
  private static final String PATTERN = "yyyy-MM-dd";
  // The number of milliseconds in a day.
  private static final long DAY = 24 * 60 * 60000L;
  private static TimeZone zone = TimeZone.getTimeZone(TIME_ZONE);
  /**
   * SimpleDateFormat is not thread-safe, and this static instance is shared by all loaders.
   */
  private static SimpleDateFormat format = new SimpleDateFormat(PATTERN,
    new Locale("en", "gb"));

  // Static initialisation..
  static
  {
    format.setTimeZone(zone);
  }

  // Formats a date while holding the shared formatter.
  private static String formatDate(Date when)
  {
    synchronized (format)
    {
      return format.format(when);
    }
  }

  // Parses a date while holding the shared formatter.
  private static Date parseDate(String text) throws ParseException
  {
    synchronized (format)
    {
      return format.parse(text);
    }
  }

  /** The details of the resource to search for files to find. */
  private ResourceInfo matchingResource;
  /** An explicitly set date for the currently loaded file to have. */
  private String fixedDate;
  /** The date of the currently loaded file to have. */
  private String loadedDate;
  /** The file to use as a base for loading files from. */
  private File base;


  /** Construct a new DailyPropertiesLoader with a path.
   * @param path The resource path to use.
   * @param checkPeriod The time in mili-seconds between stat of properties file.
   */
  public DailyPropertiesLoader(String path, long checkPeriod)
  {
    super(checkPeriod);
    setPropertiesPath(path);
  }

  /** Construct a DailyPropertiesLoader with a resource.
   * @param base The base of the resource to load.
   * @param path The resource path to use.
   * @param checkPeriod The time in mili-seconds between stat of properties file.
   */
  public DailyPropertiesLoader(File base, String path, long checkPeriod)
  {
    super(checkPeriod);
    setPropertiesResource(new FileResource(base, path));
    setBaseFile(base);
  }

  /** Construct a DailyPropertiesLoader with a path.
   * @param path The resource path to use.
   */
  public DailyPropertiesLoader(String path)
  {
    setPropertiesPath(path);
  }

  /** Construct a DailyPropertiesLoader with a resource.
   * @param base The base of the resource to load.
   * @param path The resource path to use.
   */
  public DailyPropertiesLoader(File base, String path)
  {
    setPropertiesResource(new FileResource(base, path));
    setBaseFile(base);
  }

  /** Construct a DailyPropertiesLoader with a path,
   * with a particular file date to use.
   * @param path The resource path to use.
   * @param date The date to use for the file.
   */
  public DailyPropertiesLoader(String path, Date date)
  {
    setPropertiesPath(path);
    fixDate(date);
  }

  /** Construct a DailyPropertiesLoader with a resource,
   * with a particular file date to use.
   * @param base The base of the resource to load.
   * @param path The resource path to use.
   * @param date The date to use for the file.
   */
  public DailyPropertiesLoader(File base, String path, Date date)
  {
    fixDate(date);
    setPropertiesResource(new FileResource(base, path));
    setBaseFile(base);
  }

  /** Construct a new empty properties loader. */
  public DailyPropertiesLoader()
  {
  }

  // Stores the resource as the pattern for matching dated files.
  public void setPropertiesResource(ResourceInfo resource)
  {
    matchingResource = resource;
    setBaseFile(resource.getBase());
    // Clears the current resource so the next check looks for a dated file again.
    this.resource = null;
  }

  /** Explictly set the date of the file to load into this class.
   * @param when The date when the file would be valid.
   */
  public void fixDate(Date when)
  {
    fixedDate = when != null ? formatDate(when) : null;
    resource = null;
  }

  /** Set the base file to use for finding parent files.
   * @param base The parent file path (directory) to use.
   */
  public void setBaseFile(File base)
  {
    this.base = base;
  }


  // Get the best file to use based on the file extension, or fixed date.
  private boolean getBestResource()
  {
    ResourceInfo result = resource;
    boolean changed = false;
    long timeNow = System.currentTimeMillis();
    String todaysDate = formatDate(new Date(timeNow));

    // A search is made only when the chosen file has gone, nothing is loaded yet, or the loaded
    // date is before today in GMT.
    if ((result != null && !result.exists())
      || loadedDate == null || loadedDate.compareTo(todaysDate) < 0)
    {
      if (matchingResource != null)
      {
        // Get the matching rsources sorted into order.
        int leafLen = matchingResource.getLeaf().length();
        ResourceInfo.List matches =
          matchingResource.findMatchingResources(base);
        // Sort by leaf name, reversed; the loop expects the newest date to come first.
        matches.setSortMode((short) (matches.SORT_Leaf | matches.SORT_Reversed));
        matches.sort();
        // Take the first matching file dated today or earlier, so files dated
        // in the future are ignored.
        List.Iterator i = matches.getIterator();
          while ((result = matches.next(i)) != null)
          {
            try
            {
              // It is parsable as a valid date and of correct length.
              String maybeDate = result.getLeaf().substring(leafLen + 1);
              Date fileDate = parseDate(maybeDate);

              // The length check rejects lenient parses such as "2004-3-1"; the file already
              // loaded is kept, so that only a different file counts as new.
              if (maybeDate.length() == PATTERN.length()
                && fileDate.getTime() <= timeNow)
              {
                if (maybeDate.equals(loadedDate) && resource != null)
                  result = resource;
                loadedDate = formatDate(fileDate);
                break; // A valid "now or previous" resource was found!
              }
            }
            catch (ParseException e)
            { }
          }
      }
    }
    // If no match is found, result ends up null and the resource is cleared.
    if (result != resource)
    {
      resource = result;
      changed = true;
    }
    return changed;
  }


  /** Method to determine if the resource needs reloaded.
   * @return A boolean indicating if the resource needs reloaded.
   */
  protected boolean doReloadCheck()
  {
    boolean result = false;

    // Determine if we need to reload the resource.
    if (resource == null)
    {  // Need to reload the resource if it exists.
      result = true;
      if (fixedDate == null)
      {
        // Find the most accurate resource.
        loadedDate = null;
        result = getBestResource();
      }
      else if (this.base != null)
      {
        // Set the file before reloading the properties.
        String tmpPath = matchingResource.getLeaf();
        // With a fixed date, the exact file "leaf.yyyy-MM-dd" is the only one tried; if it is
        // missing, nothing is loaded.
        resource = matchingResource.getNewInstance(tmpPath + "." + fixedDate);
        if (resource.checkAndUse(base))
          loadedDate = fixedDate;
        else
        {
          result = false;
          resource = null;
        }
      }
    }
    else
    {
      // Get to reload the properties.
      if (fixedDate == null)
        // find out when we need a properties file.
        result = getBestResource();
    }
    // NOTE, that if the resource cannot be found then it is the programmers
    // responsibility to handle this scenerio.
    if (!result && resource != null)
      result = super.doReloadCheck();

    return result;
  }


  /** Loads the properties into the given properties resource.
   * @param props A properties object to extend (or null).
   * @return The properties object loaded with the current resource information.
   * @exception IOException If the properties cannot be loaded.
   * @exception FileNotFoundException If the file cannot be found.
   */
  public Properties load(Properties props)
    throws FileNotFoundException, IOException
  {
    Properties result;

    // Check if we need to reload the properties.
    if (loadedDate == null)
      doReloadCheck();
    // If we have identified a new properties resource then load the resource.
    if (loadedDate != null)
      result = super.load(props);
    else
      result = props;
    return result;
  }


  /** Return the "current" date used - if no fixed date has been defined, then
   * a current best-match is identified as a string based in the format
   * YYYY-MM-DD
   * @return The date of the currently loaded values, or null if no date is available.
   */
  public String getCurrentFileDateStr()
  {
    return loadedDate;
  }


  /** Provide the date based on current date of the loaded properties, or null if
   * no date was able to be interpreted.
   * @return the date for the loaded properties file, or if none loaded null.
   */
  public Date getCurrentFileDate()
  {
    Date fileDate = null;
    String dateStr = loadedDate;

    try
    {
      // With nothing loaded, loadedDate is null and no date is returned.
      if (dateStr != null)
        fileDate = parseDate(dateStr);
    } catch (ParseException e) { }

    return fileDate;
  }


  /** Set the date that the properties file is for.
   * @param when The new date to use.
   */
  public void setCurrentFileDate(Date when)
  {
    fixDate(when);
  }
}
