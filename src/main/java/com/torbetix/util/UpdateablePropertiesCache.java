/*
 * Cache subclass that creates UpdateableProperties objects for keys, choosing the constructor by
 * the key's type. A String is taken as a filename, a ResourceInfo as a resource, and a
 * PropertiesLoader is wrapped as is; any other key throws ClassCastException. String and
 * ResourceInfo entries receive the timeout only after setTimeout has been called, and entries
 * created before that use the constructors without a timeout. The static testCache and main
 * methods drive the cache from the console.
 */
package com.torbetix.util;

import com.torbetix.io.UtilInputStream;

import java.io.IOException;

public class UpdateablePropertiesCache
  extends Cache
{
  public static String RCS_REVISION = "$Revision: 1.1 $";
  
  /**
   * Used only while timeoutSet is true, so a timeout of zero is distinct from no timeout set.
   */
  private long timeout;
  
  private boolean timeoutSet = false;
  
  public UpdateablePropertiesCache() {}
  
  public UpdateablePropertiesCache(long lifetime)
  {
    super(lifetime);
  }
  
  public UpdateablePropertiesCache(long positiveLifetime, long negativeLifetime)
  {
    // The negative lifetime passed here is separate from the timeout field used for new entries;
    // only setTimeout sets that one.
    super(positiveLifetime, negativeLifetime);
  }
  
  public UpdateablePropertiesCache(long positiveLifetime, long negativeLifetime, int initialCapacity, float loadFactor)
  {
    super(positiveLifetime, negativeLifetime, initialCapacity, loadFactor);
  }
  
  protected void finalize()
    throws Throwable
  {
    super.finalize();
  }
  
  public String toString()
  {
    return "UpdateablePropertiesCache@" + Integer.toHexString(hashCode());
  }
  
  public void setTimeout(long newTimeoutVal)
  {
    this.timeout = newTimeoutVal;
    this.timeoutSet = true;
  }
  
  /**
   * The timeout is not applied to a PropertiesLoader key, which is passed through unchanged.
   */
  protected Object handleGet(Object key)
  {
    Object toRet = null;
    if ((key instanceof String)) {
      if (this.timeoutSet) {
        toRet = new UpdateableProperties((String)key, this.timeout);
      } else {
        toRet = new UpdateableProperties((String)key);
      }
    } else if ((key instanceof ResourceInfo)) {
      if (this.timeoutSet) {
        toRet = new UpdateableProperties((ResourceInfo)key, this.timeout);
      } else {
        toRet = new UpdateableProperties((ResourceInfo)key);
      }
    } else if ((key instanceof PropertiesLoader)) {
      toRet = new UpdateableProperties((PropertiesLoader)key);
    } else {
      throw new ClassCastException("Cannot create UpdateableProperties with " + key);
    }
    return toRet;
  }
  
  /**
   * Each round reads a name and a key kind, fetches the entry through get and prints it; printing
   * calls toString, which makes the entry load.
   */
  static void testCache(UtilInputStream stdin, Cache testCache)
    throws IOException
  {
    String prompt = "";
    String tmp = "";
    String keyType = "";
    
    UpdateableProperties updProps = null;
    
    prompt = "Name of file [CR to finish]: ";
    System.out.print(prompt);while ((tmp = stdin.readLine()).length() > 0)
    {
      prompt = "Type for key [p=PropertiesLoader, r=ResourceInfo, else String]: ";
      System.out.print(prompt);
      keyType = stdin.readLine();
      if (keyType.startsWith("p"))
      {
        System.out.println("  ... using PropertiesLoader");
        // A new PropertiesLoader or FileResource is built each round, so reuse of an earlier entry
        // depends on how those classes compare as keys.
        updProps = (UpdateableProperties)testCache.get(new PropertiesLoader(tmp));
      }
      else if (keyType.startsWith("r"))
      {
        System.out.println("  ... using ResourceInfo");
        updProps = (UpdateableProperties)testCache.get(new FileResource(tmp));
      }
      else
      {
        System.out.println("  ... using String");
        updProps = (UpdateableProperties)testCache.get(tmp);
      }
      System.out.println("File " + tmp + "=" + updProps.toString());
      prompt = "Name of file [CR to finish]: ";
      System.out.print(prompt);
    }
  }
  
  public static void main(String[] args)
  {
    UtilInputStream stdin = new UtilInputStream(System.in);
    try
    {
      if (args.length != 0)
      {
        System.out.println("Usage: java [-Ddebug.level=4] com.torbetix.util.UpdateablePropertiesCache");
        System.exit(1);
      }
      System.out.println("============================================\n============================================\n============================================\nUpdateablePropertiesCache Test\n============================================\n");
      
      String prompt = "lifetime (ms) [CR to use default]: ";
      System.out.print(prompt);
      String tmp = stdin.readLine();
      // -1 marks a blank answer; any negative number typed also picks the default constructor.
      int lifetime = -1;
      if (tmp.length() > 0) {
        lifetime = Integer.parseInt(tmp);
      }
      Cache testCache = null;
      System.out.println();
      if (lifetime >= 0)
      {
        System.out.println("Creating new Cache: \n  positive lifetime: " + lifetime);
        
        testCache = new UpdateablePropertiesCache(lifetime);
      }
      else
      {
        System.out.println("Creating new Cache: default\n");
        testCache = new UpdateablePropertiesCache();
      }
      System.out.println();
      testCache(stdin, testCache);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
