package com.torbetix.util;

import java.util.Enumeration;

/**
 * Simple class that subclasses an List to contain String
 * type objects or sub-types.
 */
public class StringList extends List
{
   public static String RCS_REVISION = "$Revision: 1.17 $";

   /**
    * Constructor.
    */
   public StringList()
   {
      super();
   }

   /**
    * Constructor from array of String objects. List will
    * contain the strings in the same order as the array.
    * List will contain NO data if a null array is passed.
    *
    * @param strings array of strings (or sub-type)
    */
   public StringList(String strings[])
   {
      // The array length sets the starting size; a null array gets size 10 and stays empty.
      super((strings != null) ? strings.length : 10);

      if(strings != null)
      {
         for(int ind = 0; ind < strings.length; ind++)
         {
            this.append(strings[ind]);
         }
      }
   }

   /**
    * Constructor based on array of long in which we wrap a String around
    * each of the array elements.
    */
   public StringList(long[] values)
   {
      super((values != null) ? values.length : 10);

      if(values != null)
      {
         for(int ind = 0; ind < values.length; ind++)
         {
            this.append(String.valueOf(values[ind]));
         }
      }
   }

   /**
    * Constructor based on array of int in which we wrap a String around
    * each of the array elements.
    *
    * @param values array of int (or sub-type)
    */
   public StringList(int[] values)
   {
      super((values != null) ? values.length : 10);

      if(values != null)
      {
         for(int ind = 0; ind < values.length; ind++)
         {
            this.append(String.valueOf(values[ind]));
         }
      }
   }

   /**
    * Constructor from an Enumeration.
    * Note that if Enumeration elements are NOT String, they are converted to
    * Strings using toString().
    *
    * @param vals Enumeration of objects (or sub-type)
    */
   public StringList(Enumeration vals)
   {
      super();

      if(vals != null)
      {
         while (vals.hasMoreElements())
         {
            // Each element gets toString, so a null element throws NullPointerException.
            this.append(vals.nextElement().toString());
         }
      }
   }

   /**
    * Constructor with initial size.
    */
   public StringList(int initSize)
   {
      super(initSize);
   }

   /**
    * Constructor from ObjectList.
    */
   public StringList(ObjectList other)
   {
      super();

      if(other != null)
      {
         ObjectList.Iterator   iter = other.getIterator();
         Object obj1 = null;
         // Stops at the first null item, so items after a null are not copied.
         while( (obj1 = other.next(iter)) != null)
         {
            this.append(obj1.toString());
         }
      }
   }

   public void prepend(String obj)
   {
      super.prependItem(obj);
   }

   public void append(String obj)
   {
      super.appendItem(obj);
   }

   public void insertAt(String obj, int position)
   {
      super.insertAt(obj, position);
   }

   public void insertBefore(String obj, String before)
   {
      super.insertItemBefore(obj, before);
   }

   public void insertAfter(String obj, String after)
   {
      super.insertItemAfter(obj, after);
   }

   public String next(List.Iterator iter)
   {
      return (String)super.nextItem(iter);
   }

   public String first()
   {
      return (String)super.firstItem();
   }

   public String last()
   {
      return (String)super.lastItem();
   }

   public String at(int position)
   {
      return (String)super.itemAt(position);
   }

   public boolean remove(String obj)
   {
      return super.removeItem(obj);
   }

   public boolean removeFrom(int position)
   {
      return super.removeFrom(position);
   }

   public String removeFirst()
   {
      return (String)super.removeFirstItem();
   }

   public String removeLast()
   {
      return (String)super.removeLastItem();
   }

   public boolean contains(String obj)
   {
      return super.containsItem(obj);
   }

   /**
    * Iterate through string list, and return true if all of its elements
    * are found in this StringList.
    */
   public boolean containsAll(StringList other)
   {
      // A null other gives false, while an empty other gives true.
      boolean   contains = false;

      if(other != null)
      {
         contains = true;

         List.Iterator   iter = other.getIterator();
         String sl1 = null;
         // Stops at the first missing element or at a null item.
         while(contains && (sl1 = other.next(iter)) != null)
         {
            contains = this.contains(sl1);
         }
      }

      return contains;
   }

   /**
    * Iterate through the other list, and return true if any of its elements
    * are found in this StringList.
    */
   public boolean containsSome(StringList other)
   {
      boolean   contains = false;

      if(other != null)
      {
         List.Iterator   iter = other.getIterator();
         String sl1 = null;
         // Stops at the first match; a null or empty other gives false.
         while(!contains && (sl1 = other.next(iter)) != null)
         {
            contains |= this.contains(sl1);
         }
      }

      return contains;
   }

   public List.Iterator getIterator()
   {
      return new List.Iterator();
   }

   public void restart(List.Iterator iter)
   {
      iter.restart();
   }

   public int getPosition(String obj)
   {
      return super.getItemPosition(obj);
   }
}
