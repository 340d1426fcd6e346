/*
 * Declares a set of string keys and a save/load pair for moving data to and from a Hashtable by
 * class name. Each constant's value equals its own name, so a key's text and its field name always
 * match.
 */
package com.torbetix.select;

import java.util.Hashtable;

public interface MerchInstInfoDefs {
    /**
     * Keys are grouped by prefix. No two constants share a value, so keys from different groups
     * never collide in one Hashtable.
     */
    final static String MII_header = "MII_header";
    final static String MII_selectProp = "MII_selectProp";
    final static String MII_merchantRelease = "MII_merchantRelease";
    final static String MII_logsDir = "MII_logsDir";
    final static String MII_logFile = "MII_logFile";
    final static String MII_selectJar = "MII_selectJar";
    final static String MII_cryptixJar = "MII_cryptixJar";
    final static String MII_specClasses = "MII_specClasses";
    final static String MII_merchantInfo = "MII_merchantInfo";

    final static String IH_jdkVersion = "IH_jdkVersion";
    final static String IH_classPath = "IH_classPath";
    final static String IH_selectProp = "IH_selectProp";
    final static String IH_merchRel = "IH_merchRel";
    final static String IH_logsDirStart = "IH_logsDirStart";
    final static String IH_logsDirEnd = "IH_logsDirEnd";
    final static String IH_classes = "IH_classes";
    final static String IH_logsFilePath = "IH_logsFilePath";
    final static String IH_pathSeparator = "IH_pathSeparator";
    final static String IH_separator = "IH_separator";
    final static String IH_osStr = "IH_osStr";
    final static String IH_merchInfoInstId = "IH_merchInfoInstId";

    final static String CC_jarOrList = "CC_jarOrList";
    final static String CC_colStr = "CC_colStr";
    final static String CC_found = "CC_found";
    final static String CC_classes = "CC_classes";

    final static String CI_className = "CI_className";
    final static String CI_classFound = "CI_classFound";
    final static String CI_classVersion = "CI_classVersion";

    final static String FI_filename = "FI_filename";
    final static String FI_exists = "FI_exists";
    final static String FI_lastModified = "FI_lastModified";
    final static String FI_contents = "FI_contents";

    final static String DL_exists = "DL_exists";
    final static String DL_path = "DL_path";
    final static String DL_dirs = "DL_dirs";
    final static String DL_files = "DL_files";


    /**
     * Returns a Hashtable for the named class. The interface sets no rule on which keys appear or
     * on null results.
     */
    public Hashtable save(String className);

    /**
     * Counterpart of save. No checked exception is declared, so any failure must surface as an
     * unchecked one.
     */
    public void load(String className, Hashtable h);
}
