package com.torbetix.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Class to read (optionally save) a Properties() object.
 * <br>
 * Checks for updates to PropertiesLoader are timed not to check on EVERY
 * access, just every xx minutes.
 * By default this is 5 minutes. PropertiesLoader will ONLY check if it
 * has been set up with a ResourceInfo.
 */
public class PropertiesLoader
{
   public static String RCS_REVISION = "$Revision: 1.13 $";

   /**
    * 5 minutes default timeout
    */
   protected static final long DEFAULT_TIMEOUT = 300L;

   /**
    * Both times are in milliseconds since the epoch; zero means never loaded, so the first check
    * always looks at the resource.
    */
   protected long         lastLoad;
   protected long         lastModified;
   protected ResourceInfo resource;
   protected long         interval;
   /**
    * Set only while props.load runs, so reloadRequired skips the check during a load.
    */
   private boolean     inLoad  = false;

   /**
    * Default constructor, but needs a timeout interval too. Passing it in
    * saves having to create the PropertiesLoader then use setTimeout.
    *
    * @param timeout timeout period in seconds (for Properties checking)
    */
   public PropertiesLoader(long timeout)
   {
      setTimeout(timeout);
   }

   /**
    * Constructor with a file path and timeout interval
    * provided. The file is wrapped in a FileResource.
    *
    * @param path the path to the file
    * @param timeout timeout period in seconds (for Properties checking)
    */
   public PropertiesLoader(String path, long timeout)
   {
      this(new FileResource(new File(path)), timeout);
   }

   /**
    * Constructor, but leaves the default timeout value of 5 minutes.
    */
   public PropertiesLoader(String path)
   {
      this(path, DEFAULT_TIMEOUT);
   }

   /**
    * Default constructor
    */
   public PropertiesLoader()
   {
      this(DEFAULT_TIMEOUT);
   }

   /**
    * Constructor with a ResourceInfo.
    * The PropertiesLoader will be not tied to a file.
    *
    * @param resource ResourceInfo object for the Properties
    */
   public PropertiesLoader(ResourceInfo resource)
   {
      this(resource, DEFAULT_TIMEOUT);
   }

   /**
    * Constructor with a ResourceInfo and timeout interval
    * provided. The PropertiesLoader will be not tied to a file.
    *
    * @param resource ResourceInfo object for the Properties
    * @param timeout timeout period in seconds (for Properties checking)
    */
   public PropertiesLoader(ResourceInfo resource, long timeout)
   {
      // Timeout is set first, then the resource, so a null resource gives a loader that never
      // reloads.
      this(timeout);
      this.resource = resource;
   }

   /**
    * Equals method.
    * Compares both the name of the resource file, and the timeout.
    * Classes are considered equal if both of these are exactly the same.
    */
   public boolean equals(Object obj)
   {
      boolean result = false;

      if (obj instanceof PropertiesLoader)
      {
         PropertiesLoader      loader = (PropertiesLoader)obj;
         // Throws NullPointerException if this loader has no resource; only loaders with equal
         // resources and equal intervals in milliseconds match.
         result = resource.equals(loader.resource) && (interval == loader.interval);
      }

      return result;
   }

   /**
    * Hash method.
    * Uses the hash of the objects resource filename.
    */
   public int hashCode()
   {
      // Throws NullPointerException when no resource is set; a null name falls back to identity
      // hash.
      String      name = resource.getName();
      if(name == null)
      {
         return super.hashCode();
      }
      else
      {
         return name.hashCode();
      }
   }

   /**
    * Determines if reload is required, and if so sets up
    * the flags. Returns true if reload is required.
    * Method is synchronized to prevent reloadRequired() and
    * load() from interfering with each other internally and
    * perhaps also if on a multi-threaded system.
    */
   private synchronized boolean reloadRequired()
   {
      boolean result = false;

      if ( !inLoad )
      {
         long   now = System.currentTimeMillis();
         // Looks at the resource at most once per interval; with the default 300000 ms, calls
         // within five minutes of the last load return false at once.
         if (now > lastLoad + interval)
         {
            result = doReloadCheck();

            // Don't reset last load time if we require the reload until
            // the reload actually takes place - ie. must be a successful
            // load of the properties before we do this.

            if (!result)
            {
               // A check that finds no change restarts the interval, so the resource is not looked
               // at again until the next interval is over.
               lastLoad = System.currentTimeMillis();
            }
         }
      }

      return result;
   }

   /**
    * Checks if a reload is required.
    * To force reload immediately, reset the last load time:
    * <pre>
    *    loaderObject.forceReload();
    * </pre>
    *
    * @return true if a reload is required, false otherwise
    */
   protected boolean doReloadCheck()
   {
      boolean result = false;

      // Reload only if the resource has been modified since the last load.

      if (resource != null) 
      {
         // A resource whose modification time goes backwards is never reloaded, because only a
         // newer time counts.
         if (lastModified < resource.getModificationTime())
         {
            result = true;  // Reload required first time in.
        }
      }

      return result;
   }

   /**
    * Rereads the properties if the file has changed, returns the
    * Properties object passed in.
    *
    * @return a passed in properties (or new Properties if
    *         the passed in was null)
    */
   public synchronized Properties reload(Properties propsIn)
      throws FileNotFoundException, IOException
   {
      // With no reload due, the caller's object comes back unchanged, even when it is null.
      Properties props = propsIn;

      if (reloadRequired())
      {
         props = load(propsIn);
      }

      return props;
   }

   /**
    * Force the lastLoaded time to be "long ago".
    * This means that next reload will check the properties resource
    * again regardless of the timeout.
    */
   public synchronized void forceReload()
   {
      // Zero makes now > lastLoad + interval true at once, so the next reload checks the resource
      // again.
      lastLoad = 0;
   }

   /**
    * Rereads the properties, returns the Properties object.
    *
    * @return a newly created populated Properties object
    */
   public Properties load()
      throws FileNotFoundException, IOException
   {
      return load((Properties)null);
   }

   /**
    * Set the interval used to check for changes to the properties.
    *
    * @param secs the time in seconds to check again.
    */
   public void setTimeout(long secs)
   {
      // Values below one second, including zero and negatives, become one second, so the interval
      // is never zero or negative.
      if (secs < 1)
      {
         secs = 1;
      }

      // Seconds become milliseconds; getTimeout divides again, so 90 gives back 90.
      this.interval = (secs * 1000);
   }

   /**
    * Get the interval used to check for changes to the properties.
    *
    * @return the time in seconds to check again.
    */
   public long getTimeout()
   {
      return interval / 1000;
   }

   /**
    * Rereads the properties, populates the Properties object passed in,
    * and returns this object.
    * Makes the check regardless of previous Properties value.
    *
    * @return populates the passed in properties (or new Properties if
    *         the passed in was null) from file
    */
   public synchronized Properties load(Properties propsIn)
      throws FileNotFoundException, IOException
   {
      Properties props = propsIn;

      if (resource != null)
      {
         // We make certain that we determine a last modification
         // time before/while we load the properties. This means that
         // if the property file IS written later on, the modification
         // time will change, and will trigger a reload.

         InputStream   stream = resource.getInputStream();
         // The time is read right after the stream is opened, so a write that lands during or
         // after the load leaves a later time and starts another reload.
         lastModified = resource.getModificationTime();

         // A missing resource throws FileNotFoundException and makes no change to props or
         // lastLoad.
         if (stream == null)
         {
            throw new FileNotFoundException("ResourceInfo stream not available");
         }

         if (props == null)
         {
            props = new Properties();
         }

         inLoad = true;

         try
         {
            // Clears first so keys removed from the resource also go from the caller's object; if
            // load throws, the object is left empty or half filled.
            props.clear();
            props.load(stream);
         }
         finally
         {
            inLoad = false;
         }

         // The stream is closed only on success; when props.load throws, the stream stays open.
         stream.close();

         // Marks the load as done, so the interval starts again from now.
         forceLoaded();
      }

      return props;
   }

   /**
    * Call to tell the PropertiesLoader that the Properties have just been
    * loaded by some other method.
    * Call this from the above load(props) method, and from other classes
    * that load the properties by some other means.
    */
   public void forceLoaded()
   {
      // Calls the check first so a pending change gets noted, then lastLoad is set to now either
      // way.
      reloadRequired();
      lastLoad = System.currentTimeMillis();
   }

   /**
    * Save Properties to the resource. Throws an IOException if no
    * resource was set or the resource cannot be written.
    */
   public synchronized void save(Properties props, String comment)
      throws IOException
   {
      if (resource != null)
      {
         // The base ResourceInfo gives null here, so saving works only with subclasses that return
         // a stream.
         OutputStream   stream = resource.getOutputStream();

         if (stream == null)
         {
            throw new IOException("Either resource not updatable or resource doesn't exist");
         }

         // Uses Properties.store, which passes write errors on as an IOException.
         props.store(stream, comment);

         stream.close();
      }
      else
      {
         throw new IOException("No resource set for PropertiesLoader");
      }
   }

   /**
    * Set the path to the properties resource.
    */
   public void setPropertiesPath(String newPath)
   {
      setPropertiesFile(new File(newPath));
   }

   /**
    * Set the path to the properties resource.
    */
   public void setPropertiesFile(File newFile)
   {
      setPropertiesResource(new FileResource(newFile));
   }

   /**
    * Set the properties resource - ResourceInfo.
    */
   public void setPropertiesResource(ResourceInfo newResource)
   {
      resource = newResource;
   }

   /**
    * Get the properties resource ResourceInfo object, if set.
    */
   public ResourceInfo getPropertiesResource()
   {
      return resource;
   }

   /**
    * Return true if the properties resource exists.<br>
    * Only works for ResourceInfo objects that implement exists()
    */
   public boolean resourceExists()
   {
      // False when no resource is set, so callers need not check for null.
      if (resource == null || resource.exists() == false)
      {
         return false;
      }

      return true;
   }
}
