package com.torbetix.select;

import com.torbetix.util.ClassPathResource;
import com.torbetix.util.FileUtil;
import com.torbetix.util.List;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Purpose: Class used to describe a particular merchant instance, including
 * such things as
 *<ul>
 * <li>system properties
 *   <ul>
 *   <li> Java version
 *   <li> Java class path
 *   <li> files in logs directory (possibly only those within a date range)
 *   </ul>
 * <li>class versions (read from each class's RCS_REVISION field)
 * <li>'config' files (configurable level of detail)
 *</ul>
 */
public class MerchInstInfo implements MerchInstInfoDefs, SelectDefs {

  private static final String NAME_SELECT_JAR = "select.jar";
  private static final String NAME_CRYPTIX_JAR = "cryptix.jar";
  private static final String NAME_SELECT_PROP = "select.properties";
  private static final String NAME_MERCH_RELEASE = "merchant-release.properties";

  public static final int  GET_NO_CLASSES       = 0;
  public static final int  GET_ALL_CLASSES      = 1;
  public static final int  GET_SELECT_CLASSES   = 2;
  public static final int  GET_CRYPTIX_CLASSES  = 3;
  public static final int  GET_SPEC_CLASSES     = 4;

  InfoHeader      header;

  FileInfo        selectProp;   //select.properties
  FileInfo        merchantRelease;  //merchant-release.properties

  DirListing      logsDir;

  FileInfo        logFile;

  ClassCollection selectJar;
  ClassCollection cryptixJar;
  ClassCollection specClasses;

  FileInfo        merchantInfo; //only for merchant number

  String theConfigDir; //the config directory
  String theLogsDir;   //the logs directory

  Date start; //start date for the logs directory listing
  Date end;   //end date for the logs directory listing
              // -- these are just shortcuts

  /**
   * Inner class holding which info to gather, along with the system info
   *   of a particular merchant's execution.
   * This class keeps track of such things as:
   *<ul>
   *<li>Java version
   *<li>Java class path
   *<li>OS name, version, arch
   *<li>date range for the logs directory listing
   *<li>which class collections and files to retrieve
   *</ul>
   */
  public class InfoHeader implements MerchInstInfoDefs {

    String  jdkVersion;
    String  classPath;
    boolean selectProp    = false;
    boolean merchRel      = false;
    Date    logsDirStart;
    Date    logsDirEnd;
    int     classes       = 0;
    String  logsFilePath;
    char    pathSeparator;
    char    separator;
    String  osStr;
    long    merchInfoInstId     =   -1;

    protected void process() {
      jdkVersion    = System.getProperty("java.version");
      classPath     = System.getProperty("java.class.path");

      pathSeparator = File.pathSeparatorChar;
      separator     = File.separatorChar;

      osStr = new StringBuffer(String.valueOf(System.getProperty("os.name")))
                          .append(' ')
                          .append(System.getProperty("os.version"))
                          .append(' ')
                          .append(System.getProperty("os.arch"))
                          .toString();
    }

    /**
     * Returns the Java version
     * @return the Java version
     */
    public String getJdkVersion() {
      return jdkVersion;
    }

    /**
     * Returns the Java class path
     * @return the Java class path
     */
    public String getClassPath() {
      return classPath;
    }

    /**
     * Returns true if 'select.properties' should be read
     * @return true if 'select.properties' should be read
     */
    public boolean getSelectProp() {
      return selectProp;
    }

    /**
     * Sets whether 'select.properties' should be read
     * @param selectProp the new value for 'select.properties'
     */
    public void setSelectProp( boolean selectProp ) {
      this.selectProp = selectProp;
    }

    /**
     * Returns true if 'merchant-release.properties' should be read
     * @return true if 'merchant-release.properties' should be read
     */
    public boolean getMerchRelease() {
      return merchRel;
    }

    /**
     * Sets whether 'merchant-release.properties' should be read
     * @param merchRel the new value for 'merchant-release.properties'
     */
    public void setMerchRelease( boolean merchRel ) {
      this.merchRel = merchRel;
    }


    /**
     * Returns the manner of searching the various JAR files (including possibly
     *   other checks) for class files
     * @return an int indicating which JARs to search (one of the GET_ values)
     */
    public int getClasses() {
      return classes;
    }

    /**
     * Sets the manner of searching the various JAR files (including possibly
     *   other checks) for class files
     * @param classes an int indicating which JARs to search (one of the GET_ values)
     */
    public void setClasses( int classes ) {
      this.classes = classes;
    }

    /**
     * Returns the Date on which the logs directory listing should start, or
     *   null if no start was specified
     * @return the start Date, or null
     */
    public Date getLogsDirStart() {
      return logsDirStart;
    }

    /**
     * Returns the Date on which the logs directory listing should end, or
     *   null if no end was specified
     * @return the end Date, or null
     */
    public Date getLogsDirEnd() {
      return logsDirEnd;
    }

    /**
     * Sets both the start and end Dates for the logs file listing
     * @param logsDirStart the new value for the starting Date
     * @param logsDirEnd the new value for the ending Date
     */
    public void setLogsDir( Date logsDirStart, Date logsDirEnd ) {
      this.logsDirStart = logsDirStart;
      this.logsDirEnd   = logsDirEnd;
    }

    /**
     * Returns the path for the log file to retrieve, or null if none
     * @return the applicable path, or null
     */
    public String getLogFilePath() {
      return logsFilePath;
    }

    public void setLogFilePath( String logsFilePath ) {
      this.logsFilePath = logsFilePath;
    }

    public char getPathSeparator() {
      return pathSeparator;
    }

    public char getSeparator() {
      return separator;
    }

    public String getOsStr() {
      return osStr;
    }

    public long getMerchInfo() {
      return merchInfoInstId;
    }

    public void setMerchInfo( long merchInfoInstId ) {
      this.merchInfoInstId = merchInfoInstId;
    }

    /**
     * Null values are left out of the table, so load gets null back for them; the primitive fields
     * are always stored.
     */
    public Hashtable save( String context ) {
      Hashtable result = new Hashtable();

      putObjInHash(result, "IH_jdkVersion", jdkVersion);
      putObjInHash(result, "IH_classPath", classPath);
      result.put("IH_selectProp", new Boolean(selectProp));
      result.put("IH_merchRel", new Boolean(merchRel));
      putObjInHash(result, "IH_logsDirStart", logsDirStart);
      putObjInHash(result, "IH_logsDirEnd", logsDirEnd);
      result.put("IH_classes", new Integer(classes));
      putObjInHash(result, "IH_logsFilePath", logsFilePath);
      putObjInHash(result, "IH_pathSeparator", String.valueOf(pathSeparator));
      putObjInHash(result, "IH_separator", String.valueOf(separator));
      putObjInHash(result, "IH_osStr", osStr);
      result.put("IH_merchInfoInstId", new Long(merchInfoInstId));

      return result;
    }

    /**
     * Expects a table produced by save: the boolean, int, long and separator keys must be present,
     * or unboxing and charAt throw.
     */
    public void load( String context, Hashtable from ) {
      jdkVersion      = (String)from.get("IH_jdkVersion");
      classPath       = (String)from.get("IH_classPath");
      selectProp      = ((Boolean)from.get("IH_selectProp")).booleanValue();
      merchRel        = ((Boolean)from.get("IH_merchRel")).booleanValue();
      logsDirStart    = (Date)from.get("IH_logsDirStart");
      logsDirEnd      = (Date)from.get("IH_logsDirEnd");
      classes         = ((Integer)from.get("IH_classes")).intValue();
      logsFilePath    = (String)from.get("IH_logsFilePath");
      pathSeparator   = (((String)from.get("IH_pathSeparator"))).charAt(0);
      separator       = (((String)from.get("IH_separator"))).charAt(0);
      osStr           = (String)from.get("IH_osStr");
      merchInfoInstId = ((Long)from.get("IH_merchInfoInstId")).longValue();
    }
  }

  /**
   * Represents a collection of ClassInfo objects, corresponding to a list or
   *   jar.
   */
  public class ClassCollection implements MerchInstInfoDefs {

    boolean jarOrList   = false;
    String  colStr;
    boolean found       = false;

    Vector classes;

    ClassCollection() {
    }

    /**
     * Constructor
     * @param colStr the name of the jar, or a ';'-separated list of class names
     * @param jarOrList true if this is a jar, false if it is a list
     */
    ClassCollection( String colStr, boolean jarOrList ) {
      this.colStr   = colStr;
      this.jarOrList= jarOrList;

      classes = new Vector();
    }

    /**
     * A jar collection is found only when the jar resolves and opens; a list collection is found
     * when it holds at least one name, without checking the names exist. Only a found collection
     * is sorted and has each class looked up.
     */
    public void process() {
      found = true;

      if ( jarOrList ) {
        classes = getClassesInZipOrJar( colStr );

        if ( classes == null ) {
          found = false;
        }
      } else {
        addClasses(colStr);

        found = (classes.size() > 0);
        //not checking for valid className
        //  finding error indicated below
      }

      if ( found ) {
        (new List(classes)).sort();

        Enumeration elements = classes.elements();
        while ( elements.hasMoreElements() ) {
          ((ClassInfo)elements.nextElement()).process();
        }
      }
    }

    Vector getClassesInZipOrJar( String colStr ) {
      ClassPathResource resource = new ClassPathResource( colStr );

      //try to obtain class path resource
      if ( resource.getName() == null ) { return null; }

      //try to instantiate File for resource
      File jar = new File( resource.getName() );

      //check that File exists
      if ( !jar.exists() ) { return null; }

      Vector result = new Vector();

      try {
        ZipFile file = new ZipFile( jar );
        String className;
        Enumeration list = file.entries();

        // Every entry not ending in "properties" becomes a ClassInfo named after its path with '/'
        // turned into '.' and the text after the last '.' removed, e.g. "com/x/A.class" becomes
        // "com.x.A". A directory entry such as "com/x/" becomes "com.x".
        while ( list.hasMoreElements() ) {
          className = ((ZipEntry)list.nextElement()).getName().replace('/','.');
          if ( !className.endsWith("properties") ) {
            // An entry name with no '.' at all makes lastIndexOf return -1 and substring throw.
            className = className.substring( 0, className.lastIndexOf('.'));
            result.addElement(new ClassInfo(className));
          }
        }


      } catch ( ZipException e ) {
        result = null;
      } catch ( IOException e ) {
        result = null;
      }

      return result;
    }

    /**
     * Turns a ';'-separated list of class names (no path, please) into
     *   ClassInfo objects added to the collection
     * @param list a ';'-separated list of class names
     */
    public void addClasses( String list ) {
      try {
        StringTokenizer tok = new StringTokenizer(list, ";");

        while ( tok.hasMoreTokens() ) {
          addClass(tok.nextToken());
        }

      } catch ( NoSuchElementException e ) {
        //throw this to indicate an error in the code
        throw new NullPointerException("Error while tokenizing");
      }
    }

    /**
     * Adds class to <code>Vector</code> of <code>ClassInfo</code> objects
     * @param className a <code>String</code> representing a class name
     */
    public void addClass( String className ) {
      ClassInfo info = new ClassInfo();

      info.setClassName(className);

      classes.addElement(info);
    }

    public Vector getClasses() {
      return classes;
    }

    public String getColStr() {
      return colStr;
    }

    public Hashtable save( String context ) {
      Hashtable result = new Hashtable();

      result.put("CC_jarOrList", new Boolean(jarOrList));
      putObjInHash(result, "CC_colStr", colStr);
      result.put("CC_found", new Boolean(found));
      putObjInHash(result, "CC_classes", saveList(classes, context));

      return result;
    }

    public void load( String context, Hashtable from ) {
      jarOrList = ((Boolean)from.get("CC_jarOrList")).booleanValue();
      colStr    = (String)from.get("CC_colStr");
      found     = ((Boolean)from.get("CC_found")).booleanValue();
      classes   = loadList((Vector)from.get("CC_classes"), context,
                                    new ClassInfo());
    }
  }


  /**
   *  Inner class used to handle gathering info for any arbitrary class.
   */
  public class ClassInfo implements MerchInstInfoDefs, NIload {
    String  className;
    boolean classFound = false;
    String  classVersion;

    public ClassInfo() {
    }

    public ClassInfo( String className ) {
      this.className = className;
    }

    /**
     * classFound records whether the class loads; classVersion is the static RCS_REVISION field
     * when present and readable as a String, otherwise null.
     */
    protected void process() {
      Class checkExist;

      try {

        // Class.forName also initialises the class, so any static initialiser runs here.
        checkExist = Class.forName(className);
        classFound = true;

        try {
          classVersion =
                (String)(checkExist.getField("RCS_REVISION").get(null));
        } catch ( Exception e2 ) {
          classVersion = null;
        }

      } catch ( ClassNotFoundException e ) {
        classFound = false;
      } catch ( IllegalArgumentException e ) {
        classFound = false;
      }
    }

    public String getClassName() {
      return className;
    }

    public void setClassName( String className ) {
      this.className = className;
    }

    public boolean getClassFound() {
      return classFound;
    }

    public String getClassVersion() {
      return classVersion;
    }

    public String toString () {
      return className;
    }

    public Hashtable save( String context ) {
      Hashtable result = new Hashtable();

      putObjInHash(result, "CI_className", className);
      result.put("CI_classFound", new Boolean(classFound));
      putObjInHash(result, "CI_classVersion", classVersion);

      return result;
    }

    public void load( String context, Hashtable from ) {
      className    = (String)from.get("CI_className");
      classFound   = ((Boolean)from.get("CI_classFound")).booleanValue();
      classVersion = (String)from.get("CI_classVersion");
    }

    public MerchInstInfoDefs createNewInstance() {
      return new ClassInfo();
    }
  }

  public class FileInfo implements MerchInstInfoDefs, NIload {
    String filename;
    boolean exists    = false;
    Date lastModified;
    String contents;

    public FileInfo() {
    }

    public FileInfo( String filename ) {
      this.filename = filename;
    }

    public void process( boolean stuffInjar, boolean stuffInFile ) {
      process(stuffInjar, stuffInFile, true);
    }

    /**
     * Reads a file either as a class path resource (stuffInjar) or from the file system, and
     * optionally keeps its text in contents. When the file exists and checkFileSecurity is true, a
     * path outside the config or logs directories throws SecurityException, so this check runs
     * before any contents are read.
     */
    public void process( boolean stuffInjar, boolean stuffInFile, boolean checkFileSecurity ) {

      InputStream read  = null;
      String path       = null;
      try {

        if ( stuffInjar ) {
          ClassPathResource resource = new ClassPathResource( filename );
          exists = resource.exists();
          if ( exists ) {
            path = resource.getName();
            read = resource.getInputStream();
          }
        } else {   //check for existence - file could be gone
          File curFile = new File(filename);
          exists       = curFile.exists();
          if ( exists ) {
            read = new FileInputStream( curFile );
            // The stored filename is replaced by the File's path form, so getPath and getName
            // reflect what File produced rather than the caller's string.
            path = filename = curFile.getPath();
          }
        }

      } catch ( IOException e ) {
        exists = false;
      }

      // A missing resource, or an IOException while opening, leaves exists false and contents
      // unset; nothing is read and no security check runs.
      if ( exists && read != null ) {

        if ( checkFileSecurity && !checkFileSecurity(path) ){
          throw new SecurityException("Files can only be retrieved from '"
                            + "basedir/config' or 'basedir/logs' directories.  "
                            + "Had '"
                            + path
                            + "'.");
        }

        if ( stuffInFile ) {
          try {
            InputStreamReader reader  = new InputStreamReader(read);
            BufferedReader bufferedReader = new BufferedReader(reader);
            int i;

            StringBuffer stuff = new StringBuffer();
            // Reading char by char through the platform default charset; the whole file is held in
            // memory as one String.
            while ( (i = bufferedReader.read()) != -1 ) {
              stuff.append((char)i);
            }
            try {
              bufferedReader.close();
              reader.close();
            } catch ( IOException ignore ) { }
            contents = stuff.toString();

          } catch ( IOException e ) {
            // A read failure leaves contents null, so getInputStream would then throw.
            contents = null;
          }
        }
      }

      // The underlying stream is closed here whether or not it was read; a second close after the
      // readers is expected to be harmless.
      try {
        if ( read == null ) {
          return;
        }
        read.close();
      } catch ( IOException e ) { }
    }

    public boolean exists() {
      return exists;
    }

    public String getContents() {
      return contents;
    }

    public String getPath() {
      return filename;
    }

    public String getName() {
      int where = filename.lastIndexOf(getHeader().getSeparator());
      if ( where == -1 ) {
        return filename;
      } else {
        return filename.substring(where + 1, filename.length());
      }
    }

    public Date getLastModified() {
      return lastModified;
    }

    /**
     * Converts contents with the platform default charset; requires contents to be non-null.
     */
    public InputStream getInputStream() {
      return new ByteArrayInputStream(contents.getBytes());
    }

    public Hashtable save( String context ) {
      Hashtable result = new Hashtable();

      putObjInHash(result, "FI_filename", filename);
      result.put("FI_exists", new Boolean(exists));
      putObjInHash(result, "FI_lastModified", lastModified);
      putObjInHash(result, "FI_contents", contents);

      return result;
    }

    public void load( String context, Hashtable from ) {
      filename          = (String)from.get("FI_filename");
      exists            = ((Boolean)from.get("FI_exists")).booleanValue();
      lastModified      = (Date)from.get("FI_lastModified");
      contents          = (String)from.get("FI_contents");
    }

    public MerchInstInfoDefs createNewInstance() {
      return new FileInfo();
    }
  }

  public class DirListing implements MerchInstInfoDefs, NIload {

    boolean exists    = false;
    String path;

    Vector dirs;
    Vector files;

    public DirListing() {
    }

    public DirListing( String path ) {
      this.path = path;
    }

    /**
     * Lists the directory recursively, keeping only entries whose modification time passes
     * checkFileDate against the outer start and end. A subdirectory that fails the date test is
     * skipped with all its contents.
     */
    public void process() {
      File dir = new File(path);

      exists = dir.exists() && dir.isDirectory();
      if ( !exists ) {
        return;
      }

      String[] children = dir.list();

      FileInfo fInfo;
      DirListing dInfo;
      // files and dirs stay null when the path is missing or not a directory; callers must allow
      // for null lists.
      files   = new Vector();
      dirs    = new Vector();
      int len = children.length;

      for ( int i = 0; i < len; i++ ) {

        File entry = new File(dir, children[i]);
        if ( entry.isDirectory() ) {

          if ( checkFileDate(entry) ) {
            dInfo = new DirListing( entry.getPath() );
            dInfo.process();

            dirs.addElement(dInfo);
          }

        } else { //entry not dir
          if ( checkFileDate(entry) ) {
            fInfo = new FileInfo( entry.getPath() );
            // Files are only checked for existence, not read and not security checked, so the
            // listing holds names without contents.
            fInfo.process(false, false);

            files.addElement(fInfo);
          }
        }
      }
    }

    public Vector getDirs() {
      return dirs;
    }

    public Vector getFiles() {
      return files;
    }

    public String getPath() {
      return path;
    }

    public String getName() {
      String sep  = String.valueOf(getHeader().getSeparator());
      int where   = path.lastIndexOf(sep);
      int len     = path.length();

      if ( where == -1 ) {
        return path;
      } else {
        return path.substring(where + 1, len);
      }
    }

    public Hashtable save( String context ) {
      Hashtable result = new Hashtable();

      result.put("DL_exists", new Boolean(exists));
      putObjInHash(result, "DL_path", path);
      putObjInHash(result, "DL_dirs", saveList(dirs, context));
      putObjInHash(result, "DL_files", saveList(files, context));

      return result;
    }

    public void load( String context, Hashtable from ) {
      exists = ((Boolean)from.get("DL_exists")).booleanValue();
      path   = (String)from.get("DL_path");
      // Passes this only as a factory; each entry gets a fresh DirListing from createNewInstance.
      dirs   = loadList((Vector)from.get("DL_dirs"), context, this);
      files  = loadList((Vector)from.get("DL_files"), context, new FileInfo());
    }

    public MerchInstInfoDefs createNewInstance() {
      return new DirListing();
    }
  }

  interface NIload {
    public MerchInstInfoDefs createNewInstance();
  }

  public Hashtable save( String context ) {
    Hashtable result = new Hashtable();

    saveMiidToHash(result, "MII_header", header, context);
    saveMiidToHash(result, "MII_selectProp", selectProp, context);
    saveMiidToHash(result, "MII_merchantRelease", merchantRelease, context);
    saveMiidToHash(result, "MII_logsDir", logsDir, context);
    saveMiidToHash(result, "MII_logFile", logFile, context);
    saveMiidToHash(result, "MII_selectJar", selectJar, context);
    saveMiidToHash(result, "MII_cryptixJar", cryptixJar, context);
    saveMiidToHash(result, "MII_specClasses", specClasses, context);
    saveMiidToHash(result, "MII_merchantInfo", merchantInfo, context);

    return result;
  }

  public void load( String context, Hashtable from ) {
    header          = (InfoHeader)loadOrNull(from.get("MII_header"), new InfoHeader(), context);
    selectProp      = (FileInfo)loadOrNull(from.get("MII_selectProp"), new FileInfo(), context);
    merchantRelease = (FileInfo)loadOrNull(from.get("MII_merchantRelease"), new FileInfo(), context);
    logsDir         = (DirListing)loadOrNull(from.get("MII_logsDir"), new DirListing(), context);
    logFile         = (FileInfo)loadOrNull(from.get("MII_logFile"), new FileInfo(), context);
    selectJar       = (ClassCollection)loadOrNull(from.get("MII_selectJar"), new ClassCollection(), context);
    cryptixJar      = (ClassCollection)loadOrNull(from.get("MII_cryptixJar"), new ClassCollection(), context);
    specClasses     = (ClassCollection)loadOrNull(from.get("MII_specClasses"), new ClassCollection(), context);
    merchantInfo    = (FileInfo)loadOrNull(from.get("MII_merchantInfo"), new FileInfo(), context);
  }

  /**
   * Retrieves the various info.  The header indicates which of the logs,
   *   class collections, and config files to retrieve.
   */
  public void process() throws SelectException {
    header.process();
    start = header.getLogsDirStart();
    end   = header.getLogsDirEnd();

    try {
      theConfigDir = Select.getPropertyPathAsDir("merchantconfig");
      theLogsDir = Select.getPropertyPathAsDir("logdir");
    } catch ( NullPointerException e ) {
      throw new SelectException("Cannot get either 'logdir' or 'merchantconfig' "
                        + "from 'select.properties'.");
    }

    // GET_SPEC_CLASSES does nothing unless setSpecClasses was called before process; unknown
    // values are treated like GET_NO_CLASSES.
    switch ( header.getClasses() ) {
      case GET_ALL_CLASSES:
        selectJar = new ClassCollection( NAME_SELECT_JAR, true );
        selectJar.process();
        cryptixJar = new ClassCollection( NAME_CRYPTIX_JAR, true );
        cryptixJar.process();
        break;

      case GET_SELECT_CLASSES:
        selectJar = new ClassCollection( NAME_SELECT_JAR, true );
        selectJar.process();
        break;

      case GET_CRYPTIX_CLASSES:
        cryptixJar = new ClassCollection( NAME_CRYPTIX_JAR, true );
        cryptixJar.process();
        break;

      case GET_SPEC_CLASSES:
        if ( specClasses != null ) {
          specClasses.process();
        }
        break;

      case GET_NO_CLASSES:
      default:
        break;
    }

    if ( header.getSelectProp() ) {
      selectProp = new FileInfo(NAME_SELECT_PROP);
      // Class path resources are read without the directory check, unlike logFile.
      selectProp.process(true, true, false);
    }
    if ( header.getMerchRelease() ) {
      merchantRelease = new FileInfo(NAME_MERCH_RELEASE);
      merchantRelease.process(true, true, false);
    }

    // The logs listing is built when either date is given; a null bound is passed through to
    // fileModifiedBetween as is.
    if ( header.getLogsDirStart() != null || header.getLogsDirEnd() != null ) {
      try {
        logsDir = new DirListing(Select.getPropertyPathAsDir("logdir"));
        logsDir.process();
      } catch ( SelectException ignored ) {
        // On failure an empty path is listed; new File("") normally does not exist, so the listing
        // ends with exists false.
        logsDir = new DirListing("");
        logsDir.process();
      }
    }

    if ( header.getLogFilePath() != null ) {
      logFile = new FileInfo(header.getLogFilePath());
      // The log file path comes from the header and is read from the file system, so it must lie
      // under the config or logs directory or a SecurityException is thrown.
      logFile.process(false, true);
    }

    // -1 is the default meaning no merchant info was requested; any other id n reads resource
    // "MerchantInfo.n.properties".
    if ( header.getMerchInfo() != -1L ) {
      merchantInfo = new FileInfo("MerchantInfo."
                                      + Long.toString(header.getMerchInfo())
                                      + ".properties");
      merchantInfo.process(true, true, false);
    }
  }

  protected boolean checkFileSecurity( String checkFile ) {
    if ( !checkFileInDir(checkFile, theConfigDir, false)
            && !checkFileInDir(checkFile, theLogsDir, true) ) {
      return false;
    }
    return true;
  }

  /**
   * With direct false, only a comparePath result of exactly 1 passes; with direct true, any result
   * of 1 or more passes. checkFileSecurity uses false for the config directory and true for the
   * logs directory.
   */
  protected boolean checkFileInDir( String checkFile, String checkDir, boolean direct ) {
    int where = FileUtil.comparePath(checkFile,  checkDir);

    if ( direct ) {
      if ( where < 1 ) { return false; }

    } else {
      if ( where != 1 ) { return false; }
    }

    return true;
  }

  protected boolean checkFileDate( File file ) {
    return FileUtil.fileModifiedBetween(file, start, end);
  }

  //*****==========-----------   getters, setters   -----------==========*****

  public InfoHeader getHeader() {
    if ( header == null ) {
      header = new InfoHeader();
    }
    return header;
  }

  public ClassCollection getSelectJar() {
    return selectJar;
  }

  public ClassCollection getCryptixJar() {
    return cryptixJar;
  }

  public ClassCollection getSpecClasses() {
    return specClasses;
  }

  public void setSpecClasses( String classList ) {
    specClasses = new ClassCollection( classList, false );
  }

  public FileInfo getSelectProp() {
    return selectProp;
  }

  public FileInfo getMerchRelease() {
    return merchantRelease;
  }

  public DirListing getLogsDir() {
    return logsDir;
  }

  public FileInfo getLogFile() {
    return logFile;
  }

  public void setLogFile( FileInfo logFile ) {
    this.logFile = logFile;
  }

  public FileInfo getMerchInfo() {
    return merchantInfo;
  }

  //*****==========-----------   end getters, setters   -----------==========*****

  protected void saveMiidToHash( Hashtable to, String key, MerchInstInfoDefs value, String context ) {
    if ( value != null ) {
      to.put(key, value.save(context));
    }
  }

  protected void putObjInHash( Hashtable hash, String key, Object value ) {
    if ( value != null ) {
      hash.put(key, value);
    }
  }

  /**
   * Returns a loaded shell for a non-null table, else null, so absent parts stay null after load.
   */
  protected Object loadOrNull( Object value, MerchInstInfoDefs shell, String context ) {
    if ( value != null ) {
      shell.load(context, (Hashtable)value);
    }

    if ( value == null ) {
      return null;
    } else {
      return shell;
    }
  }


  /**
   * A null list saves as null and loads back as null, keeping unprocessed collections distinct
   * from empty ones.
   */
  protected Vector saveList( Vector theList, String context ) {
    Vector result = null;

    if ( theList != null ) {

      result = new Vector();
      Enumeration theElements = theList.elements();
      while ( theElements.hasMoreElements() ) {
        result.addElement(((MerchInstInfoDefs)theElements.nextElement()).
                                          save(context));
      }
    }

    return result;
  }

  /**
   * Each element gets its own new instance from shell, so the shell itself is never filled or
   * shared.
   */
  protected Vector loadList( Vector vec, String context, NIload shell ) {
    Vector result = null;
    MerchInstInfoDefs appendable;

    if ( vec != null ) {
      result = new Vector();

      Enumeration theElements = vec.elements();
      while ( theElements.hasMoreElements() ) {
        appendable = shell.createNewInstance();
        appendable.load(context, (Hashtable)theElements.nextElement());
        result.addElement(appendable);
      }
    }

    return result;
  }
}
