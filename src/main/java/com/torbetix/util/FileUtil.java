package com.torbetix.util;

import com.torbetix.io.CharIOBridge;
import com.torbetix.io.StreamBridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Date;

/**
A set of static utility methods for performing useful File functions
not provided in java.io.File.
*/
public abstract class FileUtil
{
    public static String RCS_REVISION = "$Revision: 1.2 $";

    static Class fileClass;

    /**
     Return true if the modification time of the given file falls between the
     given start and end times.
     */
    public static boolean fileModifiedBetween(File file, Date start, Date end)
    {
        long fileTime = file.lastModified();
        return ((start == null || fileTime >= start.getTime()) &&
            (end == null || fileTime <= end.getTime()));
    }

    public static String canonicalPath(File in)
    {
        String path = null;
        try
        {
            // The resolved Class is cached in a static field. Unsynchronised races only repeat the
            // lookup.
            Class fc = fileClass != null
                ? fileClass
                : (fileClass = classForName("java.io.File"));
            // this will fail for Java versions < 1.2
            fc.getMethod("getCanonicalPath");
            path = in.getCanonicalPath();
        }
        catch (NoSuchMethodException e) {}
        catch (IOException e)
        {
            // fall back to the absolute path
        }
        return (path != null ? path : in.getAbsolutePath());
    }

    public static int comparePath(File f1, File f2)
    {
        return comparePath(canonicalPath(f1), canonicalPath(f2));
    }

    /**
     * The result is the difference in separator-field counts when one path is a prefix of the
     * other, for example "/a/b/c" against "/a" gives 2. Unrelated paths give 0. The prefix check
     * is textual, so "/ab" counts as under "/a".
     */
    public static int comparePath(String path1, String path2)
    {
        if (path1.startsWith(path2))
        {
            return StringUtil.countFieldsIn(path1, File.separatorChar, true) -
                StringUtil.countFieldsIn(path2, File.separatorChar, true);
        }
        else if (path2.startsWith(path1))
        {
            return StringUtil.countFieldsIn(path1, File.separatorChar, true) -
                StringUtil.countFieldsIn(path2, File.separatorChar, true);
        }
        return 0;
    }

    /**
     Copy a file, or files in a directory, to another file or
     directory.
     
     @param src     the file or directory whose contents to copy
     @param dest    the destination to copy the contents to
     @param overwrite will overwrite existing files if on; throws if off
     @param recurse will copy subdirectories if on
     @return the number of files copied
     */
    public static int copy(File src, File dest, boolean overwrite, boolean recurse)
                throws IOException
    {
        return transferFiles(false, src, null, null, overwrite, recurse, dest);
    }

    /**
     Delete a file or any number of files in a directory.
     
     @param src     the file or directory whose contents to delete
     @param files   the names of the files in src to delete.
     Null means everything.
     @param overwrite if on, a missing file is silently skipped
     @param recurse will delete in subdirectories if on
     @return the number of files deleted
     */
    public static int deleteFiles(File src, String[] files, boolean overwrite, boolean recurse)
                throws IOException
    {
        return transferFiles(true, src, files, null, overwrite, recurse, null);
    }

    public static int deleteFiles(File src, FilenameFilter filter, boolean recurse)
                throws IOException
    {
        return transferFiles(true, src, null, filter, true, recurse, null);
    }

    /**
     * This serves both copy and delete. When delete is set and dest is non-null, files are copied
     * and then removed, which is a move. It returns the number of files handled; directories
     * themselves are not counted.
     */
    public static int transferFiles(boolean delete, File src, String[] files,
            FilenameFilter filter, boolean overwrite, boolean recurse,
            File dest) throws IOException
    {
        checkExists(src);

        if (src.isDirectory())
        {
            // if src is a directory, dest must be a directory too
            if (dest != null) 
            { 
                checkIsDirectory(dest); 
            }
            // if there is no files parameter, work on whatever
            // files are in this directory
            if (files == null)
            {
                // File.list returns null on an I/O error, which would make the loop throw
                // NullPointerException.
                files = filter == null
                    ? src.list()
                    : src.list(filter);
            }
            int cnt = 0;
            for (int i=0; i< files.length; ++i)
            {
                File actualFile = new File(src, files[i]);
                if (actualFile.isDirectory())
                {
                    if (recurse) 
                    {
                        // if dest is null, this means copy should be in place 
                        if (dest == null)
                        {
                            cnt += transferFiles(delete, actualFile, null, 
                                null, overwrite, recurse, null);
                        }
                        else
                        {
                            // we must first create the directory, then 
                            // move the contents of actualFile to it.
                            File newDir = new File(dest, files[i]);
                            // The mkdir result is ignored. If it fails, the recursive call's
                            // checkIsDirectory throws.
                            newDir.mkdir();
                            cnt += transferFiles(delete, actualFile, null, 
                                null, overwrite, recurse, newDir);
                        }
                        // if delete is true, delete the directory
                        if (delete == true) 
                        {
                            // This runs after the recursive delete emptied the directory;
                            // File.delete fails on a non-empty directory.
                            actualFile.delete();
                        }
                    }
                    continue;
                }
                // A named file that is missing is skipped when overwrite is on
                if (overwrite && !actualFile.exists())
                {
                    continue;
                }
                cnt += transferFiles(delete, actualFile, null, null, overwrite, recurse, dest);
            }
            return cnt;
        }

        // we know we are working on a single file

        // this should never happen, but just in case
        checkIsFile(src);

        if (dest != null)
        {
            // if we are working on a single file and the destination is a dir,
            // the destination for the files should be in the dir.
            if (dest.isDirectory())
            {
                // Both checks run before any stream is opened, so a refused overwrite leaves dest
                // unchanged.
                dest = new File(dest, src.getName());
            }
            // if overwrite is off and the destination file exists, throw
            // an IOException.
            if (!overwrite && dest.exists())
            {
                throw new IOException("'" +dest.getAbsolutePath()+"'"+" already exists");
            }
            // now, finally, do the deed
            FileInputStream fis = new FileInputStream(src);
            FileOutputStream fos = new FileOutputStream(dest);
            // The streams are not closed if pipe throws, so descriptors can leak on error.
            new StreamBridge(fis, fos).pipe();
            fis.close();
            fos.close();
        }
        if (delete)
        {
            src.delete();
        }

        return 1;
    }

    public static String getFileAsString(File file)
            throws IOException
    {
        // FileReader uses the platform default charset, and the file reader is closed after piping.
        FileReader fin = new FileReader(file);
        StringWriter sout = new StringWriter();
        try
        {
            new CharIOBridge(fin, sout).pipe();
        }
        finally
        {
            fin.close();
        }
        return sout.toString();
    }

    /**
     Only call this method when you are sure file exists in
     the filesystem.
     */
    public static void checkIsFile(File file)
        throws IOException
    {
        if (!file.isFile())
        {
            throw new IOException("'"+file.getAbsolutePath()+"' is not a file");
        }
    }

    public static void checkIsDirectory(File file)
        throws IOException
    {
        if (!file.isDirectory())
        {
            throw new IOException("'"+file.getAbsolutePath()+"' is not a directory");
        }
    }

    public static void checkExists(File file) 
        throws IOException
    {
        if (!file.exists())
        {
            throw new IOException("'"+file.getAbsolutePath()+"' does not exist");
        }
    }

    static Class classForName (String name)
    {
        try { return Class.forName(name); } 
        catch (ClassNotFoundException e)
        {
            // A missing core class is turned into an Error, so callers need not handle a checked
            // exception.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
