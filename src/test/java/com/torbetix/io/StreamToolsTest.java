/*
 * Checks the byte stream tools of the io package with in-memory and temporary-folder data. It
 * covers tee streams that duplicate what passes through them, a byte cache that moves its data to
 * a file past a size limit, and an unzipper that extracts one entry, the first entry of a stream,
 * or a whole archive. Each test builds its own input, so the tests share no state. JUnit's TempDir
 * gives each file-based test a fresh directory that is removed afterwards.
 */
package com.torbetix.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamToolsTest {

    @Test
    void teeStreamsCopyWhatPasses() throws Exception {
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        TeeInputStream in = new TeeInputStream(new ByteArrayInputStream("abcdef".getBytes()), copy);
        byte[] buf = new byte[4];
        // The single-byte read and the four-byte block read both pass through the tee, so the copy
        // holds the five bytes consumed so far and not the unread "f".
        assertEquals('a', in.read());
        assertEquals(4, in.read(buf));
        assertEquals("abcde", copy.toString());

        ByteArrayOutputStream first = new ByteArrayOutputStream(), second = new ByteArrayOutputStream();
        // Every write goes to both targets, and the two asserts after close show that single-byte
        // and array writes reach each one in order.
        TeeOutputStream out = new TeeOutputStream(first, second);
        out.write('x');
        out.write("yz".getBytes());
        out.close();
        assertEquals("xyz", first.toString());
        assertEquals("xyz", second.toString());
    }

    @Test
    void byteDataCacheSpillsToItsFolderAndReadsBackWhole(@TempDir Path dir) throws Exception {
        // The pattern i*7 is truncated to a byte and repeats. A misplaced window or offset
        // therefore shows up as a wrong byte instead of passing by chance.
        byte[] data = new byte[50000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        // The limit of 8192 is far below 50000 bytes, so the writes must push the cache onto the
        // file system in the given folder. Writing 1000 bytes first and then 49000 means the total
        // crosses the limit inside the second write.
        ByteDataCache cache = new ByteDataCache(8192, dir.toString());
        OutputStream out = cache.getOutputStream();
        out.write(data, 0, 1000);
        out.write(data, 1000, data.length - 1000);
        out.close();
        assertTrue(cache.usingFileSystem());
        // Exactly one file is expected in the folder for the data that no longer fits in memory.
        assertEquals(1, dir.toFile().list().length);
        assertEquals(data.length, cache.size());
        assertArrayEquals(data, cache.getData());
        assertArrayEquals(data, cache.getInputStream().readAllBytes());
        // single bytes from the file part: one window, one below it, one past its end
        for (int at : new int[] {40000, 9000, 49999})
            assertEquals(data[at], cache.getData(at));
        // done() must remove that file, which the empty folder listing after it confirms.
        cache.done();
        assertEquals(0, dir.toFile().list().length);
    }

    /**
     * Builds a small archive with top.txt at the root and sub/inner.txt below it. When
     * folderEntries is true, an explicit "sub/" entry comes between them. The file name is taken
     * from the flag, so the two variants can sit in one folder without overwriting each other.
     */
    private static File zip(Path dir, boolean folderEntries) throws Exception {
        File zip = dir.resolve(folderEntries + ".zip").toFile();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("top.txt"));
            z.write("top".getBytes());
            if (folderEntries)
                z.putNextEntry(new ZipEntry("sub/"));
            z.putNextEntry(new ZipEntry("sub/inner.txt"));
            z.write("inner".getBytes());
        }
        return zip;
    }

    @Test
    void unzipperExtractsOneEntry(@TempDir Path dir) throws Exception {
        File zip = zip(dir, true);
        Unzipper one = new Unzipper(zip.getPath());
        // getFile extracts only the named entry to the given path and returns that file.
        File got = one.getFile("sub/inner.txt", dir.resolve("one.txt").toString());
        assertEquals("inner", Files.readString(got.toPath()));
        one.done();

        try (InputStream in = new FileInputStream(zip)) {
            // Built from a stream plus a work folder. The test expects UnzipStream to return the
            // contents of the first entry, which is top.txt here.
            Unzipper fromStream = new Unzipper(in, dir.toString());
            assertEquals("top", new String(fromStream.UnzipStream().readAllBytes()));
            fromStream.done();
        }
    }

    @Test
    void unzipperExtractsWholeArchiveWithSubfolders(@TempDir Path dir) throws Exception {
        // with and without folder entries, into a base directory that does not exist yet
        for (boolean folderEntries : new boolean[] {true, false}) {
            // The target folder does not exist yet. UnzipAll must therefore create it and the sub
            // folder, even for the archive that has no "sub/" entry.
            Path target = dir.resolve("out-" + folderEntries);
            Unzipper all = new Unzipper(zip(dir, folderEntries).getPath());
            // the base directory is given without a trailing separator
            all.setBaseDir(target.toString());
            all.UnzipAll();
            all.done();
            assertEquals("top", Files.readString(target.resolve("top.txt")));
            assertEquals("inner", Files.readString(target.resolve("sub/inner.txt")));
        }
    }
}
