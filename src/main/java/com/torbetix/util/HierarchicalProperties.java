package com.torbetix.util;

import com.torbetix.core.ArgumentException;
import com.torbetix.io.BaseIOException;
import com.torbetix.io.UtilInputStream;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * This class extends UpdateableProperties to allow a hierarchy of Properties files to be set up.<br>
 * Properties are looked for in each file in turn until/unless one is found.<br>
 * Properties put into this object directly are held in this object itself, which is then
 * searched first.
 */
public class HierarchicalProperties extends UpdateableProperties {
    public static String RCS_REVISION = "$Revision: 1.15 $";

    /** protected array of UpdateableProperties objects.  Search is linear in array elements.*/
    protected UpdateableProperties[] propsList;

    /**
     * True when property values starting with the defer prefix are to be looked up as
     * keys of further properties.
     */
    private boolean defer = false;

    /** The defer prefix char.  Used internally if defer is true */
    private char deferPrefix;

    /** Maximum number of deferrals followed, used to prevent looping in defer */
    private static int MAX_DEFER_LEVEL = 20;

    /**
     * Cache of UpdateableProperties objects shared by all HierarchicalProperties objects; if set,
     * the properties for each file are looked up in it instead of being created.
     */
    private static UpdateablePropertiesCache propsCache = null;

    /**
     * Sets the UpdateablePropertiesCache to use. Since all UpdateableProperties objects which use
     * the same resource point to the same UpdateableProperties object in the cache, caching
     * UpdateableProperties objects ensures that they all modify the same object in memory.
     * Note this must be set before any of the HierarchicalProperties objects are constructed,
     * otherwise they will not use the cache. Note that it is not possible to set the cache more
     * than once.
     *
     * @param cache The UpdateablePropertiesCache object to hold the UpdateableProperties objects.
     * @throws ArgumentException if the cache is already set.
     */
    public static void setCache(UpdateablePropertiesCache cache) throws ArgumentException {
        // The cache can be set only once and has no reset. Objects built before it was set keep
        // their own, uncached, properties objects.
        if (propsCache != null) {
            throw new ArgumentException("Cache already set");
        }

        propsCache = cache;
    }

    /**
     * Constructor.<br>
     * The array of UpdateableProperties objects must be set with setProperties or setFiles before
     * putting in, reading, or writing properties, otherwise exceptions will arise.
     */
    public HierarchicalProperties() {
    }

    /**
     * Constructor.
     *
     * @param props array of UpdateableProperties objects to use, in priority order.
     */
    public HierarchicalProperties(UpdateableProperties[] props) {
        this.setProperties(props);
    }

    /**
     * Constructor.
     * Sets up a properties object for each file in the array. The properties themselves are
     * set to not have a timeout.
     *
     * @param files array of File objects for the resources to use, in priority order.
     */
    public HierarchicalProperties(File[] files) {
        this.setFiles(files, false, -1L);
    }

    /**
     * Constructor.
     * Sets up a properties object for each file in the array, each using the given timeout.
     *
     * @param files array of File objects for the files to use, in priority order.
     * @param timeout timeout period to use for the properties object(s)
     */
    public HierarchicalProperties(File[] files, long timeout) {
        this.setFiles(files, true, timeout);
    }

    /**
     * Sets the array of properties objects to search.
     *
     * @param props array of UpdateableProperties to use, in search order.
     */
    public void setProperties(UpdateableProperties[] props) {
        this.propsList = props;
    }

    /**
     * Returns the array of UpdateableProperties objects that are being searched, in
     * search order. It is possible to use this call to obtain the underlying properties objects
     * so that they can be manipulated.
     *
     * @return The array of properties objects being used.
     */
    public UpdateableProperties[] getProperties() {
        return this.propsList;
    }

    /**
     * Sets the files to use.<br>
     * The properties themselves are set to not have a timeout.
     *
     * @param files array of File objects of the files to use, in search order.
     */
    public void setFiles(File[] files) {
        this.setFiles(files, false, -1L);
    }

    /**
     * Sets the files to use, each properties object using the given timeout.
     *
     * @param files array of File objects of the files to use, in search order.
     * @param timeout timeout period to use for the properties object(s)
     */
    public void setFiles(File[] files, long timeout) {
        this.setFiles(files, true, timeout);
    }

    /**
     * Private method to set the file list.<br>
     * If the cache is set, the properties objects are taken from it; otherwise they are
     * created, with the timeout if timed is true.
     *
     * @param files array of File objects of the files to use, in the search order.
     * @param timed true means let them use the timeout parm
     * @param timeout timeout period to use for the properties objects
     */
    private void setFiles(File[] files, boolean timed, long timeout) {
        // A null files array throws NullPointerException here. Any list set earlier, including
        // this object itself added by addThis, is replaced.
        this.propsList = new UpdateableProperties[files.length];

        FileResource f;
        Object dummy = null;

        for (int i = 0; i < files.length; i++) {
            f = new FileResource(files[i]);

            if (propsCache != null) {
                // When the cache is set, the timed and timeout arguments are ignored. The object
                // comes from the cache whatever it was configured with.
                this.propsList[i] = (UpdateableProperties)propsCache.get(f);
            } else if (timed) {
                this.propsList[i] = new UpdateableProperties(f, timeout);
            } else {
                this.propsList[i] = new UpdateableProperties(f);
            }
        }
    }

    /**
     * Returns a Properties object which is the merged result of all the internal properties objects.
     * The merged properties are obtained by iterating over the property objects from last to first,
     * and putting each key/value pair into the properties, overriding any that are already present.
     *
     * @return Properties object containing the merged properties
     */
    public synchronized Properties getMergedProperties() {
        Properties ret = new Properties();

        String key;
        boolean thisObject;
        Enumeration en;

        // The loop runs from last to first, so earlier objects overwrite later ones. The merged
        // result then matches the search order, where the first object wins.
        for (int i = this.propsList.length - 1; i >= 0; i--) {
            // When this object is in the list, the superclass methods are used. Calling
            // this.keys() here would not reach its own table directly.
            thisObject = this.propsList[i] == this ? true : false;
            // This fails with NullPointerException if neither setProperties nor setFiles has run
            // and propsList is still null.
            en = thisObject ? super.keys() : this.propsList[i].keys();

            while (en.hasMoreElements()) {
                key = (String)en.nextElement();
                ret.put(key, thisObject ? super.get(key) : this.propsList[i].get(key));
            }
        }

        return ret;
    }

    /**
     * Returns all properties with the given key.<br>
     * This method will return the value of the given key in each of the internal
     * property-objects that contain it. You can find out which file each of the returned values
     * came from by using getPropertiesInfo.
     *
     * @param key Key for the properties to retrieve.
     * @return StringList of all the values for the given key (elements will be in the order the files
     * are searched to find that property).
     */
    public StringList getProperties(String key) {
        StringList list = new StringList();
        String val;
        Object dummy = null;

        for (int i = 0; i < this.propsList.length; i++) {
            val = null;

            // Each object that has the key adds its value, so the list can hold the same value
            // more than once and has one entry per object, in search order.
            if (this.propsList[i] == this) {
                val = super.getProperty(key);
            } else {
                val = this.propsList[i].getProperty(key);
            }

            if (val != null) {
                list.append(val);
            }
        }

        return list;
    }

    /**
     * Finds and returns the key, value and location of the first occurrence of the given key.
     *
     * @param key Key for the properties to retrieve.
     * @return PropertyInfo object containing all relevant info (can be null if there is no
     * occurance of the property)
     */
    public PropertyInfo getPropertyInfo(String key) {
        String val;
        PropertyInfo ret = null;
        PropertiesLoader loader;
        Object dummy = null;

        for (int i = 0; i < this.propsList.length; i++) {
            val = null;

            if (this.propsList[i] == this) {
                val = super.getProperty(key);
            } else {
                val = this.propsList[i].getProperty(key);
            }

            if (val != null) {
                // The loader is taken from the element itself. For this object, that is the loader
                // set by setPropertiesLoader.
                loader = this.propsList[i].getPropertiesLoader();

                // When there is no loader, dir and filename are null in the result.
                ret = new PropertyInfo(key, val, loader == null ? null : loader.getPropertiesResource());

                // Only the first match is reported, which is the same object getProperty would
                // take the value from.
                break;
            }
        }

        return ret;
    }

    /**
     * Finds and returns the key, value and location of every occurrence of the given key,
     * in search order.
     *
     * @param key Key for the properties to retrieve.
     * @return PropertyInfo[] array of PropertyInfo objects (where each element represents a
     * property object in which this key was found)
     */
    public PropertyInfo[] getPropertiesInfo(String key) {
        // The array is sized for the worst case, where every object holds the key.
        Vector vec = new Vector(this.propsList.length);

        String val;
        PropertiesLoader loader;
        PropertyInfo[] ret;
        Object dummy = null;

        for (int i = 0; i < this.propsList.length; i++) {
            val = null;

            if (this.propsList[i] == this) {
                val = super.getProperty(key);
            } else {
                val = this.propsList[i].getProperty(key);
            }

            if (val != null) {
                loader = this.propsList[i].getPropertiesLoader();
                vec.addElement(new PropertyInfo(key, val, loader == null ? null : loader.getPropertiesResource()));
            }
        }

        ret = new PropertyInfo[vec.size()];
        vec.copyInto(ret);
        return ret;
    }

    /**
     * Set timeout period to be used by all properties objects (if they have PropertiesLoaders).
     *
     * @param timeout new timeout value.
     */
    public void setTimeout(long timeout) {
        Object dummy = null;
        PropertiesLoader loader;

        for (int i = 0; i < this.propsList.length; i++) {
            loader = null;

            // Objects without a loader are skipped. A later setFiles builds new objects, which do
            // not get this timeout.
            if ((loader = this.propsList[i].getPropertiesLoader()) != null) {
                loader.setTimeout(timeout);
            }
        }
    }

    /**
     * Protected method which puts "this" at the front of the array of properties if it is not
     * already first, so that the writable properties are searched first.
     */
    protected void addThis() {
        // This object is put first, so values put into it override every file. The length check
        // avoids reading element 0 of an empty array. If this object is already in the list at a
        // later position, it is added again at the front.
        if (this.propsList.length == 0 || this.propsList[0] != this) {
            // This fails with NullPointerException when no list has been set.
            UpdateableProperties[] newList = new UpdateableProperties[this.propsList.length + 1];

            newList[0] = this;

            for (int i = 0; i < this.propsList.length; i++) {
                newList[i + 1] = this.propsList[i];
            }

            this.propsList = newList;
        }
    }

    /**
     * Calls forceReload on all Properties objects (see UpdateableProperties.forceReload).
     */
    public synchronized void forceReload() {
        // The superclass call for this object avoids recursing into this override.
        for (int i = 0; i < this.propsList.length; i++) {
            if (this.propsList[i] == this) {
                super.forceReload();
            } else {
                this.propsList[i].forceReload();
            }
        }
    }

    /**
     * Returns true if at least one Properties object reports a loader exception
     * (see UpdateableProperties.loaderHadException).
     *
     * @return true if any loader had an exception, otherwise false
     */
    public boolean loaderHadException() {
        for (int i = 0; i < this.propsList.length; i++) {
            // The search stops at the first object that reports an exception.
            if (this.propsList[i] == this ? super.loaderHadException() : this.propsList[i].loaderHadException()) {
                return true;
            }
        }

        return false;
    }

    /**
     * If loaderHadException (i.e. last io operation by the propertiesLoader on any of the
     * Properties objects failed) then returns a PropertiesIOException for that exception.<br>
     * Will return null if no exception.<br>
     * The exception string is the concatenation of the strings of all the loader exceptions.
     *
     * @return PropertiesIOException representing the exception if last loader operation failed;
     * otherwise null.
     */
    public PropertiesIOException getLoaderException() {
        String str = "";
        PropertiesIOException retEx;

        for (int i = 0; i < this.propsList.length; i++) {
            // Unlike loaderHadException, this checks every object, so each failing object
            // contributes its exception text. The texts are joined with no separator.
            if (this.propsList[i] == this ? super.loaderHadException() : this.propsList[i].loaderHadException()) {
                str +=
                    (this.propsList[i] == this ?
                    super.getLoaderException().toString() : this.propsList[i].getLoaderException().toString());
            }
        }

        // An empty string is taken to mean no loader failed. A failing object whose exception text
        // is empty would therefore also give null.
        if (str.length() == 0) {
            retEx = null;
        } else {
            retEx = new PropertiesIOException(str);
        }

        return retEx;
    }

    /**
     * Sets the Properties objects propertiesLoader field (adds this to the propsList array
     * if it is not there).
     *
     * @param loader PropertiesLoader to use - specifies location etc. of the Properties
     */
    public void setPropertiesLoader(PropertiesLoader loader) {
        // This object must be in the list before the loader is set, otherwise properties loaded
        // from the loader would never be searched.
        this.addThis();
        super.setPropertiesLoader(loader);
    }

    /**
     * Sets the Properties to the supplied Properties object.
     *
     * @param props Properties object to use.
     */
    public synchronized void setProperties(Properties props) {
        // addThis runs before the superclass call, so the new properties are searched first as
        // soon as they are set.
        this.addThis();
        super.setProperties(props);
    }

    /**
     * Merges the supplied properties into this object's own (writable) properties
     * (see UpdateableProperties.doMerge).
     *
     * @param tempProperties properties to merge.
     * @throws PropertiesIOException If the merge fails.
     */
    public synchronized void doMerge(Properties tempProperties) throws PropertiesIOException {
        this.addThis();    // make sure this in the file array (add to array, first position)
        super.doMerge(tempProperties);
    }

    /**
     * Merges the supplied properties into this object's own (writable) properties
     * (see UpdateableProperties.doMerge).
     *
     * @param tempProperties properties to merge.
     * @param deleteKeys list passed on to UpdateableProperties.doMerge.
     * @throws PropertiesIOException If the merge fails.
     */
    public synchronized void doMerge(Properties tempProperties,
                                     StringList deleteKeys) throws PropertiesIOException {
        this.addThis();    // make sure this in the file array (add to array, first position)
        super.doMerge(tempProperties, deleteKeys);
    }

    /**
     * Returns the value corresponding to the supplied <code>key</code> from the first properties
     * object that contains it, following deferrals if they are set.
     *
     * @param key the key identifying the required property
     * @return the value of the supplied key or null
     */
    public String getProperty(String key) {
        // Lookups go through the deferral rules when they are on. Use getPropertyNoDefer for the
        // stored value.
        return this.getProperty(key, false);
    }

    /**
     * Loads properties from the <code>InputStream</code> into this object's own (writable)
     * properties.
     *
     * @param inStream <code>InputStream</code> object from which the properties are read.
     * @exception IOException if an I/O error occurs
     */
    public synchronized void load(InputStream inStream) throws IOException {
        this.addThis();    // make sure this in the file array (add to array, first position)
        super.load(inStream);
    }

    /**
     * Returns an enumeration of all the keys in all the property lists.
     *
     * @return an enumeration of all the keys in all the property lists.
     */
    public Enumeration propertyNames() {
        // The names come from the merged copy, so keys from every object are included, each once.
        Properties props = this.getMergedProperties();
        return props.propertyNames();
    }

    /**
     * Adds the provided key/value pair to this object's own (writable) properties.<br>
     * Note that this method ensures that this is first in the list of Properties
     * objects.
     *
     * @param key the key to be placed into this writable properties list.
     * @param value the value corresponding to key.
     * @return the previous value of the specified key in this property list, or <code>null</code>
     * if it did not have one.
     */
    public synchronized Object put(Object key, Object value) {
        this.addThis();    // make sure this in the file array (add to array, first position)
        // The key and value go into this object's own table only. The files are never written by
        // put.
        return super.put(key, value);
    }

    /**
     * Clone is not supported; always throws IllegalStateException.
     */
    public synchronized Object clone() {
        throw new IllegalStateException("Clone not yet implemented for HierarchicalProperties");
    }

    /**
     * "Sets on" the deferral of properties. After this is called, a value starting with the
     * prefix char is taken as the key of another property, whose value is returned instead
     * (repeatedly). A value starting with two prefix chars is returned with one of them removed.
     *
     * @param defPfx char prefix which indicates that property values should be deferred; e.g. this
     * could be '@'. See getProperty(String, boolean).
     */
    public void setDefer(char defPfx) {
        this.defer = true;
        this.deferPrefix = defPfx;
    }

    /**
     * "Sets off" the deferral of properties. After this is called values are returned
     * as they are stored.
     */
    public void setNoDefer() {
        this.defer = false;
    }

    /**
     * Returns the value corresponding to the supplied <code>key</code> from the first properties
     * object that contains it, with no deferral.
     *
     * @param key the key identifying the required property
     * @return the value of the supplied key or null
     */
    public String getPropertyNoDefer(String key) {
        return this.getProperty(key, true);
    }

    /**
     * Returns the value corresponding to the supplied <code>key</code> from the first properties
     * object that contains it. If deferral is on, values starting with the defer prefix are
     * looked up as keys in turn; if MAX_DEFER_LEVEL deferrals are followed, null is returned.
     *
     * @param key the key identifying the required property
     * @param ignoreDefer just use key (do not hunt for properties to defer to)
     * @return the value of the supplied key or null
     */
    protected String getProperty(String key, boolean ignoreDefer) {
        // ignoreDefer wins over the defer setting, so getPropertyNoDefer always returns the stored
        // value.
        boolean doDefer = this.defer && !ignoreDefer;

        int level = 0;

        String retStr = this.doGetProperty(key);

        if (doDefer) {
            boolean doSubstitute;

            // Each pass follows one deferral. For example, with prefix '@', a=@b and b=c,
            // getProperty("a") gives "c" after one step, and a=@@x gives "@x".
            while (level < this.MAX_DEFER_LEVEL) {
                doSubstitute = true;

                // A missing or empty value ends the chain. If a deferred key is missing, the
                // result is null.
                if (retStr == null || retStr.length() == 0) {
                    break;
                } else if (retStr.charAt(0) != this.deferPrefix) {
                    doSubstitute = false;
                } else {
                    // The prefix is stripped before the doubled-prefix check. That way "@@x" is
                    // returned as "@x" without a further lookup, and a lone "@" is looked up as
                    // the empty key.
                    retStr = retStr.substring(1);

                    if (retStr.length() > 0 && retStr.charAt(0) == this.deferPrefix) {
                        doSubstitute = false;
                    }
                }

                if (doSubstitute) {
                    retStr = this.doGetProperty(retStr);
                    level++;
                } else {
                    break;
                }
            }

            // Reaching the limit means a chain of MAX_DEFER_LEVEL deferrals, which includes any
            // loop such as a=@b, b=@a. Null is returned in that case.
            if (level == this.MAX_DEFER_LEVEL) {
                retStr = null;
            }
        }

        return retStr;
    }

    /**
     * Private method to return first property request from the underlying properties
     *
     * @param key property key to retrieve
     * @return value of property starting from beginning of the list
     */
    private String doGetProperty(String key) {
        String retStr = null;

        for (int i = 0; i < this.propsList.length; i++) {
            // The first non-null value wins, so objects later in the list are hidden for this key.
            retStr = (this.propsList[i] == this) ? super.getProperty(key) : this.propsList[i].getProperty(key);

            if (retStr != null) {
                break;
            }
        }

        return retStr;
    }

    /**
     * Returns merged properties (from getMergedProperties) as a String representation.
     *
     * @return The merged set of properties (for this and all the files).
     */
    public String toString() {
        Properties props = this.getMergedProperties();
        return props.toString();
    }

    /**
     * Returns a string representing all underlying property files and the
     * property contents, in semi-user friendly way.
     *
     * @return String containing all relevant info
     */
    public String toDebugString() {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(this.propsList.length == 1 ? "There is " +
                    this.propsList.length +
                    " property object\n" : "There are " + this.propsList.length + " properties objects\n");

        String filename = "";

        PropertiesLoader pl;

        for (int i = 0; i < this.propsList.length; i++) {
            // The loader is read from the element itself, so this object shows its own loader's
            // resource.
            pl = this.propsList[i].getPropertiesLoader();

            if (pl == null) {
                filename = "not set";
            } else {
                filename = pl.getPropertiesResource() == null ? "not set" : pl.getPropertiesResource().getName();
            }

            sbuf.append("File " +
                        filename +
                        ":\n    " +
                        (this.propsList[i] == this ?
                        super.toString() : this.propsList[i].toString()) +
                        "\n");
        }

        return sbuf.toString();
    }

    /**
     * Class to embody all information about a property from a HierarchicalProperties file
     */
    public static class PropertyInfo {
        private String key;
        private String value;
        private String dir;
        private String filename;

        /**
         * Private constructor from explicit key, value, directory and file name.
         */
        private PropertyInfo(String key, String value, String dir, String filename) {
            this.key = key;
            this.value = value;
            this.dir = dir;
            this.filename = filename;
        }

        /**
         * Private constructor used to create object from key/value information, and information
         * obtainable from a ResourceInfo object.
         */
        private PropertyInfo(String key, String value, ResourceInfo rInfo) {
            this.key = key;
            this.value = value;
            // The directory is the resource base. The filename comes from the leaf name.
            this.dir = rInfo == null ? null : rInfo.getBase().getPath();
            this.filename = rInfo == null ? null : rInfo.getLeaf();
        }

        /**
         * Return key from property.
         *
         * @return key
         */
        public String getKey() {
            return this.key;
        }

        /**
         * Return value from property.
         *
         * @return value
         */
        public String getValue() {
            return this.value;
        }

        /**
         * Return directory of the file.
         *
         * @return dir
         */
        public String getDir() {
            return this.dir;
        }

        /**
         * Return filename of the file.
         *
         * @return filename
         */
        public String getFilename() {
            return this.filename;
        }

        /**
         * Returns a string representing the property info
         *
         * @return String containing all relevant info
         */
        public String toDebugString() {
            StringBuffer sbuf = new StringBuffer();

            sbuf.append(  "Key="
                        + this.key
                        + "; Value="
                        + this.value
                        + "; Dir="
                        + this.dir
                        + "; File="
                        + this.filename);

            return sbuf.toString();
        }
    }

    /**
     * Filename filter accepting names that start with a given prefix; only needed for
     * internal testing.
     */
    static class TestFilter implements FilenameFilter {
        /**
         * String used to filter files under the directory
         */
        private String prefix = "";

        /**
         * Constructor. Sets the filter to use.
         * @param prefix prefix accepted file names must start with.
         */
        public TestFilter(String prefix) {
            this.prefix = prefix;
        }

        /**
         * Checks if file has the prefix at start
         */
        public boolean accept(File dir, String fileName) {
            // A null prefix throws NullPointerException here.
            return (fileName.startsWith(this.prefix) ? true : false);
        }
    }

    /**
     * Internal test method
     */
    static void testGetProps(UtilInputStream reader, HierarchicalProperties props) throws IOException {
        String propName = "";

        System.out.print("Name of property to get [CR to finish]: ");

        // The loop ends on an empty line. A null from readLine at end of input would throw
        // instead.
        while ((propName = reader.readLine()).length() > 0) {
            System.out.println("  value=" + props.getProperty(propName));

            System.out.print("  all values=");
            StringList values = props.getProperties(propName);
            System.out.println(StringUtil.listToString(values, ", "));

            System.out.println("  Locations:");
            PropertyInfo[] pis = props.getPropertiesInfo(propName);

            for (int i = 0; i < pis.length; i++) {
                System.out.println("  value=" + pis[i].getValue());
                System.out.println("    dir=" + pis[i].getDir() + ", file=" + pis[i].getFilename());
            }

            System.out.print("Name of property to get [CR to finish]: ");
        }
    }

    /**
     * Test code for debugging.
     */
    public static void main(String[] args) {
        UtilInputStream reader = new UtilInputStream(System.in);
        String inStr = "";

        try {
            if (args.length < 2) {
                System.out.println("Usage: HierarchicalProperties timeout [dir]...\n" +
                                   "\n" +
                                   "timeout: timeout to apply to UpdateableProperties (secs)\n" +
                                   "[dir..]: directories to use for file path");

                System.exit(1);
            }

            System.out.println("============================================\n" +
                               "============================================\n" +
                               "============================================\n" +
                               "HierarchicalProperties Test\n" +
                               "============================================\n");

            int timeout = Integer.parseInt(args[0]);

            System.out.println("Timeout: " + timeout);

            // The first argument is the timeout in seconds. All other arguments are directories
            // for the file path.
            String[] files = new String[args.length - 1];
            System.out.println("File path:");

            if (args.length == 1) {
                System.out.println("   no directories specified - will use empty file path");
            }

            for (int i = 1; i < args.length; i++) {
                System.out.println("    " + args[i]);
                files[i - 1] = args[i];
            }

            FilePath fp = new FilePath(files);

            System.out.print("Cache the UpdateableProperties? [n]: ");
            String answer = reader.readLine();
            UpdateablePropertiesCache cache = null;

            if (answer.length() > 0 && (answer.startsWith("Y") || answer.startsWith("y"))) {
                cache = new UpdateablePropertiesCache();
                System.out.println("Cache = " + cache);
                HierarchicalProperties.setCache(cache);
            }

            while (true) {
                // first pass runs without asking; later passes ask whether to continue
                if (inStr == "") {
                    inStr = "yes";
                } else {
                    inStr = reader.readLine();
                }

                if (inStr.length() == 0) {
                    break;
                }

                System.out.println("Please provide one or more fileNames to search for");

                String fileName = "";
                Vector fNames = new Vector(4);

                System.out.print("file name: ");

                while ((fileName = reader.readLine()).length() > 0) {
                    fNames.addElement(fileName);
                    System.out.print("file name: ");
                }

                String[] fileNames = new String[fNames.size()];
                fNames.copyInto(fileNames);

                // Files matched in the path become the hierarchy, in the order FilePath returns
                // them.
                HierarchicalProperties props = new HierarchicalProperties(fp.getAllFiles(fileNames));
                System.out.println(" - properties constructed");

                System.out.print("Do you want properties to defer? (if so, uses @ for defer char) [n]: ");
                answer = reader.readLine();

                if (answer.startsWith("y") || answer.startsWith("Y")) {
                    System.out.println("Setting defer");
                    props.setDefer('@');
                }

                System.out.println("\n" + "==========================================");

                System.out.println("Put some new properties in - they will appear in \"this\" ");

                String propName = "";
                String propValue = "";

                System.out.print("Name of property to put [CR to finish]: ");

                while ((propName = reader.readLine()).length() > 0) {
                    System.out.print("Value to put: ");
                    props.put(propName, reader.readLine());
                    System.out.print("Name of property to put [CR to finish]: ");
                }

                System.out.println("\n" + "==========================================");

                HierarchicalProperties.testGetProps(reader, props);

                System.out.println("\n" + "==========================================");

                System.out.print("Name of file loader to add [CR to skip]: ");

                String loaderFileName = reader.readLine();

                if (loaderFileName.length() > 0) {
                    System.out.println("Adding loader - if this file exists then \n" +
                                       "the properties in the file will replace those in the \n" +
                                       "writable properties (i.e. those you have added). If \n" +
                                       "it does not exist then the new properties will be \n" +
                                       "saved to the new file.");

                    try {
                        props.setPropertiesLoader(new PropertiesLoader(loaderFileName, timeout));
                    } catch (Exception exRet) {
                        System.out.println("\n" + "**** Caught exception: " + exRet.toString());
                    }
                }

                System.out.println("\n" + "==========================================");

                System.out.println("Again, put some new properties in - they will appear in \"this\"");

                System.out.print("Name of property to put [CR to finish]: ");

                while ((propName = reader.readLine()).length() > 0) {
                    System.out.print("Value to put: ");
                    props.put(propName, reader.readLine());
                    System.out.print("Name of property to put [CR to finish]: ");
                }

                System.out.println("\n" + "==========================================");

                HierarchicalProperties.testGetProps(reader, props);

                System.out.println("\n" + "==========================================");

                System.out.println("Get all property names and their values using getProperty" +
                                   "(will see all values)");

                Enumeration props_en = props.propertyNames();

                while (props_en.hasMoreElements()) {
                    propName = (String)props_en.nextElement();
                    System.out.println("  " + propName + "=" + props.getProperty(propName));
                }

                System.out.println("\n" + "==========================================");

                System.out.println("Enumerate all property names and their values using get \n" +
                                   "(will see non-null only for those explicit put in \"this\")");

                props_en = props.propertyNames();

                while (props_en.hasMoreElements()) {
                    propName = (String)props_en.nextElement();
                    // get reads only this object's own table, so values held in the files show as
                    // null.
                    System.out.println("  " + propName + "=" + props.get(propName));
                }

                System.out.println("\n" + "==========================================");

                PropertiesLoader pl = props.getPropertiesLoader();
                System.out.println("Resource for writable props=" +
                                   (pl == null ? null : pl.getPropertiesResource()));

                // Commit the writable properties
                try {
                    System.out.print("Now do commit (this will use save and will write the writable properties \n" +
                                     "if it can)...");
                    props.doCommit();
                    System.out.println("... done");
                } catch (PropertiesIOException e) {
                    System.out.println("\nPropertiesIOException thrown on commit");
                }

                // Report whether any loader had a problem accessing its file
                if (props.loaderHadException()) {
                    BaseIOException ex = props.getLoaderException();
                    System.out.println("Loader had exception: " + (ex == null ? "null" : ex.toString()));
                } else {
                    System.out.println("Loader did not have exception");
                }

                System.out.println("\n" + "==========================================");

                System.out.println("Print properties using props.toString (all of them):");
                System.out.println(props.toString());

                System.out.println("\n" + "==========================================");

                System.out.println("Print properties using list (only this):");
                props.list(System.out);

                System.out.println("\n" + "==========================================");

                System.out.println("Print properties using save \n" + "(only this, in properties file format):");
                // save writes only this object's own table, not the files.
                props.save(System.out, "Test Properties Header");

                System.out.println("\n" + "==========================================");

                System.out.println("Print the merged properties \n" +
                                   "(all of them, in properties file format):");
                props.getMergedProperties().save(System.out, "Test Properties Header");

                System.out.println("\n" + "==========================================");

                System.out.println("Debug string:");
                System.out.println(props.toDebugString());

                System.out.println("\n" + "==========================================");

                System.out.print("Continue with another HierarchicalProperties? [CR to finish]: ");
            } // End of while (true)

            return;
        } catch (Error e) {
            System.out.println("Caught Error: ");
            System.out.println("  string is: " + e.toString());
            e.printStackTrace();
            return;
        } catch (Exception e) {
            System.out.println("Caught Exception: ");
            System.out.println("  string is: " + e.toString());
            e.printStackTrace();
            return;
        }
    }
}
