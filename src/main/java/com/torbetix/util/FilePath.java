package com.torbetix.util;

import com.torbetix.io.UtilInputStream;

import java.io.File;
import java.util.Vector;

/**
 * This class allows multiple directories to be
 * searched for one or more files defined
 * by relative path names.  When searching for
 * a file, the order of search can be either along
 * each relative file name in turn, or along each
 * parent directory in turn.
 */
public class FilePath
{
    /**
     * Array of String objects holding directory pathnames to be searched,
     * in the order of search.
     */
    private String[] path;

    /**
     * If true, return File object for all files, even if
     * they do not exist or are not readable by this user.
     * By default false, so that the methods that match files
     * always return files that actually exist and are readable.
     */
    private boolean includeNull = false;

    /**
     * If true, give precedence to files in directories higher up 
     * in the directory order, rather than to different files in the
     * same directory.
     */
    private boolean breadthFirst = false;

    /**
     * Initialise the object with a list of directories,
     * as an array of path name strings, which will be searched for files
     * in the order given by the array.
     * @param fp an array of String objects, each holding a path name to
     * a directory that is to be searched.
     */
    public FilePath(String[] fp)
    {
	// The array is kept by reference, not copied, so later changes to fp's elements change the
	// search path.
	setPath(fp);
    }

    /**
     * Set the list of directories to be searched.  The order of search
     * of the individual directories will be according to the given array.
     * @param fp an array of String objects, each holding a path name to
     * a directory that is to be searched.
     */
    public void setPath(String[] fp)
    {
	// A null array is accepted here, but every lookup method except length() then fails when it
	// reads path.length.
	path = fp;
    }

    /**
     * Set the includeNull flag, and return the previous
     * includeNull state.
     * @param in true for no check for file existance before
     * creating File object and returning it.
     */
    public boolean setIncludeNull(boolean in)
    {
	boolean oldval = includeNull;
	includeNull = in;
	return oldval;
    }

    /**
     * Set the breadthFirst flag, and return the previous
     * setting.
     * @param bf true for breadth first searching, false for depth first.
     */
    public boolean setBreadthFirst(boolean bf)
    {
	boolean oldval = breadthFirst;
	breadthFirst = bf;
	return oldval;
    }

    /**
     * Find and return the first file object representing a file
     * that exists with the given relative path name.
     * @param filename the name (including relative path) of the file
     * to be searched for.
     * @return first File object representing existing file with
     * given name, or null if no such file exists.
     */
    public File getFile(String filename)
    {
	// Directories are tried in array order, so an earlier directory shadows the same relative name
	// in a later one.
	for(int i = 0; i < path.length; i++)
	{
	    File f = getFileObject(i, filename);
	    if (f != null)
		return f;
	}
	return null;
    }

    /**
     * Find and return the first file object representing a file
     * that exists with the given relative path name, where the filename argument
     * contains a substitution character.
     * @param filename the name (including relative path) of the file
     * to be searched for.
     * @param subst the character to be substituted for in filename.
     * @param prepend the string to be prepended to each subst string
     * @param append the string to be appended to each subst string
     * @param substArray an array of substitution strings
     * @return first File object representing existing file with
     * given name, or null if no such file exists.
     */
    public File getFile(String filename, char subst, String prepend, String append, String[] substArray)
    {
	return getFile(makeFileNames(filename, subst, prepend, append, substArray));
    }

    /**
     * Find the first file from an array of filenames, that appears in the
     * search path.  The mode of seaching determines the relative precedence
     * of the files given depending on which directory they appear in.
     * @param filename an array of file name strings, from among which at least
     * one must appear in the search path
     * @return the first File object that appears in the path - either before
     * any of the other File objects in the search directly, or before other
     * objects representing the same relative file in directories lower in the
     * search path.
     */
    public File getFile(String[] filename)
    {
	// Breadth first: every name is tried in directory 0 before any name in directory 1, so for
	// dirs {a, b} and names {x, y} the order is a/x, a/y, b/x, b/y. Depth first gives a/x, b/x,
	// a/y, b/y instead.
	if (breadthFirst)
	{
	    // At least one file must appear in each dir,
	    // so search along search path as priority
	    for(int i = 0; i < path.length; i++)
	    {
		for(int j = 0; j < filename.length; j++)
		{
		    File f = getFileObject(i, filename[j]);
		    if (f != null)
			    return f;
		}
	    }
	}
	else
	{
	    // Return first file that appears in FIRST dir,
	    // so search along filenames in turn
	    for(int j = 0; j < filename.length; j++)
	    {
		for(int i = 0; i < path.length; i++)
		{
		    File f = getFileObject(i, filename[j]);
		    if (f != null)
			return f;
		}
	    }
	}
	// Reached when no candidate matched; with includeNull set, this only happens when path or
	// filename is empty.
	return null;
    }

    /**
     * Find and return the all file objects representing files
     * that exist with the given relative path name.
     * @param filename the name (including relative path) of the file
     * to be searched for.
     * @return array of File objects representing existing files with
     * given name, or an empty array if no such file exists.
     */
    public File[] getAllFiles(String filename)
    {
	return getAllFiles(new String[] {filename});
    }

    /**
     * Find and return the all file objects representing files
     * that exist with the given relative path name, where
     * the given filename string contains a substitution character.
     * @param filename the name (including relative path) of the file
     * to be searched for.
     * @param subst the character to be substituted for in filename.
     * @param prepend the string to be prepended to each subst string
     * @param append the string to be appended to each subst string
     * @param substArray an array of substitution strings
     * @return array of File objects representing existing files with
     * given name, or an empty array if no such file exists.
     */
    public File[] getAllFiles(String filename, char subst, String prepend, String append, String[] substArray)
    {
	return getAllFiles(makeFileNames(filename, subst, prepend, append, substArray));
    }

    /**
     * Return an array of all the files that appear in the
     * search path.  The mode of seaching determines the order of the files
     * depending on which directory they appear in.
     * @param filenames an array of file name strings, from among any number of which
     * may appear in the search path
     * @return an array of File objects that appear in the path - either before
     * any of the other File objects in the search directly, or before other
     * objects representing the same relative file in directories lower in the
     * search path.
     */
    public File[] getAllFiles(String[] filenames)
    {
	// The initial capacity is only a size hint; a Vector grows, so more matches than directories
	// are fine.
	Vector v = new Vector(path.length);
	if (breadthFirst)
	{
	    // At least one file must appear in each dir,
	    // so search along search path as priority
	    for(int i = 0; i < path.length; i++)
	    {
		for(int j = 0; j < filenames.length; j++)
		{
		    File f = getFileObject(i, filenames[j]);
		    if (f != null)
			v.addElement(f);
		}
	    }
	}
	else
	{
	    for(int j = 0; j < filenames.length; j++)
	    {
		for(int i = 0; i < path.length; i++)
		{
		    File f = getFileObject(i, filenames[j]);
		    if (f != null)
			v.addElement(f);
		}
	    }
	}
	// Gives an empty array, not null, when nothing matched.
	File[] newFiles = new File[v.size()];
	v.copyInto(newFiles);
	return newFiles;
    }

    /**
     * Return a File object representing the file with the
     * given filename in the directory with the given index in the
     * path array, according to the value of includeNull.
     * @param index the index of the directory in which the file is expected
     * @param filename the name of the file
     * @return a new File object which may or may not represent a real file,
     * depending on the includeNull flag, or null if an existing file could not
     * be found.
     */
    private File getFileObject(int index, String filename)
    {
	    String dir = path[index];
	    File f = new File(StringUtil.filePathConcat(dir, filename));
	    // With includeNull set, the File is returned even when it does not exist. Otherwise
	    // canRead() filters out missing and unreadable files, and also directories that cannot be
	    // read.
	    return includeNull
		? f
		: (f.canRead()
		   ? f
		   : null);
    }

    /**
     * Return the index of the first directory in the
     * path array that holds a readable file with the given filename.
     * @param filename the name of the file
     * @return the array index containing the first occurrence of
     * the file name, or -1 if no such file.
     */
    public int getFileIndex(String filename)
    {
	// This ignores includeNull and always checks readability, so the index can differ from the
	// directory getFile would pick.
	for(int i = 0; i < path.length; i++)
	{
	    String dir = path[i];
	    File f = new File(StringUtil.filePathConcat(dir, filename));
	    if (f.canRead())
		return i;
	}
	return -1;
    }

    /**
     * Return the directory in the search path with
     * a separator on the end.
     * @return the path name of the directory with the given index
     * or null if no such index.
     */
    public String getDirectory(int index)
    {
	String ret = null;
	if ((index >= 0) && (index < path.length))
	{
	    ret = path[index];
	    // A separator is appended only when absent, so "a" and "a/" both come back as "a/" on a
	    // system using '/'.
	    if (!ret.endsWith(File.separator))
		ret += File.separator;
	}
	return ret;
    }

    /**
     * Return the directory in the search path that has the given
     * index as a File object
     * @return the File object of the directory with the given index,
     * or null if no such index.
     */
    public File getDirectoryAsFile(int index)
    {
	File ret = null;
	if ((index >= 0) && (index < path.length))
	{
	    ret = new File(path[index]);
	}
	return ret;
    }

    /**
     * Return the number of directories in this
     * file search path.
     * @return the length of the search path.
     */
    public int length()
    {
	// This is the only method that handles a null path; it reports 0.
	return path == null
	    ? 0
	    : path.length;
    }

    /**
     * Return a string representation of the object.
     * @return a representation of the file search path of the
     * form "FilePath {dir0, dir1, dir2, ...}".
     */
    public String toString()
    {
	StringBuffer sb = new StringBuffer();
	sb.append("FilePath {");
	String sep = "";
	for(int i = 0; i < path.length; i++)
	{
	    sb.append(sep + path[i]);
	    sep = ", ";
	}
	sb.append("}");
	return sb.toString();
    }

    /**
     * This reverses makeFileNames. It returns the substituted text, "" when resultFile equals
     * filename with the subst character removed, or null when there is no subst character or
     * resultFile does not match the pattern. With filename "f%.txt", subst '%', prepend "_",
     * append "" and resultFile "f_en.txt", the result is "en".
     */
    public static String getSubstitution(String filename, char subst, String prepend, String append, String resultFile)
    {
	String res = null;
	int substPos = filename.indexOf(subst);
	System.out.println("Index: "+substPos);
	if (substPos >= 0)
	{
	    String before = filename.substring(0, substPos);
	    String after = filename.substring(substPos+1);
	    // This checks the empty-substitution case before the pattern match, because makeFileNames
	    // drops prepend and append for an empty substitution.
	    if (resultFile.equals(before + after))
	    {
		res = "";
	    }
	    else
	    {
		String preStr = before + prepend;
		String postStr = append + after;
		System.out.println("preStr: "+preStr);
		System.out.println("postStr: "+postStr);
		// note: result is of the form "before + prepend + subst + append + after"
		if (resultFile.startsWith(preStr) && resultFile.endsWith(postStr))
		{
		    String substStr = resultFile.substring(preStr.length());
		    System.out.println("res 1: "+substStr);
		    // lastIndexOf takes the final occurrence of postStr, so postStr text inside the
		    // substitution itself is kept. When postStr is "", this is substStr.length(), so the
		    // whole remainder is returned.
		    res = substStr.substring(0, substStr.lastIndexOf(postStr));
		    System.out.println("res 2: "+res);
		}
	    }
	}
	return res;
    }

    /**
     * Only the first subst character is replaced. With "f%.txt", subst '%', prepend "_", append ""
     * and substArray {"en", ""}, the result is {"f_en.txt", "f.txt"}. With no subst character or a
     * null array, the result is the filename alone in a one-element array.
     */
    public static String[] makeFileNames(String filename, char subst, String prepend, String append, String[] substArray)
    {
	String[] res = null;
	int substPos = filename.indexOf(subst);
	if ((substPos >= 0) && (substArray != null))
	{
	    // ok, we can do substitutions
	    res = new String[substArray.length];
	    String before = filename.substring(0, substPos);
	    String after = filename.substring(substPos+1, filename.length());
	    for(int k = 0; k < substArray.length; k++)
	    {
		// if string is empty we don't use prefix/suffix
		boolean useSubst = !StringUtil.isEmpty(substArray[k]);
		// Empty substitutions leave out prepend and append, so an empty entry gives the bare name
		// with the subst character removed.
		res[k] = before + (useSubst ? prepend : "")
		         + substArray[k] + (useSubst ? append : "")
			 + after;
	    }
	}
	else
	{
	    res = new String[] { filename };
	}
	if (Debug.ifDebug(3))
	{
	    Debug.println("FilePath.makeFileNames: fileName=" + filename);
	    Debug.println("FilePath.makeFileNames: subst char=" + subst);
	    Debug.println("FilePath.makeFileNames: substArray={" + StringUtil.arrayToString(substArray, ", ") + "}");
	    Debug.println("FilePath.makeFileNames: result={" + StringUtil.arrayToString(res, ", ") + "}");
	}
	return res;
    }

    /**
     * Main method for test.
     */
    public static void main(String args[])
    {
	// Only unsubstTest runs here; pathTest and substTest are reachable only by changing this call.
	UtilInputStream st = new UtilInputStream(System.in);
	try
	{
	    unsubstTest(st);
	}
	catch(Error e)
	{
	    System.out.println("Caught Error: ");
	    System.out.println("  string is: " + e.toString());
	    // print the stack back trace
	    e.printStackTrace();
	}
	catch(Exception e)
	{
	    System.out.println("Caught Exception: ");
	    System.out.println("  string is: " + e.toString());
	    // print the stack back trace
	    e.printStackTrace();
	}
    }

    private static void pathTest(UtilInputStream st)
	throws Exception, Error
    {
		System.out.print("number of dirs: ");
		// Input that is not a number throws NumberFormatException, which main catches and prints.
		int ndirs = Integer.parseInt(st.readLine());
		String[] paths = new String[ndirs];
		for(int i = 0; i < ndirs; i++)
		{
			System.out.print("dir: ");
			paths[i] = st.readLine();
		}
		FilePath fp = new FilePath(paths);
		boolean includeNull = false;
		System.out.print("include null? [n]: ");
		String line = st.readLine();
	    if ((line.length() > 0) && (line.charAt(0) == 'y'))
			includeNull = true;
		boolean breadthFirst = false;
		System.out.print("breadth first? [n]: ");
		line = st.readLine();
	    if ((line.length() > 0) && (line.charAt(0) == 'y'))
		breadthFirst = true;
		System.out.print("number of file names: ");
		int nfiles = Integer.parseInt(st.readLine());
		// For one file, or zero or fewer, this reads a single name and uses the single-string
		// overloads.
		if (nfiles > 1)
		{
		    String[] filename = new String[nfiles];
		    for(int i = 0; i < filename.length; i++)
		    {
				System.out.print("name: ");
				filename[i] = st.readLine();
		    }
		    System.out.println("");
		    System.out.println("==== getFile with default settings:");
			printFile(fp.getFile(filename));
		    System.out.println("==== getAllFiles with default settings:");
			printFiles(fp.getAllFiles(filename));
		    System.out.println("");
		    System.out.println("==== getFile with given settings:");
			// The settings are applied only after the default run, so each group shows the default
			// results and then the chosen ones for the same input.
			fp.setIncludeNull(includeNull);
			fp.setBreadthFirst(breadthFirst);
			printFile(fp.getFile(filename));
		    System.out.println("==== getAllFiles with given settings:");
			printFiles(fp.getAllFiles(filename));
		}
		else
		{
			System.out.print("name: ");
			String filename = st.readLine();
		    System.out.println("");
		    System.out.println("==== getFile with default settings:");
			printFile(fp.getFile(filename));
		    System.out.println("==== getAllFiles with default settings:");
			printFiles(fp.getAllFiles(filename));
		    System.out.println("");
		    System.out.println("==== getFile with given settings:");
			fp.setIncludeNull(includeNull);
			fp.setBreadthFirst(breadthFirst);
			printFile(fp.getFile(filename));
		    System.out.println("==== getAllFiles with given settings:");
			printFiles(fp.getAllFiles(filename));
		}
    }

    private static void printFile(File f)
    {
		System.out.println(f == null
		    ? "null"
		    : f.toString());
    }

    private static void printFiles(File[] f)
    {
		for(int i = 0; i < f.length; i++)
		{
		    System.out.println(f[i] == null
			    ? "null"
			    : f[i].toString());
		}
    }

    private static void substTest(UtilInputStream st)
	throws Exception, Error
    {
		System.out.print("char to subst: ");
		// An empty line throws StringIndexOutOfBoundsException from charAt(0).
		char substCh = st.readLine().charAt(0);
		System.out.print("filename to subst: ");
		String fileName = st.readLine();
		System.out.print("number of subst: ");
		int nSubsts = Integer.parseInt(st.readLine());
		String substs[] = new String[nSubsts];
		for(int i = 0; i < nSubsts; i++)
		{
			System.out.print("subst: ");
			substs[i] = st.readLine();
		}
	    System.out.println("Substituting '" + substCh + "' in " + fileName
		    + " with {" + StringUtil.arrayToString(substs, ", ") + "}");
		String[] fileNames = makeFileNames(fileName, substCh, "PRE", "POST", substs);
	    System.out.println("Result is {" + StringUtil.arrayToString(fileNames, ", ") + "}");
    }

    private static void unsubstTest(UtilInputStream st)
	throws Exception, Error
    {
		System.out.println("subst char: %, pre: \"_\", post: \"\"");
		System.out.print("filename to subst: ");
		String filename = st.readLine();
		// An empty filename ends the loop.
		while (filename.length() > 0)
		{
			System.out.print("result file to unsubst: ");
			String resultFile = st.readLine();
			System.out.println("Substitution was: " +
				getSubstitution(filename, '%', "_", "", resultFile));
			System.out.print("filename to subst: ");
			filename = st.readLine();
		}
	}
}
