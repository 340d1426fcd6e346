/*
 * Extends Properties so that reads first have a PropertiesLoader reload into this same table,
 * letting the backing file or resource change while the program runs. Most read methods and put
 * call loadProperties, which records an IOException in loaderException rather than throwing. It
 * also empties the table when a resource read before has gone and nothing changed locally. The
 * updated and fromResource flags carry that choice between calls: put and remove mark local
 * changes, and a load that finds the resource or a successful doCommit resets them.
 */
package com.torbetix.util;

import com.torbetix.io.UtilInputStream;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

public class UpdateableProperties
  extends Properties
  implements Configuration, StringLookup
{
  public static String RCS_REVISION = "$Revision: 1.20 $";
  
  /**
   * Null means no backing source: loads return at once and doCommit only records an error.
   */
  private PropertiesLoader loader = null;
  /**
   * Holds the error of the latest load or save and is reset to null at the start of every load, so
   * it must be checked right after the call of interest.
   */
  private PropertiesIOException loaderException = null;
  
  /**
   * Set once the resource has been found on load or written by doCommit; only after that can a
   * missing resource empty the table.
   */
  private boolean fromResource = false;
  
  /**
   * True while put or remove changes are neither committed nor overwritten by a load that found
   * the resource; it keeps local data when the resource is missing.
   */
  private boolean updated = false;
  
  public UpdateableProperties(String filename)
  {
    this.loader = new PropertiesLoader(filename);
  }
  
  public UpdateableProperties(String filename, long timeout)
  {
    this.loader = new PropertiesLoader(filename, timeout);
  }
  
  public UpdateableProperties(ResourceInfo info, long timeout)
  {
    this.loader = new PropertiesLoader(info, timeout);
  }
  
  public UpdateableProperties(ResourceInfo info)
  {
    this.loader = new PropertiesLoader(info);
  }
  
  /**
   * With no loader every load returns at once, so the table holds only what is put into it.
   */
  public UpdateableProperties()
  {
    this.loader = null;
  }
  
  public UpdateableProperties(PropertiesLoader loader)
  {
    setPropertiesLoader(loader);
  }
  
  public void setPropertiesLoader(PropertiesLoader loader)
  {
    this.loader = loader;
  }
  
  public PropertiesLoader getPropertiesLoader()
  {
    return this.loader;
  }
  
  /**
   * Every lookup calls loadProperties first, so the loader can refresh the table before the value
   * is read.
   */
  public synchronized Object get(Object key)
  {
    loadProperties();
    
    return super.get(key);
  }
  
  /**
   * Loads first so the value lands on current contents, then flags a local change so a missing
   * resource will not wipe it.
   */
  public synchronized Object put(Object key, Object value)
  {
    loadProperties();
    this.updated = true;
    
    return super.put(key, value);
  }
  
  /**
   * Unlike put, nothing is loaded first, but the change flag is still set.
   */
  public synchronized Object remove(Object key)
  {
    this.updated = true;
    
    return super.remove(key);
  }
  
  public synchronized Enumeration keys()
  {
    loadProperties();
    
    return super.keys();
  }
  
  public synchronized Enumeration elements()
  {
    loadProperties();
    
    return super.elements();
  }
  
  public synchronized boolean contains(Object value)
  {
    loadProperties();
    
    return super.contains(value);
  }
  
  public synchronized boolean containsKey(Object key)
  {
    loadProperties();
    
    return super.containsKey(key);
  }
  
  /**
   * This method is not synchronized, though the load it calls is.
   */
  public boolean isEmpty()
  {
    loadProperties();
    
    return super.isEmpty();
  }
  
  public int size()
  {
    loadProperties();
    
    return super.size();
  }
  
  /**
   * Copying is refused: any clone call throws IllegalStateException.
   */
  public synchronized Object clone()
  {
    throw new IllegalStateException("Not implemented");
  }
  
  /**
   * Reads through the overridden get, so it triggers a load; unlike Properties.getProperty it
   * never falls back to a defaults table, and a missing key gives null.
   */
  public String getProperty(String key)
  {
    String str = null;String value = null;
    
    value = (String)get(key);
    if ((value instanceof String)) {
      str = value;
    }
    return str;
  }
  
  public Enumeration propertyNames()
  {
    loadProperties();
    
    return super.propertyNames();
  }
  
  /**
   * Both lookup interfaces resolve keys exactly as getProperty does.
   */
  public String lookup(String key)
  {
    return getProperty(key);
  }
  
  public String getConfigValue(String key)
  {
    return getProperty(key);
  }
  
  /**
   * Failures are recorded in loaderException rather than thrown; callers check loaderHadException.
   * Each load clears the error of the last one; with no loader there is nothing to load.
   */
  private synchronized void loadProperties()
  {
    this.loaderException = null;
    if (this.loader == null)
    {
      return;
    }
    try
    {
      // Existence is checked only after a reload that did not throw.
      this.loader.reload(this);
      if (resourceExists())
      {
        this.fromResource = true;
        this.updated = false;
      }
      else if ((this.fromResource) && (!this.updated))
      {
        // The resource was read before but is gone now, with no local edits, so the stale contents
        // are dropped through super.clear.
        super.clear();
      }
    }
    catch (IOException ioJe)
    {
      this.loaderException = new PropertiesIOException(ioJe, "Loading properties failed");
    }
  }
  
  /**
   * The forced reload and the load that follows report failure only through loaderHadException.
   */
  public synchronized void forceReload()
  {
    if (this.loader == null) {
      return;
    }
    this.loader.forceReload();
    
    loadProperties();
  }
  
  public boolean loaderHadException()
  {
    if (this.loaderException == null) {
      return false;
    }
    return true;
  }
  
  public PropertiesIOException getLoaderException()
  {
    return this.loaderException;
  }
  
  /**
   * Replaces the whole table with props: the loader is marked as loaded, the table is cleared and
   * each entry is put back. A loader error raised by the merge is swallowed here but stays
   * recorded for loaderHadException.
   */
  public synchronized void setProperties(Properties props)
  {
    try
    {
      if (this.loader != null) {
        this.loader.forceLoaded();
      }
      clear();
      doMerge(props);
    }
    catch (PropertiesIOException pioe) {}
  }
  
  public void doMerge(Properties props)
    throws PropertiesIOException
  {
    doMerge(props, (StringList)null);
  }
  
  /**
   * Adds or overwrites every entry of props, then removes deleteKeys. An error of the loads that
   * the puts made is thrown afterwards.
   */
  public synchronized void doMerge(Properties props, StringList deleteKeys)
    throws PropertiesIOException
  {
    // Each put runs a load that first resets the error, so only the last load's error survives to
    // the check below; remove does not load.
    if (props != null)
    {
      Enumeration en = props.keys();
      while (en.hasMoreElements())
      {
        String key = (String)en.nextElement();
        put(key, props.get(key));
      }
    }
    if (deleteKeys != null)
    {
      List.Iterator itr = new List.Iterator();
      
      String delKey = null;
      // The loop ends on the first null key.
      while ((delKey = deleteKeys.next(itr)) != null) {
        remove(delKey);
      }
    }
    if (loaderHadException()) {
      throw getLoaderException();
    }
  }
  
  public synchronized Properties doCommit()
    throws PropertiesIOException
  {
    String headerString = "Auto Updated Properties - Subject to AutoUpdate. EDIT WITH CAUTION!";
    // Without a loader, the error is recorded and the table returned; nothing is thrown.
    if (this.loader == null)
    {
      this.loaderException = new PropertiesIOException("No loader set");
      return this;
    }
    // The timestamp is stored before saving so that it is written out; the put also runs a load
    // whose error is thrown below even if the save succeeds.
    put("lastUpdated", Long.toString(System.currentTimeMillis()));
    try
    {
      this.loader.save(this, headerString.toString());
    }
    catch (IOException ioJe)
    {
      this.loaderException = new PropertiesIOException(ioJe, "Failed saving properties");
    }
    if (loaderHadException()) {
      throw getLoaderException();
    }
    // After a successful save the contents count as the resource's, so a later load may clear them
    // if the resource vanishes.
    this.fromResource = true;
    this.updated = false;
    
    return this;
  }
  
  public boolean resourceExists()
  {
    if ((this.loader != null) && (this.loader.resourceExists())) {
      return true;
    }
    return false;
  }
  
  public String toString()
  {
    loadProperties();
    
    return super.toString();
  }
  
  /**
   * Interactive check that prints each requested property, can force a reload and report its
   * error, and clears the table when the resource is absent.
   */
  static void testGetProps(UtilInputStream stdin, UpdateableProperties updProps)
    throws IOException
  {
    String prompt = "";
    String tmp = "";
    
    prompt = "Name of property to get [CR to finish]: ";
    System.out.print(prompt);while ((tmp = stdin.readLine()).length() > 0)
    {
      System.out.println("  value=" + updProps.getProperty(tmp));
      
      prompt = "***** Force reload? [n]: ";
      System.out.print(prompt);
      tmp = stdin.readLine();
      if ((tmp.startsWith("y")) || (tmp.startsWith("Y")))
      {
        updProps.forceReload();
        if (updProps.loaderHadException()) {
          System.out.println("Reloading properties failed, exception: " + 
            updProps.getLoaderException());
        } else {
          System.out.println("Reloaded properties - no exception thrown");
        }
        if (updProps.resourceExists()) {
          System.out.println("Properties resource exists");
        } else {
          System.out.println("Properties resource does not exist");
        }
        if (!updProps.resourceExists())
        {
          System.out.println("Clearing properties");
          updProps.clear();
        }
      }
      prompt = "Name of property to get [CR to finish]: ";
      System.out.print(prompt);
    }
  }
  
  public static void main(String[] args)
  {
    UtilInputStream stdin = new UtilInputStream(System.in);
    try
    {
      // Needs exactly a filename and a timeout; the int timeout widens to long for the
      // constructor.
      if (args.length != 2)
      {
        System.out.println("Usage: UpdateableProperties filename timeout\n - timeout in secs");
        System.exit(1);
      }
      System.out.println("============================================\n============================================\n============================================\nUpdateableProperties Test\n============================================\n");
      
      String filename = args[0];
      int timeout = Integer.parseInt(args[1]);
      
      UpdateableProperties updProps = new UpdateableProperties(filename, timeout);
      testGetProps(stdin, updProps);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
