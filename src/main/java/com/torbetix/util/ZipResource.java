package com.torbetix.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This class provides the ResourceInfo API for a zipped file
 */
public class ZipResource extends com.torbetix.util.ResourceInfo {
  /**
   * The file that this resource is in
   */
  File      file;
  /**
   * The zip entry name for this resource
   */
  String    entryName;

  /**
   * Construct a new instance without a ZIP file
   * @param  name             Path of the zip entry
   */
  public ZipResource( String name ) {
    // With no ZIP file, getName returns null, exists returns false and getInputStream returns null
    // until checkAndUse accepts a file.
    entryNameFromEntry( name );
  }

  /**
   * Construct a new instance for an entry in a ZIP file
   * @param  base             The ZIP file
   * @param  name             Path of the zip entry
   */
  public ZipResource( File base, String name ) {
    entryNameFromEntry( name );
    // If the file is missing or lacks the entry, the instance is still created but holds no file;
    // callers must test exists().
    checkAndUse( base );
  }

  // Convert a path in the form:
  //             directory1/directory2/.../directory#/filename
  // using the platform separator into a ZIP entry name separated by "/"
  private void entryNameFromEntry( String entry ) {
    // Replaces each platform separator with "/" as ZIP entry names require. On Windows "a\b\c.txt"
    // becomes "a/b/c.txt"; a null entry leaves entryName null.
    int  start  = 0;
    int  end;

    entryName  = null;
    if ( entry != null ) {
      entryName  = "";
      // The separator is matched as a string, so start advances by its length rather than by one.
      while ( (end=entry.indexOf(File.separator,start)) != -1 ) {
        entryName  = entryName+entry.substring(start,end);
        entryName  = entryName+"/";
        start      = end+File.separator.length();
      }
      // Appends the text after the last separator; a path with no separator passes through
      // unchanged.
      entryName  = entryName+entry.substring(start);
    }
  }

  /**
   * Return the name of the resource: the ZIP file path followed by the entry in brackets
   * @return  The name of the resource, or null if there is no ZIP file
   */
  public String getName() {
    // The format is path(entry), for example "lib.zip(a/b.txt)".
    String     name = null;

    if ( file != null ) {
      String path = file.getPath();
      name        = path+"("+entryName+")";
    }
    return name;
  }

  /**
   * Return the leaf of the resource (the zip entry name)
   * @return  The zip entry name
   */
  public String getLeaf() {
    return entryName;
  }
  
  /**
   * Return the base path of the resource
   * @return   The file (ZIP) for the resource
   */
  public File getBase() {
    return file;
  }
  
  /**
   * Opens and closes the ZIP on every call, so the returned entry outlives its ZipFile. Only
   * metadata such as time and size is read from it afterwards.
   */
  private ZipEntry getEntry( File file ) {
    ZipEntry   entry = null;

    if ( (file!=null) && (entryName!=null) ) {
      try {
        // An I/O failure is printed and treated like a missing entry, so callers see null rather
        // than an exception.
        ZipFile zip = new ZipFile(file);
        entry       = zip.getEntry(entryName);
        zip.close();
      } catch( IOException e ) {
        e.printStackTrace();
      }
    }
    return entry;
  }

  /**
   * Test whether the resource exists
   * @return  True if it exists; false otherwise
   */
  public boolean exists() {
    // This tests only that a file has been accepted. The entry was checked when checkAndUse ran,
    // not now.
    if ( file != null )
      return true;
    return false;
  }
  
  /**
   * Return a new instance of this class without a ZIP file
   * @param  resource  The name of the new resource
   * @return           The new resource
   */
  public ResourceInfo getNewInstance( String resource ) {
    // The new instance has no file; the caller must supply one through setResource(File,String) or
    // checkAndUse.
    return new ZipResource(resource);
  }

  /**
   * Change the resource to point to a new entry in the current ZIP file.
   * @param  resource          The new entry path.
   * @return                   True is successful
   */
  public boolean setResource( String resource ) {
    // The entry name changes even if the check fails, so on failure the object keeps its old file
    // with the new entry name.
    entryNameFromEntry( resource );
    return checkAndUse( file );
  }

  /**
   * Change the resource to point to a completely new base path and leaf.
   * @param  base     The base path (the zip file)
   * @param  resource The leaf (the entry)
   * @return          True if successful
   */
  public boolean setResource( File base, String resource ) {
    // On failure the previous file is kept but the entry name has already been replaced.
    entryNameFromEntry( resource );
    return checkAndUse( base );
  }

  /**
   * Use a ZIP file if it contains the current entry
   * @param  base     The ZIP file to use
   * @return          True if successful
   */
  public boolean checkAndUse( File base ) {
    // A failed check never clears an existing file; it just returns false.
    boolean  rc = false;

    // If we have a new file test whether it really exists and holds the entry
    if ( (base != null) && base.isFile() && (getEntry(base)!=null) ) {
      rc      = true;
      file    = base;
    }
    return  rc;
  }

  /**
   * Find all entries of a ZIP file whose names start with this entry name
   * @param  base              The ZIP file to search (this resource's file if null)
   * @param  list              The matching resources (appended to this)
   * @return                   The list of matching resources
   */
  public com.torbetix.util.ResourceInfo.List findMatchingResources( File base, List list ) {
    // This is a prefix match on the raw entry names, so "a/b" also matches "a/bc.txt". Directory
    // entries are included too.
    ZipFile       zip      = null;
    
    // A null list is replaced by a new one, so the result is never null.
    if ( list == null )
      list      = new List();
    // A null base falls back to this resource's own file; if that is also null, the list is
    // returned unchanged.
    if ( base == null )
      base      = file;
    if ( (base!=null) && base.exists() && base.isFile() && (entryName!=null) ) {
      Enumeration   entries   = null;
      try {
        zip     = new ZipFile(base);
        entries = zip.entries();
        while ( entries.hasMoreElements() ) {
          ZipEntry  entry = (ZipEntry)entries.nextElement();
          String    name  = entry.getName();
          // Each match gets its own ZipResource, which reopens the ZIP in checkAndUse to confirm
          // the entry.
          if ( name.startsWith(entryName) )
            list.append( new ZipResource(base,name) );
        }
      } catch( IOException e ) {
        e.printStackTrace();
      } finally {
        // The ZIP is closed even after a read error. A failure to close is printed and not
        // rethrown.
        if ( zip != null ) {
          try {
            zip.close();
          } catch( IOException e ) {
            e.printStackTrace();
          }
        }
      }
    }
    return  list;
  }

  /**
   * Return the last time the resource was modified
   * @return  The time it was modified (millis since 1/1/1970)
   */
  public long getModificationTime() {
    // Returns 0 when there is no file, the entry is gone, or the ZIP cannot be read.
    ZipEntry entry = getEntry(file);
    long     rc    = 0;
    if ( entry != null )
      rc = entry.getTime();
    return      rc;
  }

  /**
   * Get the length of the resource
   * @return  The length of the resource in bytes
   */
  public long  getLength() {
    // Returns 0 in the same cases as the modification time. ZipEntry.getSize returns -1 when the
    // size is unknown, and that value is passed through.
    ZipEntry entry = getEntry(file);
    long     rc    = 0;
    if ( entry != null )
      rc = entry.getSize();
    return      rc;
  }

  /**
   * Return an input stream for the item
   * @return  The opened input stream
   * @throws  IOException  If there is a problem opening it
   */
  public InputStream getInputStream() throws IOException {
    // Returns null rather than throwing when no ZIP file is set.
    InputStream    rc = null;
    if ( file != null )
      rc = new Input( file, entryName );
    return       rc;
  }

  /**
   * A private class that implements an input stream for the zipped file
   */
  private static class Input extends InputStream {
    /**
     * The ZIP file
     */
    ZipFile      zip;
    /**
     * The entry in the file
     */
    ZipEntry     entry;
    /**
     * The zip input stream
     */
    InputStream  in;

    /**
     * Constructor
     * @param  path    The path to the zip file
     * @param  zipEntry The entry name
     * @throws IOException if there is a problem
     */
    public Input( File path, String zipEntry ) throws IOException {
      // The ZipFile stays open for the life of this stream and is released only by close().
      zip   = new ZipFile(path);
      entry = zip.getEntry(zipEntry);
      // The entry may have been removed since checkAndUse, so it is looked up again here.
      if ( entry == null )
        throw new IOException("Cannot find ZIP entry");
      in    = zip.getInputStream(entry);
      if ( in == null )
        throw new IOException("Failed to open ZIP entry");
    }

    /**
     * Read a single byte
     * @return  The next byte available
     */
    public int read() throws IOException {
      return     in.read();
    }

    /**
     * Read in data to a byte array
     * @param   buffer   The buffer to be read into
     * @return           The number of bytes read
     */
    public int read( byte[] buffer ) throws IOException {
      int   num       = 0;

      // A null buffer reads nothing and returns 0 instead of throwing.
      if ( buffer != null )
        num        = read( buffer, 0, buffer.length );
      return     num;
    }

    /**
     * Read in data to a byte array
     * @param   buffer   The buffer to be read into
     * @param   offset   The offset in the buffer to read to
     * @param   length   The number of bytes to read
     * @return           The number of bytes read
     */
    public int read( byte[] buffer, int offset, int length ) throws IOException {
      return     in.read(buffer,offset,length);
    }

    /**
     * Close the zip
     */
    public void close() throws IOException {
      // The entry stream is closed before its ZipFile. Setting zip to null makes a second close
      // skip closing the ZipFile.
      in.close();
      if ( zip != null ) {
        zip.close();
        zip      = null;
        entry    = null;
      }
    }
        
  }  
}
