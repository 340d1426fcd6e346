package com.torbetix.util;

/**
 * ObjectList class.
 * Used as the superclass for more specific List classes.
 */
public class ObjectList extends List {

  public static Object RCS_REVISION = "$Revision: 1.2 $";

  /**
   * Generic List.
   */
  public ObjectList() {
    super();
  }

  /**
   * Basic constructor which populates the list with the given array of elements.
   * @param array Array of Object instances to load into the list
   */
  public ObjectList(Object[] array) {
    super();
    if (array == null)
      return;

    // Null array entries are skipped by insertAt, so the list can end up shorter than the array.
    for (int i=0; i<array.length; i++)
    	this.append(array[i]);
  }

  /**
   * ObjectList prepend operation.
   * @param s Item to insert
   */
  public void prepend(Object s) {
    super.prependItem(s);
  }

  /**
   * ObjectList append operation.
   * @param s Item to add
   */
  public void append(Object s) {
    super.appendItem(s);
  }

  /**
   * Return the next item in the list using the given iterator.
   * @param iterator Iterator to use.
   * @return Next item (or null if none)
   */
  public Object next(Iterator iterator) {
    // Returns null at the end, so a stored null cannot be confused with the end because nulls are
    // never stored.
    return nextItem(iterator);
  }

  /**
   * Return first item in list (null if none).
   * @return First item (or null if none)
   */
  public Object first() {
    return firstItem();
  }

  /**
   * Return last item in list (null if none).
   * @return Last item (or null if none)
   */
  public Object last() {
    return lastItem();
  }

  /**
   * Return item at the given position in the list (null if invalid position).
   * @param at Position of the item (0 for first)
   * @return Item at given location
   */
  public Object at(int at) {
    return itemAt(at);
  }

  /**
   * Remove item from list.
   * @param item Item to be removed.
   */
  public boolean remove(Object item) {
    // Matches with equals and removes only the first equal item.
    return removeItem(item);
  }

  /**
   * Remove first item in list (making it empty if there is only one item) 
   * and return the removed item.
   * @return Removed first item
   */
  public Object removeFirst() {
    return removeFirstItem();
  }

  /**
   * Remove last item from the list and return the removed item.
   * @return Last list item
   */
  public Object removeLast() {
    return removeLastItem();
  }

  /**
   * Determine whether the given item exists in the set (exact object only).
   * @param item Item to be searched for.
   * @return Whether the item has been added to the list (true or false).
   */
  public boolean contains(Object item) {
    // Without scoring this is an equals scan, so the result is not limited to the exact same
    // object.
    return this.containsItem(item);
  }

  /**
   * Return a newly initialised iterator.
   * @return Iterator used by the list.
   */
  public Iterator getIterator() {
    return new Iterator();
  }

  /**
   * Restart an iterator as if it was just created.
   * This simply resets the iterator.  It is added because operation with the 
   * global iterator means that applications cannot work through multiple lists 
   * and perform multiple Set operations together.
   * @param iterator Iterator to be reset.
   */
  public void restart(Iterator iterator) {
    iterator.restart();
  }

  /* ******************************************************************** */
  /* Nested class for iteration                                           */
  /* ******************************************************************** */

  /**
   * Iterator used for ObjectList. Stores the current position in the list's 
   * internal Vector.
   */
  public static class Iterator extends List.Iterator {}
}
