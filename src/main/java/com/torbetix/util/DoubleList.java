package com.torbetix.util;

/**
 * An ordered double list of elements.  The list supports insertion at head and tail,
 * remove an object from the list, find an object in the list, and determine if a
 * supplied object is an element of the list.
 * Primitive double values may be managed by the DoubleList class.
 *
 * See information on the List base class.
 *
 * @version $Revision: 1.2 $
 */
public class DoubleList extends List {

   public static String RCS_REVISION = "$Revision: 1.2 $";

   /**
    * Add an object to be managed
    */
   public void prepend(Double c) {
      super.prependItem(c);
   }

   /**
    * Add an object to be managed
    */
   public void prepend(double d) {
      // The primitive value is boxed so it goes through the same list code as Double objects.
      prepend(new Double(d));
   }

   /**
    * Add an object to be managed
    */
   public void append(Double c) {
      super.appendItem(c);
   }

   /**
    * Add an object to be managed
    */
   public void append(double d) {
      append(new Double(d));
   }

   /**
    * Get the next value using an iterator.
    */
   public Double next(Iterator iter) {
      return (Double)super.nextItem(iter);
   }

   /**
    * Return the first element in the list.
    */
   public Double first() {
      return (Double)super.firstItem();
   }

   /**
    * Return the last element in the list.
    */
   public Double last() {
      return (Double)super.lastItem();
   }

   /**
    * Returns the value at particular index.
    */
   public Double at(int index) {
      return (Double)super.itemAt(index);
   }

   /**
    * Remove a supplied object.
    */
   public boolean remove(Double c) {
      return super.removeItem(c);
   }

   /**
    * Find a supplied object.
    */
   public boolean contains(Double c) {
      return super.containsItem(c);
   }

   /**
    * Find a supplied double.
    */
   public boolean contains(double b) {
      // Wraps the value so the search uses the same lookup as contains(Double).
      return contains(new Double(b));
   }

   /**
    * Get an iterator object
    */
   public Iterator getIterator() {
      return new Iterator();
   }

   /**
    * Restart an iterator
    */
   public void restart(Iterator i) {
      i.restart();
   }

   /**
    * Iterator object for this list
    */
   public static class Iterator extends List.Iterator {
   }

   /**
    * Method to compare two objects
    * @param o Object 1
    * @param q Object 2
    * @return 1  : if o > q
    *         0  : if o equals q
    *         -1 : if o < q
    */
   @Override
   protected int compare(Object o, Object q) {
      // Compares by subtracting the two values, so NaN on either side gives 0 and counts as equal.
      double diff = ( (Double)o).doubleValue() - ( (Double)q).doubleValue();
      // Only the sign of the difference is returned, e.g. 2.5 and 1.0 give 1 rather than 1.5.
      int result = 0;
      if (diff < 0.0) {
         result = -1;
      }
      if (diff > 0.0) {
         result = 1;
      }
      return result;
   }
}
