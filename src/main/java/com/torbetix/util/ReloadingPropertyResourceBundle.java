package com.torbetix.util;

import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Property Resource Bundle which reloads the properties file whenever the access is made after
 * a timeout period.
 *
 */
public class ReloadingPropertyResourceBundle
   extends ResourceBundle
   implements Configuration
{
   public static String RCS_REVISION = "$Revision: 1.17 $";

   /**
    * Null after the no-argument constructor; lookups, keys and updates then throw
    * NullPointerException, while resourceExists returns false.
    */
   private UpdateableProperties update;

   /**
    * Default constructor, but needs a timeout interval too.
    *
    * @param resourceFile the path to the file
    * @param timeout timeout period in seconds (for Properties checking)
    */
   public ReloadingPropertyResourceBundle(String resourceFile, long timeout)
   {
      update = new UpdateableProperties(resourceFile, timeout);
   }

   /**
    * Constructor without any properties set up.
    */
   public ReloadingPropertyResourceBundle()
   {}

   /**
    * Constructor with a PropertiesLoader.
    *
    * @param loader existing PropertiesLoader.
    */
   public ReloadingPropertyResourceBundle(PropertiesLoader loader)
   {
      update = new UpdateableProperties(loader);
   }

   /**
    * Constructor, but leaves the default timeout value.
    *
    * @param resourceFile the path to the file
    */
   public ReloadingPropertyResourceBundle(String resourceFile)
   {
      update = new UpdateableProperties(resourceFile);
   }

   /**
    * Get the value given the key.
    *
    * @param key the resource key to get.
    * @return the resource value, or null if it cannot be found
    */
   public String getConfigValue(String key)
   {
      String value = null;

      try
      {
         value = getString(key);
      }
      catch (java.util.MissingResourceException e)
      {
      }

      return value;
   }

   /**
    * Get the value given the key.
    */
   protected Object handleGetObject (String key)
      throws java.util.MissingResourceException
   {
      String      value = update.getProperty(key);

      if (value == null)
      {
         // A failed load is reported with the loader's message, so a read error is not mixed up
         // with a key that is not there.
         if(update.loaderHadException())
         {
            throw new java.util.MissingResourceException("Loader failed: " + update.getLoaderException().getMessage(), "ReloadingPropertyResourceBundle", key);
         }
         else
         {
            throw new java.util.MissingResourceException("Cannot find key", "ReloadingPropertyResourceBundle", key);
         }
      }

      return value;
   }

   /**
    * Get the properties key enumeration.
    *
    * @return the java.util.Enumeration for the keys.
    */
   public Enumeration getKeys()
   {
      // Only the keys of this bundle, since no parent bundle is consulted here.
      return update.keys();
   }

   // Start Implementation of Atomic Update Interface

   /**
    * Merge passed in Properties with existing Properties object,
    * removing the given deleted keys, then commit the changes
    * (i.e. save to file and update registry).
    *
    * @param props the new Properties
    */
   public void doMergeDeleteUpdate(Properties props, StringList deletes)
      throws PropertiesIOException
   {
      doUpdate(props, true, deletes);
   }

   /**
    * Merge passed in Properties with existing Properties object,
    * then commit the changes (i.e. save to file and update
    * registry).
    *
    * @param props the new Properties
    */
   public void doMergeUpdate(Properties props)
      throws PropertiesIOException
   {
      doUpdate(props, true, null);
   }

   /**
    * Complete replace of Properties object with given,
    * then commit the changes (i.e. save to file and update
    * registry).
    *
    * @param props the new Properties
    */
   public void doInitUpdate(Properties props)
      throws PropertiesIOException
   {
      doUpdate(props, false, null);
   }

   /**
    * Atomic update method. Performs supplied operation on
    * the Properties object in memory, then performs a commit
    * of Properties. Replace Properties object with given, or
    * merges properties, depending on merge mode.
    *
    * @param props the new Properties
    * @param useMerge  true if should use merge mode,
    *                    false if should replace Properties
    */
   public void doUpdate(Properties props,
                                       boolean useMerge,
                                       StringList deletedKeys)
      throws PropertiesIOException
   {
      // Merge keeps existing keys and removes deletedKeys; replace drops all existing keys and
      // ignores deletedKeys.
      if (useMerge)
         update.doMerge(props, deletedKeys);
      else
         update.setProperties(props);

      // Commits after either mode, so the change is written and published in one call.
      update.doCommit();
   }
   // End Implementation of Atomic Update Interface

   /**
    * Return true if the properties resource exists.<br>
    * Only works for ResourceInfo objects that implement exists()
    */
   public boolean resourceExists()
   {
      if (update == null || !update.resourceExists())
      {
         return false;
      }

      return true;
   }
}
