/*
 * Exercises the package's property classes against real files in a JUnit temporary directory.
 * Covered are reloading and committing, layered lookup with deferred references, merging, a
 * caching variant, a resource bundle that merges and deletes in one call, and a timed cache. Each
 * test writes its files with write, builds the object under test, then checks both the object's
 * view and, through read, what is on disk.
 */
package com.torbetix.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReloadingPropertiesTest
{
    @TempDir
    File dir;

    /**
     * Files.writeString truncates by default, so a second call with the same name rewrites that
     * file in place rather than appending.
     */
    File write(String name, String text) throws Exception
    {
        File f = new File(dir, name);
        Files.writeString(f.toPath(), text);
        return f;
    }

    /**
     * Loads the file anew on each call, so an assertion sees what was written to disk, not what
     * the object holds in memory.
     */
    static Properties read(File f) throws Exception
    {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) { p.load(in); }
        return p;
    }

    @Test
    void updateablePropertiesReloadsAChangedFileAndCommits() throws Exception
    {
        File f = write("a.properties", "colour=red\n");
        UpdateableProperties props = new UpdateableProperties(f.getPath(), 1);
        assertEquals("red", props.getProperty("colour"));

        write("a.properties", "colour=blue\n");
        // Moves the modification time 5000 ms ahead so the rewritten file looks newer even where
        // the file system keeps times at a coarse grain.
        f.setLastModified(f.lastModified() + 5000);
        props.forceReload();
        assertEquals("blue", props.getProperty("colour"));

        props.put("size", "9");
        props.doCommit();
        // The committed file must hold both the added key and the value reloaded before it, so
        // commit writes the whole set.
        assertEquals("9", read(f).getProperty("size"));
        assertEquals("blue", read(f).getProperty("colour"));
    }

    @Test
    void hierarchicalPropertiesResolveThroughLayersMergeAndCommit() throws Exception
    {
        File top = write("top.properties", "name=top\ngreeting=@word\n");
        File base = write("base.properties", "name=base\nword=hello\nonly=base\n");
        // Layers are searched in array order: "name" is in both files and resolves to top's value,
        // while "only" falls through to base, and getPropertyInfo reports the directory of the
        // file that supplied it.
        HierarchicalProperties props = new HierarchicalProperties(new File[] {top, base});
        assertEquals("top", props.getProperty("name"));
        assertEquals("base", props.getProperty("only"));
        assertEquals(dir.getAbsolutePath(), props.getPropertyInfo("only").getDir());

        // With '@' as the defer mark, greeting=@word is resolved as key "word", giving "hello";
        // getPropertyNoDefer returns the stored text unchanged.
        props.setDefer('@');
        assertEquals("hello", props.getProperty("greeting"));
        assertEquals("@word", props.getPropertyNoDefer("greeting"));

        Properties change = new Properties();
        change.put("name", "merged");
        props.doMerge(change);
        assertEquals("merged", props.getProperty("name"));
        // The merge changes only the in-memory value: base.properties on disk still says "base".
        assertEquals("base", read(base).getProperty("name"));

        File own = new File(dir, "own.properties");
        // Commit goes to the loader set here, a file that is none of the layers.
        props.setPropertiesLoader(new PropertiesLoader(own.getPath()));
        props.doCommit();
        assertEquals("merged", read(own).getProperty("name"));
    }

    @Test
    void cachingHierarchicalPropertiesKeepDeferredAndStoredValuesApart() throws Exception
    {
        File f = write("c.properties", "a=@b\nb=c\n");
        CachingHierarchicalProperties props = new CachingHierarchicalProperties(new File[] {f});
        props.setDefer('@');
        assertEquals("c", props.getProperty("a"));
        assertEquals("@b", props.getPropertyNoDefer("a"));
        // Asking again after the raw read shows that the raw "@b" does not replace the resolved
        // "c" for later deferred lookups.
        assertEquals("c", props.getProperty("a"));
    }

    @Test
    void reloadingBundleMergesDeletesAndSavesInOneUpdate() throws Exception
    {
        File f = write("rates.properties", "GBP_USD=1.5\n");
        ReloadingPropertyResourceBundle bundle = new ReloadingPropertyResourceBundle(f.getPath());
        assertEquals("1.5", bundle.getString("GBP_USD"));

        Properties change = new Properties();
        change.put("GBP_EUR", "1.2");
        // One call adds GBP_EUR and removes GBP_USD, and both changes reach the file as well as
        // the bundle.
        bundle.doMergeDeleteUpdate(change, new StringList(new String[] {"GBP_USD"}));
        assertEquals("1.2", bundle.getString("GBP_EUR"));
        assertThrows(java.util.MissingResourceException.class, () -> bundle.getString("GBP_USD"));
        assertEquals("1.2", read(f).getProperty("GBP_EUR"));
        assertNull(read(f).getProperty("GBP_USD"));
    }

    @Test
    void cacheEntryExpires() throws Exception
    {
        Cache cache = new Cache(1000);
        cache.put("k", "v");
        assertEquals("v", cache.get("k"));
        // The 1300 ms sleep outlasts the 1000 given to the constructor with room to spare, so get
        // must then report the entry gone as null.
        Thread.sleep(1300);
        assertNull(cache.get("k"));
    }
}
