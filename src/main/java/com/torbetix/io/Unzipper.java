package com.torbetix.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Implements generic unzipping facility - can extract
 * files in archives (one or all), can
 * extract to file or to output stream.
 *
 * NB - the data input stream which the "unzip" operation accesses can be
 * a real zip file or is accessed just as a stream.
 */
public class Unzipper
{
    public static String RCS_REVISION = "$Revision: 1.10 $";

    /**
     * File.createTempFile needs a prefix of at least three characters; this one is paired with a
     * ".zip" suffix for the copy of stream input.
     */
    final static String tempFile = "temp";

    /**
     * This is the path that setZFile and UnzipAll open; for stream input it is the temporary copy.
     */
    String zipName = "";

    /**
     * Entry name used by UnzipFile, both to look up the entry and as the output path.
     */
    String fileName = "";

    String tempDir = "";
    String baseDir = "";

    /**
     * Where we will store the input file - used if the
     * input is a stream.
     */
    File zipTempFile;
    /**
     * Opened by every constructor and closed by ZipTempFileDelete, after which no entry can be
     * read from it.
     */
    ZipFile zfile;
    ZipEntry current;
    /**
     * The cursor that nextFile walks. It is created once per opened archive and never rewound, so
     * each entry is visited at most once per instance.
     */
    Enumeration entries;

    /**
     * Constructor - deals with the case where the data being unzipped is
     * taken from a zipFile (specified by name) .
     *
     * @param zipFileName name of specified file
     *
     * @throws IOException if can't get zip file
     */
    public Unzipper(String zipFileName)
            throws IOException
    {
        this(zipFileName, "");
    }

    /**
     * Constructor - deals with the case where the data being unzipped is
     * taken from a zipFile (specified by name) .
     *
     * @param zipFileName name of specified file
     *
     * @param name filename of expected content (relative,
     *        but prefixed with "/" if from root of zip file)
     *
     * @throws IOException if can't get zip file
     */
    public Unzipper(String zipFileName, String name)
            throws IOException
    {
        // zipName has to be set before setZFile, which opens the field rather than its argument.
        zipName  = zipFileName;
        fileName = name;
        setZFile(zipName);
    }

    /**
     * Constructor - deals with the case where the data being unzipped is
     * taken from a zipFile (specified by name), with the expected content
     * named by a file handle.
     *
     * @param zipFileName name of specified file
     *
     * @throws IOException if can't get zip file
     */
    public Unzipper(String zipFileName, File name)
            throws IOException
    {
        // Only the last path element of the File is kept as the entry name, so any directory part
        // is dropped.
        this(zipFileName, name.getName());
    }

    /**
     * Constructor - deals with the case where the data being unzipped is
     * not taken from a file but from a stream.
     *
     * @param instream containing data to be unzipped
     *
     * @param tempDirectory directory in which the temporary copy
     *        of the zip data is written
     *
     * @throws IOException if can't get file
     */
    public Unzipper (InputStream instream, String tempDirectory)
            throws IOException
    {
        // tempDir has to be set before getTempFile, which reads it to choose where the copy goes.
        setTempDir(tempDirectory);
        // Create a temporary file to hold a zip file, even
        // though nominally we're just reading a zip stream.
        zipTempFile = getTempFile();

        // Copy input stream to temporary file
        OutputStream destStream = new BufferedOutputStream(new FileOutputStream(zipTempFile.getPath(), false));
        // ZipFile needs random access to the archive's central directory at its end, so the whole
        // stream is copied to disk before any entry can be read.
        StreamBridge bridge = new StreamBridge(instream, destStream);
        bridge.pipe();
        destStream.close();  // Flush result and close file

        // Set up the filename as the temp file
        zipName = zipTempFile.getPath();
        // From here on the instance behaves as if it had been built from the temporary file's
        // name.
        setZFile(zipName);
    }

    /**
     * Constructor - deals with the case where the data being unzipped is
     * not taken from a file but from a stream.
     *
     * @param instream containing data to be unzipped
     *
     * @param fileName name of expected content (relative,
     *        but prefixed with "/" if from root of zip file)
     *
     * @param tempDir directory in which the temporary copy
     *        of the zip data is written
     *
     * @throws IOException if can't get zip file
     */
    public Unzipper(InputStream instream, String tempDir, File fileName)
            throws IOException
    {
        // The full copy of the stream happens in the delegated constructor, before the expected
        // name is recorded.
        this(instream, tempDir);
        this.fileName = fileName.getName();
    }

    /**
     * Constructor - deals with the case where the data being unzipped is
     * not taken from a file but from a stream.
     *
     * @param instream containing data to be unzipped
     *
     * @param fileName name of expected content (relative,
     *        but prefixed with "/" if from root of zip file)
     *
     * @param tempDir directory in which the temporary copy
     *        of the zip data is written
     *
     * @throws IOException if can't get zip file
     */
    public Unzipper(InputStream instream, String tempDir, String fileName)
            throws IOException
    {
        this(instream, tempDir);
        this.fileName = fileName;
    }

    /**
     * Set the ZipFile object. If this has a problem
     * we can't go any further, so pass an IOException back.
     * @param ZipFileName name of ZipFile (the zipName field is what is opened)
     *
     * @throws IOException if can't get zip file
     */
    private void setZFile (String ZipFileName)
           throws IOException
    {
        zfile = new ZipFile(zipName);
        entries = zfile.entries();
    }

    /**
     * Steps to the next file in the zip file and returns
     * a stream over its content.
     */
    public InputStream UnzipStream()
            throws IOException
    {
        // Returns null once no file entries remain, because nextFile then leaves current null.
        nextFile();
        return getCurrentFileInputStream();
    }

    /**
     * Step to next un-compressed file in zip file, skipping any
     * directories.  When no more files, this returns false.
     *
     * @return anotherFile true if another file is available.
     */
    public synchronized boolean nextFile() {
        // Clearing first means a false return always leaves no current entry, so the getters then
        // report null or zero.
        current = null;
        if (entries.hasMoreElements()) {
            ZipEntry nextEntry = null;
            do
                nextEntry = (ZipEntry)entries.nextElement();
            while (nextEntry.isDirectory() && entries.hasMoreElements());
                
            // The loop can stop on a directory when it is the last entry. That directory is not
            // taken, so an archive ending in directories still ends with false.
            if (! nextEntry.isDirectory())
                current = nextEntry;
        }

        if (current == null)
            return false;
        else
            return true;
    }

    /**
     * What's the name of the file which the instance
     * is pointing at ??
     */
    public String getCurrentFilename() {
        String fileName = null;
        if (current != null)
            fileName = current.getName();
        return fileName;
    }        

    /**
     * What File size of the file which the instance
     * is pointing at ??
     */
    public long getCurrentFileSize() {
        // Zero when there is no current entry. ZipEntry.getSize itself gives -1 when the size is
        // not known.
        long size = 0;
        if (current != null)
            size = current.getSize();
        return size;
    }        

    /**
     * Return an input stream which accesses the current file,
     * limited to the entry's size.
     */
    public InputStream getCurrentFileInputStream()
            throws IOException
    {
        UtilInputStream stream = null;
        if (current != null)
            stream = new UtilInputStream(zfile.getInputStream(current), (int)current.getSize());
        return stream;
    }        

    /**
     * Unzip the current file in the Zip stream.
     *
     * @param destFile   full name of the destination file
     *
     * @return File handle to file written
     *
     * @throws IOException if can't create file
     */
    public File unzipCurrentFile(String destFile)
            throws IOException
    {
        return unzipEntry(current, destFile);
    }

    /**
     * Unzip the current file in the Zip stream.
     * @return File handle to file written
     *
     * @throws IOException if can't create file
     */
    public File unzipCurrentFile()
            throws IOException
    {
        File file = null;
        if (current != null)
            file = unzipEntry(current, checkedFile("", current.getName()).getPath());
        return file;
    }

    /**
     * For the case where the data is actually just being treated
     * as a stream - that is to say the unzip process is
     * returning the file whose name was used to instantiate this
     * class, the UnzipFile method can be used to return
     * it.
     *
     * @return File written
     *
     * @throws IOException if can't create file
     */
    public File UnzipFile()
            throws IOException
    {
        // The expected entry name is also the output path, so the file lands under that same name
        // relative to the working directory.
        return getFile(fileName, fileName);
    }

    /**
     * Extract any entry name.
     *
     * @param name name of entry to write out  
     * (relative, but prefixed with "/" if from root of zip file)
     * @param destFile to write extracted file content
     *
     * @return File that was written
     *
     * @throws IOException if can't create file
     */
    public File getFile(String name, String destFile)
            throws IOException
    {
        // getEntry gives null for a name the archive lacks, and unzipEntry then returns null
        // without creating a file.
        ZipEntry ourEntry = zfile.getEntry(name);
        return unzipEntry(ourEntry, destFile);
    }
    
    private File unzipEntry (ZipEntry ourEntry, String destFile)
            throws IOException
    {
        File retVal = null;
        if (ourEntry != null) {
            InputStream fileStream = null;
            fileStream = zfile.getInputStream(ourEntry);

            // An existing file at destFile is truncated, not appended to.
            OutputStream destStream = new BufferedOutputStream(new FileOutputStream(destFile, false));
            StreamBridge bridge = new StreamBridge(fileStream, destStream);
            bridge.pipe();
            destStream.close();  // Flush result and close file
            fileStream.close(); // close the zip stream - need only readafull entry to release it.
            retVal = new File(destFile);
        }
        // If entry wasn't found, return silently without creating a file.
        return retVal;
    }

    /**
     * Extract all the files in the archive to the base directory and in the
     * original compressed structure.
     *
     * @throws IOException if a problem is encountered
     */
    public void UnzipAll()
            throws IOException {

        FileInputStream inStream = new FileInputStream(zipName);
        // This reads the archive afresh through its own stream, so it neither uses nor moves the
        // nextFile cursor.
        ZipInputStream input = new ZipInputStream (inStream);
        ZipEntry ze;
        OutputStream destStream = null;   // Where we'll write to
        String absPath = "";  // Current directory

        for (ze = input.getNextEntry (); ze != null; ze = input.getNextEntry ()) {
            if (ze.isDirectory ()) {
                // Entry is a directory.  Create it under the base directory.
                absPath = ze.getName();
                checkedFile(baseDir, absPath).mkdirs ();
            }
            else {
                // Entry is a file.  Prepend with the base directory and create it.
                String fileName = ze.getName ();
                File destFile = checkedFile(baseDir, fileName);
                // Parents are created for every file because an archive need not list a directory
                // entry before the files inside it, or at all.
                destFile.getAbsoluteFile().getParentFile().mkdirs();
                destStream = new BufferedOutputStream (new FileOutputStream (destFile, false));
                // ZipInputStream reports end of data at the end of each entry, so piping from the
                // shared stream copies only the current entry.
                StreamBridge bridge = new StreamBridge (input, destStream);  
                bridge.pipe ();
                destStream.close ();  // Flush result and close file
            }
        }
        input.close ();  // Close input stream
    }

    /**
     * Build the file for an archive entry under the given directory,
     * refusing entry names which resolve outside that directory.
     */
    private static File checkedFile(String base, String name)
            throws IOException
    {
        // An empty base resolves names against the working directory.
        File target = base.equals("") ? new File(name) : new File(base, name);
        // Canonical paths resolve ".." and symbolic links on both sides before they are compared.
        String rootPath = new File(base.equals("") ? "." : base).getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // The trailing separator stops a sibling sharing the prefix. With root /data/out, the path
        // /data/outside/x starts with "/data/out" but not with "/data/out/". A root already ending
        // in the separator, such as "/", is used as it is.
        String rootPrefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
        // A target equal to the root itself, as for an entry named "." or "a/..", is accepted.
        if (!targetPath.equals(rootPath) && !targetPath.startsWith(rootPrefix))
            throw new IOException("Zip entry outside target directory: " + name);
        return target;
    }

    /**
     * The archive is closed before deleting, since an open ZipFile can keep its file from being
     * removed on some platforms.
     */
    private void ZipTempFileDelete() {
        try {
            zfile.close();
        }
        catch (IOException ioException) {
            // Ignore problems with closing (can't do much!)
        }

        if (zipTempFile != null) {
            // cleanup temporary file
            zipTempFile.delete();
            // Clearing the reference makes a second call skip the delete.
            zipTempFile = null;
        }
    }

    /**
     * Handle garbage collection of any temporary files created.
     */
    protected void finalize() {
        // Runs only when the garbage collector finalizes the object, which may be late or never;
        // done or zipTidy remove the temporary copy at once.
        ZipTempFileDelete();
    }

    private File getTempFile() throws IOException {
        // An empty tempDir falls back to baseDir, or else to the working directory. In that last
        // case the field is left null, so getTempDir then returns null.
        if (tempDir.equals("") && !baseDir.equals(""))
            tempDir = baseDir;
        else if(tempDir.equals(""))
			tempDir = null;
        // createTempFile picks a name no other file has, so no pause or lock is needed.
        return File.createTempFile(tempFile, ".zip", new File(tempDir == null ? "." : tempDir));
    }

    public void zipTidy() throws IOException {
        ZipTempFileDelete();
    }

    /**
     * Same as zipTidy, for callers that cannot handle an IOException; any failure is dropped.
     */
    public void done() {
        try
            {
                zipTidy();
            }
        catch (IOException e)
            {
            }
    }

    /**
     * Change the base directory from which entries are extracted.
     */
    public void setBaseDir (String baseDir) {
        this.baseDir = baseDir;
    }

    /**
     * Change the folder where temporary files are created.
     */
    public void setTempDir (String tempDir) {
        this.tempDir = tempDir;
    }

    /**
     * Report base directory from which entries are extracted.
     */
    public String getBaseDir () {
        return this.baseDir;
    }

    /**
     * Report folder where temporary files are created.
     */
    public String getTempDir () {
        return this.tempDir;
    }
}
