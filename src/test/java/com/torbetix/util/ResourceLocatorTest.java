/*
 * Checks that each kind of resource (a plain file, an entry in a zip archive and a class-path
 * resource) reports whether it exists and yields its bytes. Also checks how FileUtil.deleteFiles
 * treats a name with no file, according to its third argument.
 */
package com.torbetix.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourceLocatorTest
{
    @TempDir
    File dir;

    /**
     * Reads the whole stream into a String in the platform charset, which suffices for the ASCII
     * content here; try-with-resources closes the stream.
     */
    static String text(ResourceInfo resource) throws Exception
    {
        try (InputStream in = resource.getInputStream()) { return new String(in.readAllBytes()); }
    }

    @Test
    void fileZipAndClassPathResourcesFindTheirData() throws Exception
    {
        Files.writeString(new File(dir, "x.properties").toPath(), "from=file");
        FileResource file = new FileResource(dir, "x.properties");
        assertTrue(file.exists());
        assertEquals("from=file", text(file));
        assertFalse(new FileResource(dir, "y.properties").exists());

        File zip = new File(dir, "conf.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("conf/x.properties"));
            out.write("from=zip".getBytes());
        }
        // The entry was stored as "conf/x.properties" but is looked up with File.separator, so
        // ZipResource must accept the platform separator; "conf/none" checks a missing entry.
        ZipResource entry = new ZipResource(zip, "conf" + File.separator + "x.properties");
        assertTrue(entry.exists());
        assertEquals("from=zip", text(entry));
        assertFalse(new ZipResource(zip, "conf/none").exists());

        ClassPathResource onPath = new ClassPathResource("ConnectionPool.currency.properties");
        assertTrue(onPath.exists());
        // The class-path resource must be on the test class path and name the H2 driver.
        assertTrue(text(onPath).contains("driver=org.h2.Driver"));
    }

    @Test
    void deleteWithOverwriteSkipsAMissingFile() throws Exception
    {
        File present = new File(dir, "present");
        Files.writeString(present.toPath(), "x");
        // With the third argument true the missing name is skipped and the count covers only files
        // deleted, 1 here; with it false the same missing name raises IOException.
        assertEquals(1, FileUtil.deleteFiles(dir, new String[] {"missing", "present"}, true, false));
        assertFalse(present.exists());
        assertThrows(java.io.IOException.class,
            () -> FileUtil.deleteFiles(dir, new String[] {"missing"}, false, false));
    }
}
