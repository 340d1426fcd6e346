package com.torbetix.util;

import com.torbetix.io.UtilInputStream;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A HierarchicalProperties object which caches properties that it has fetched.
 * See HierarchicalProperties for more information about what these objects are.
 * Properties retrieved through the super class are put() into this object.
 *
 * Optionally, properties that are not found can be returned as empty strings
 * (see setNullAsString).
 *
 * Cloning is not implemented.
 * @version $Revision: 1.1 $
 */
public class CachingHierarchicalProperties extends HierarchicalProperties {

  /**
   * CVC revision information string.
   */
  public static String RCS_REVISION = "$Revision: 1.1 $";

  /**
   * whether missing values get returned as empty strings or not
   */
  private boolean nullAsString = false;

  /* *********** CONSTRUCTORS ******************* */

  /**
   * Default constructor.
   */
  public CachingHierarchicalProperties() {
    super();
  }

  /**
   * Constructs a new CachingHierarchicalProperties with
   * the given UpdateableProperties.
   */
  public CachingHierarchicalProperties(UpdateableProperties[] props) {
    super(props);
  }

  /**
   * Constructs a new CachingHierarchicalProperties with
   * the given file or files as the list of properties files.
   */
  public CachingHierarchicalProperties(File[] files) {
    super(files);
  }

  /**
   * Constructs a new CachingHierarchicalProperties with
   * cycle delay set to given delay and the given file or files as list of properties files.
   */
  public CachingHierarchicalProperties(File[] files, long cycleDelay) {
    super(files, cycleDelay);
  }

  /**
   * set whether missing values get returned as empty strings or not
   */
  public void setNullAsString(boolean nullAsString) {
    // Only affects lookups made after the change; empty strings already cached stay cached.
    this.nullAsString = nullAsString;
  }

  /**
   * Overridden to do nothing; values are cached as they are read by getProperty.
   */
  protected void addThis() {
  }

  /**
   * clone
   */
  public synchronized Object clone() {
      // Always throws, so clone never returns a copy.
      throw new IllegalStateException("Clone not yet implemented for HierarchicalProperties");
  }

  /**
   * Returns the cached value of a property. If it isn't cached, it is looked
   * up through the super class and, if found, cached.
   *
   * @param key property name to read
   * @param defer whether to check defer objects or not
   * @return cached value of the property. If cache contains no value return value from
   *         superclass, and put it in the cache.
   *         if value can't be found, return empty string or null depending on nullAsString
   * @see HierarchicalProperties#getProperty(String,boolean)
   */

  protected String getProperty(String key, boolean defer) {

    // use existing cache entry if possible; the cache holds deferred lookups only, so a lookup
    // with defer (ignore deferral) set goes past it
    String val = defer ? null : (String)get(key);
    // A cached "" for a missing key is non-null, so after one miss with nullAsString on, later
    // calls return "" from the cache even if the key appears in a file before it expires.
    if (val == null) {
      // not found in cache, look up in our super class
      if ((val = super.getProperty(key, defer)) == null) {
        // string is null, allow special meaning of null as empty string
        if (nullAsString) val = "";
      }
      // put new value in cache (only if non-null)
      if (val != null && !defer) put(key, val);
    }
    return val;
  }

  /* *************** HELPERS ************************ */

  /**
   * Returns a string with debug info, ie
   * the super class debug info followed by the cache content
   * @return property details
   */
  public String toDebugString() {
    StringBuffer buf = new StringBuffer();
    buf.append(super.toDebugString());
    buf.append("\nCache contains: {");
    // keys() lists only positive, non-null entries, so missing keys never appear here.
    Enumeration e = keys();
    String cleannull = "";
    String val;
    while (e.hasMoreElements()) {
      String key = (String)e.nextElement();
      // get may reload a key that expired between keys() and this call.
      val = (String)get(key);
      buf.append(cleannull);
      buf.append(key);
      buf.append("=");
      buf.append(val);
      cleannull = ", ";
    }
    buf.append("}");
    return buf.toString();
  }


  /* ****************** TEST FNS ******************* */

  /**
   * test harness for get props
   */
  static void testGetProps(UtilInputStream inp, CachingHierarchicalProperties props) throws IOException {

      String prop = "";
      System.out.print("Name of property to get [CR to finish]: ");
      while ((prop = inp.readLine()).length() > 0) {
          System.out.println("  value=" + props.getProperty(prop));
          System.out.print("  all values=");
          StringList strList = props.getProperties(prop);
          System.out.println(StringUtil.listToString(strList, ", "));
          System.out.println("  Locations:");
          HierarchicalProperties.PropertyInfo[] pInfos =
              props.getPropertiesInfo(prop);
          for (int i = 0; i < pInfos.length; i++) {
              System.out.println("  value=" + pInfos[i].getValue());
              System.out.println("    dir=" + pInfos[i].getDir() + ", " +
                                 "file=" + pInfos[i].getFilename());
          }
          System.out.print("Name of property to get [CR to finish]: ");
      }
  }


  // *************** MAIN *********************** //

  // testing
  public static void main(String[] args) {
    UtilInputStream inp = new UtilInputStream(System.in);
    String key;

    try {
      if (args.length < 2) {
        System.out.println("Usage: CachingHierarchicalProperties " +
                           "timeout " +
                           "[dir]...\n\n" +
                           "timeout: timeout to apply to UpdateableProperties" +
                           " (secs)\n" +
                           "[dir..]: directories to use for file path" +
                           "");
        System.exit(1);
      }

      System.out.println("============================================\n" +
                         "============================================\n" +
                         "============================================\n" +
                         "CachingHierarchicalProperties Test\n" +
                         "============================================\n");

      /* timeout */
      int timeout = Integer.parseInt(args[0]);
      System.out.println("Timeout: " + timeout);

      /* file path */
      String[] dirs = new String[args.length - 1];
      System.out.println("File path:");
      // args.length < 2 already exits above, so this branch never runs.
      if (args.length == 1) {
          System.out.println("   no directories specified - will use empty file path");
      }
      for (int i = 1; i < args.length; i++) {
          System.out.println("    " + args[i]);
          dirs[i-1] = args[i];
      }
      FilePath filePath = new FilePath(dirs);

      /* file names */
      String[] fileNames;
      System.out.println("Please provide one or more fileNames " +
                         "to search for");
      String fileName = "";
      Vector fileNamesVec = new Vector(4);
      System.out.print("file name: ");
      while ((fileName = inp.readLine()).length() > 0) {
          fileNamesVec.addElement(fileName);
          System.out.print("file name: ");
      }
      fileNames = new String[fileNamesVec.size()];
      fileNamesVec.copyInto(fileNames);

      /* setup complete */
      String ans = "yes";
      while (ans.startsWith("y") || ans.startsWith("Y")) {

          /* create new object */
          CachingHierarchicalProperties props =
          new CachingHierarchicalProperties(filePath.getAllFiles(fileNames));
          System.out.println(" - properties constructed");

          /* use of defer char */
          System.out.print("Do you want properties to defer? (if so, uses @ for defer char) [n]: ");
          ans = inp.readLine();
          if (ans.startsWith("y") || ans.startsWith("Y")) {
              System.out.println("Setting defer");
              props.setDefer('@');
          }

          /* treat null as string? */
          System.out.print("Do you want null treated as string? ");
          ans = inp.readLine();
          if (ans.startsWith("y") || ans.startsWith("Y")) {
              System.out.println("Setting nullAsString");
              props.setNullAsString(true);
          } else {
              System.out.println("Unsetting nullAsString");
              props.setNullAsString(false);
          }

          /* find properties */
          System.out.println("\n==========================================");
          testGetProps(inp, props);
          System.out.println("\n==========================================");

          /* print out properties */
          // get uses cache
          System.out.println( "Enumerate all property names and their values "+
                              "using get \n(will see non-null for cached " +
                              "values)");
          Enumeration enu = props.propertyNames();
          while (enu.hasMoreElements()) {
              key = (String)enu.nextElement();
              // get reads only the cache, so keys not yet fetched through getProperty show null or
              // reach the cache's real-store lookup.
              System.out.println("  "+ key + "=" + props.get(key));
          }
          System.out.println("\n==========================================");


          // toString()
          System.out.println( "Print properties using props.toString" +
                              " (all of them, no defering):");
          System.out.println(props.toString());
          System.out.println("\n==========================================");


          // list
          System.out.println( "Print properties using list " +
                              "(only cache):" );
          props.list(System.out);
          System.out.println("\n==========================================");


          // save
          System.out.println( "Print properties using save \n" +
                              "(only cache, in properties file format):" );
          props.save(System.out, "Test Properties Header");
          System.out.println("\n==========================================");


          // get merged props
          System.out.println( "Print the merged properties \n" +
                              "(all of them except cache, in properties " +
                              "file format):" );
          props.getMergedProperties().save(System.out,
                                           "Test Properties Header");
          System.out.println("\n==========================================");


          // debug string
          System.out.println("Debug string:");
          System.out.println(props.toDebugString());
          System.out.println("\n==========================================");


          // getProperty uses HP and cached
          System.out.println( "Get all property names and their values using "+
                              "getProperty" +
                              "(will see all values, with defering if set)");
          enu = props.propertyNames();
          while (enu.hasMoreElements()) {
              key = (String)enu.nextElement();
              System.out.println("  "+ key + "=" + props.getProperty(key));
          }
          System.out.println("\n==========================================");


          System.out.print("Continue with new parameters? [CR to finish]: ");
          ans = inp.readLine();
      }

    } catch (Error err) {
        System.out.println("Caught Error: ");
        System.out.println("  string is: " + err.toString());
        err.printStackTrace();
    } catch (Exception e) {
        System.out.println("Caught Exception: ");
        System.out.println("  string is: " + e.toString());
        e.printStackTrace();
    }
  }   // main
}
