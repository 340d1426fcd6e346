package com.torbetix.util;

import com.torbetix.io.UtilInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * a resource in a filesystem.
*/
public class FileResource extends ResourceInfo
{
    /**
     * file is null whenever checkAndUse last rejected the base or resource, and every accessor
     * treats that as an absent resource.
     */
    private File file;			/* File representing resource */
    private String resource;	/* path of resource relative to file base */

    /**
     * Constructor
     * @param resource	resource path
    */
    public FileResource (String resource)
	{
	init(null, resource);
	}

    /**
     * constructor
     * @param file 		File object representing resource; its parent directory is used as base.
    */
    public FileResource (File file)
	{
	// The File is split at its last separator into a parent directory and a leaf name, both taken
	// from the absolute path.
	init(getBaseFromFile(file), getResourceFromFile(file));
	}
	
    /**
     * constructor
     * @param base 		base to find resources
     * @param resource	resource path
    */
    public FileResource (File base, String resource)
	{
	init(base, resource);
	}

    private void init(File base, String resource)
	{
	this.resource = resource;
	checkAndUse(base);
	}

    /**
     * returns leaf name of resource
    */
    public String getLeaf()
	{
	return resource;
	}

    /**
     * returns base file from which resource is obtained
    */
    public File getBase()
	{
	File base = null;
	if (file != null)
	{
	    String s = file.getAbsolutePath();
	    // The base is cut at the last occurrence of the leaf in the absolute path. A null resource
	    // throws NullPointerException here.
	    int pos = s.lastIndexOf(getLeaf());
	    base = new File(s.substring(0, pos));
	}
	return base;
	}

    /**
     * returns full path name of resource
    */
    public String getName()
	{
	return file == null
	    ? null
	    : file.getPath();
	}
	
    /**
     * get modification time
    */
    public long getModificationTime()
	{
	return file == null
	    ? 0
	    : file.lastModified();
	}

    /**
     * get resource length
    */
    public long getLength ()
	{
	return file == null
	    ? 0
	    : file.length();
	}

    /**
     * returns inputstream to gain access to resource
     * @exception IOException
    */
    public InputStream getInputStream() throws IOException
	{
	// A missing resource gives null rather than an exception, so callers must check for null.
	return exists()
	    ? new FileInputStream(file)
	    : null;
	}

    /**
     * returns outputstream to gain write access to resource.
     * If resource does not exist, stream is opened
     * @exception IOException
    */
    public OutputStream getOutputStream() throws IOException
	{
	// Writes go to a "-new" sibling file and replace the real file only on close; see Output.
	return canModify()
	    ? new Output(file)
	    : null;
	}

    /**
     * return true if resource can be modified, that is,
     * either it can be overwritten, or a new version can be created
    */
    public boolean canModify()
	{
	// This is true for a writable existing file or for any file that does not exist yet. The
	// existence of the parent directory was already checked in checkAndUse.
	return (file != null)
	    && ((file.exists() && file.canWrite())
		|| !file.exists())
	    ? true
	    : false;
	}

    /**
     * set actual resource from file.
     * equivalent to same method with base, resource arguments
     */
    public boolean setResource (File file)
	{
	return setResource (getBaseFromFile(file), getResourceFromFile(file));
	}
	
    /**
     * make a new instance of this type from the given
     * resource name
     * @param resource	resource name
    */
    public ResourceInfo getNewInstance(String resource)
	{
	return new FileResource(resource);
	}

    private File getBaseFromFile (File file)
	{
	String base = null;
	File baseFile = null;
	if (file != null)
	{
	    String path = file.getAbsolutePath();
	    // When there is no separator, this returns null, and callers such as init then resolve the
	    // resource relative to the working directory.
	    int pos = path.lastIndexOf(File.separator);
	    if (pos != -1)
	    {
		base = path.substring(0, pos);
		baseFile = new File(base);
	    }
	}
	return baseFile;
	}
	
    private String getResourceFromFile (File file)
	{
	String resource = null;
	if (file != null)
	{
	    String f = file.getAbsolutePath();
	    int pos = f.lastIndexOf(File.separator);
	    if (pos != -1)
		resource = f.substring(pos+File.separator.length());
	    else resource = f;
	}
	return resource;
	}
	
    /**
     * set actual resource to given base and given resource.
     * @return	true if resource is ok
    */
    public boolean setResource (File newBase, String newResource)
	{
	this.resource = newResource;
	return checkAndUse(newBase);
	}

    /**
     * return a list of resources matching this resource.
     * Every entry of the resource's directory whose name starts with
     * the resource's leaf name is appended to the list.
     * If base is null, the base of this resource is used as base.
     * @param newBase use this base rather than default when finding resources.
     * @param resources use this list to build on
     * @return ResourceInfo.List list of resources that match; a new list if none was given
    */
    public ResourceInfo.List findMatchingResources (File newBase, ResourceInfo.List resources)
	{
	if (resources == null)
	    resources = new ResourceInfo.List();

	if (newBase == null)
	    newBase = getBase();
	if ((newBase != null)	// have base
	   && newBase.exists()	// and it exists
	   && (resource != null))	// have resource
	{
	    // resource may contain subdirectories, so the listing is done in the resource's own parent
	    // directory and matched on its leaf as a prefix.
	    File resourceFile = new File(newBase, resource);
	    File baseFile = getBaseFromFile(resourceFile);
	    String resourceContains = getResourceFromFile(resourceFile);
	    if ((baseFile != null)
		&& (baseFile.exists()))
	    {
		  // list of entries in the base directory
		String[] files = baseFile.list();
		if (files != null)
		{
		    for(int i = 0; i < files.length; i++)
		    {
			// An empty leaf matches every entry in the directory.
			if (resourceContains.length() == 0 ||
			      (files[i].startsWith(resourceContains)))
			{
			    // This keeps the subdirectory part of resource before the leaf, normalised to end
			    // with a separator and to lose one leading separator, so new entries stay relative
			    // to newBase.
			    String preceeding = resource.substring(0, resource.lastIndexOf(resourceContains));
			    if (!preceeding.endsWith(File.separator))
				preceeding = preceeding + File.separator;
			    if (preceeding.startsWith(File.separator))
				preceeding = preceeding.substring(1);
			    resources.append(new FileResource(newBase, preceeding + files[i]));
			}
		    }
		}
	    }
	}
	return resources;
	}
	
    /**
     * returns true if resource exists
    */
    public boolean exists()
	{
	return (file != null) &&
	    file.exists();
	}
	
    /**
     * check resource and base are ok
     * @param base		base to find resource
    */
    public boolean checkAndUse(File base)
	{
	boolean ok = false;
	// A non-null base that is not a directory is always rejected.
	if (base==null
	    || base.isDirectory())
	  {
	  if (base != null)
	      file = new File(base, resource);
	  else
	      file = new File (resource);
	  if (file.exists())
	  // does resource exist?
	  {
	      // An existing resource must be a readable regular file; existing directories are
	      // rejected.
	      if (file.isFile()
		  && file.canRead())
		ok = true;
	  }
	  else
	  {
	    InputStream in = null;
	    int ch = -1;
	    // A missing resource is accepted when its parent directory exists and is writable, so it
	    // can be created through getOutputStream.
	    ok = true;
	      // the directory the file is in must exist and be writable
	    String name = file.getAbsolutePath();
	    int i = name.lastIndexOf(File.separator);
	    if (i != -1)	// not null
	    {
		File f = new File (name.substring(0, i));
		if (!f.exists() || !f.canWrite())
		ok = false;
	    }
	  }
	  }
	if (!ok)
	    file = null;
	return ok;
	}

    /**
     * temporary outputstream for writing to real file.
     * Uses temporary file, actual file is only replaced when the write is finished.
     * If write fails, temporary file is deleted.
    */
    private static class Output extends OutputStream
	{
	File destFile, newFile;
	FileOutputStream out;
	IOException failed;
	public Output(File file) throws IOException
	    {
		destFile = file;
		// The temporary name sits next to the destination, so the rename in close() stays within
		// one directory.
		newFile = new File(destFile.getPath() + "-new");
	    out = new FileOutputStream(newFile);
	    if (out == null)
		throw new IOException("Cannot open new file (" + newFile.getPath() + ")");
	    }

	public void write(int i) throws IOException
	    {
	    try
		{
		checkStream();
		out.write(i);
		}
	    catch (IOException e)
		{
		// The first failure is kept so that close() discards the temporary file instead of
		// replacing the destination with partial data.
		failed = e;
		throw e;
		}
	    }
	public void write(byte[] b, int offset, int len) throws IOException
	    {
	    try
		{
		checkStream();
		out.write(b, offset, len);
		}
	    catch (IOException e)
		{
		failed = e;
		throw e;
		}
	    }
	public void flush() throws IOException
	    {
	    try
		{
		checkStream();
		out.flush();
		}
	    catch (IOException e)
		{
		failed = e;
		throw e;
		}
	    }
	private void checkStream() throws IOException
	    {
	    if (out == null)
		throw new IOException("Stream closed");
	    }
	public void close() throws IOException
	    {
	    // close the new stream before moving its file into place
	    if (out != null)
		{
			// Flush or close errors here propagate before the rename, leaving newFile in place and
			// the destination untouched.
			out.flush();
			out.close();
			out = null;
		    // now move new stream data to real file
			if (failed == null)
			{
				// The destination is deleted only if a direct rename fails, because renameTo may fail
				// on some platforms when the target exists. A failed rename is reported.
				if (!newFile.renameTo(destFile))
				{
					destFile.delete();
					if (!newFile.renameTo(destFile))
						throw new IOException("Cannot replace file (" + destFile.getPath() + ")");
				}
			}
			else
			{
				newFile.delete();
			    // now forget file changes and carry on with exception 
				throw failed;
			}
		}
	    }
	}

/**
 * Tests the FileResource class, by prompting for resources
 * and comparing them.
 */			
    static void testResource (UtilInputStream st)
	throws IOException
	{
	String resource = "";
	String base = "";
	FileResource resource1 = null;
	String resource2 = "";
	String base2 = "";
	FileResource resource3 = null;
    	System.out.print("Name of resource [CR to finish]: ");
	while ((resource = st.readLine()).length() > 0)
	{
	    System.out.print("base for resource [can be null]: ");
	    base = st.readLine();
	    if (base.length() == 0)
	    {
		System.out.print("No base given, derive base from resource ? (if not, is simply used as it is) [y]: ");
		String line = st.readLine();
		if (line.startsWith("n") || line.startsWith("N"))
		    resource1 = new FileResource(resource);
		else
		    resource1 = new FileResource(new File(resource));
	    }
	    else
		resource1 = new FileResource(new File(base), resource);
	    System.out.print("Name of other resource for equality test: ");
	    resource2 = st.readLine();
	    System.out.print("base for other resource [can be null]: ");
	    base2 = st.readLine();
	    if (base2.length() == 0)
		{
		System.out.print("No base given, is resource full file name? [y]: ");
		String line = st.readLine();
		if (line.startsWith("n") || line.startsWith("N"))
		    resource3 = new FileResource(resource2);
		else
		    resource3 = new FileResource(new File(resource2));
		}
	    else
		resource3 = new FileResource(new File(base2), resource2);
		System.out.println("  Resource \"" + resource1.getName() + "\"" +
		   "== Resource \"" + resource3.getName() + "\"" +
		    "? " + resource1.equals(resource3));
	    System.out.print("\nName of file [CR to finish]: ");
    		}
	}

    public static void main (String args[])
	{
	UtilInputStream st = new UtilInputStream(System.in);
	try
	    {
	    System.out.println("============================================\n" +
				"============================================\n" +
				"============================================\n" +
	    		"FileResource Test\n" + 
				"============================================\n");
	    testResource(st);
	    }
	catch(Exception e)
	    {
	    e.printStackTrace();
	    }
	}
    }
