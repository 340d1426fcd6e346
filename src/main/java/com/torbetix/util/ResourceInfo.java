package com.torbetix.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Abstract class for storing information about resources.
 *
 * Sub classes may allow the resources to be updated after the
 * application has been running (see canModify()).
 *
 */
public abstract class ResourceInfo
{
   /**
    * Get the resource name of the object
    *
    * @return the resource name
    */
   public abstract String getName();

   /**
    * Get the leaf resource name - i.e. the last part of the
    * resource name, after the last File.separatorChar
    *
    * @return the leaf resource name
    */
   public abstract String getLeaf();

   /**
    * Get the base configuration directory name
    *
    * @return the base configuration directory name
    */
   public abstract File getBase();

   /**
    * Check ResourceInfo matches the given resource and
    * assume the resource.
    *
    * @return true if it does, and now uses the given object,
    *              false if it does not and does NOT use then object.
    */
   public abstract boolean checkAndUse(File newResource);

   /**
    *
    * @return the modification time (millisecs since 0'clock 1-Jan-1970)
    */
   public abstract long getModificationTime();

   /**
    *
    * @return the length, probably not really required.
    */
   public abstract long getLength();

   /**
    * @return a stream based on this, or null if it is not possible
    *         to get a stream (i.e. file does not exist).
    */
   public abstract InputStream getInputStream() throws IOException;

   /**
    *
    * @return a boolean indicating whether the resource exists
    */
   public abstract boolean exists();

   /**
    * @return a new instance of this resource info with the given name
    */
   public abstract ResourceInfo getNewInstance(String resourceName);

   /**
    * Default implementation of equals() uses the name only
    * to determine equality. Override to compare other fields
    * in sub-class.
    *
    * Classes are considered equal if both of these are exactly the same.
    */
   public boolean equals(Object obj)
   {
      boolean result = false;

      if (obj instanceof ResourceInfo)
      {
         Object      myName = this.getName();
         Object      objName = ((ResourceInfo)obj).getName();
         if(myName != null && myName.equals(objName))
         {
            result = true;
         }
      }

      return result;
   }

   /**
    * Default implementation of hash() uses the hash of the objects
    * resource filename.
    */
   public int hashCode()
   {
      Object      name = getName();
      if(name == null)
      {
         // A null name falls back to identity hash, in line with equals, where null names never
         // match.
         return super.hashCode();
      }
      else
      {
         return name.hashCode();
      }
   }

   /**
    * Return a formatted string containing information.
    */
   public String toString()
   {
      Object      name = getName();

      // The name prints as "null" when not set, for example a FileResource with no name gives its
      // class name followed by {null}.
      return this.getClass().getName()+"{"+name+"}";
   }

   /**
    * Given a File object with a wildcard filename spec as its leaf,
    * return a list of all ResourceInfos (of the actual class of
    * this object) matching this spec.
    *
    * @param filespec -
    *   given as a File object with the leaf which is used as the wildcard
    *   resource name. For example <code>new File("/usr/some/etc/ABC.*")</code>
    *   might match the file <code>/usr/some/etc/ABC.DEF</code>.
    */
   public List findMatchingResources(File filespec)
   {
      // Starts a new search with no earlier results to add to.
      return findMatchingResources(filespec, null);
   }

   /**
    * Given a File object with a wildcard filename spec as its leaf,
    * return a list of all ResourceInfos (of the actual class of
    * this object) matching this spec.
    *
    * @param filespec -
    *   given as a File object with the leaf which is used as the wildcard
    *   resource name. For example <code>new File("/usr/some/etc/ABC.*")</code>
    *   might match the file <code>/usr/some/etc/ABC.DEF</code>.
    */
   public abstract List findMatchingResources(File filespec, List prevResults);

   /**
    * Get the output stream for this ResourceInfo.
    *
    * @return a stream based on this, or null if it is not possible
    *         to get a stream.
    */
   public OutputStream getOutputStream()
      throws IOException
   {
      // Read-only by default; subclasses that can write must override this and canModify together.
      return null;
   }

   /**
    * Can we write to this object using getOutputStream()
    */
   public boolean canModify()
   {
      return false;
   }

   /**
    * A List of ResourceInfo objects.
    */
   public static class List
      extends com.torbetix.util.List
   {
      // Secondary sort fields
      public final short SORT_Leaf          = 16;

      public void append(ResourceInfo info)
      {
         super.appendItem(info);
      }

      public void prepend(ResourceInfo info)
      {
         super.prependItem(info);
      }

      public ResourceInfo first()
      {
         return (ResourceInfo)super.firstItem();
      }

      public ResourceInfo last()
      {
         return (ResourceInfo)super.lastItem();
      }

      public ResourceInfo next(Iterator iter)
      {
         return (ResourceInfo)super.nextItem(iter);
      }

      /**
       * Compares by leaf name if SORT_Leaf is set in the sort mode,
       * otherwise by full name.
       */
      protected int compare(Object left, Object right)
      {
         int comp = 0;

         try
         {
            Object   o1 = null, o2 = null;
            String   name1;
            String   name2;

            // Sorts by leaf name, so files in different directories sort by file name alone.
            if((getSortMode() & SORT_Leaf) != 0)
            {
               name1 = ((ResourceInfo)left).getLeaf();
               name2 = ((ResourceInfo)right).getLeaf();
            }
            else
            {
               name1 = ((ResourceInfo)left).getName();
               name2 = ((ResourceInfo)right).getName();
            }

            // A null name or non-ResourceInfo item throws, and the catch then uses the parent
            // list's ordering.
            comp = name1.compareTo(name2);
         }
         catch(Exception e)
         {
            comp = super.compare(left, right);
         }

         return comp;
      }

      public Iterator getIterator()
      {
         return new Iterator();
      }
   }
}
