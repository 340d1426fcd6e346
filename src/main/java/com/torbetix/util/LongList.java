package com.torbetix.util;

/**
 * LongList class.
 */
public class LongList extends List {

  public static String RCS_REVISION = "$Revision: 1.6 $";

  public LongList() {
    super();
  }

  /**
   * Insert at front of list.
   * @param s New item to be inserted.
   */
  public void prepend(Long s) {
    // A null Long is ignored by insertAt, so the list does not change.
    super.prependItem(s);
  }
  
  public void prepend(long l) {
    super.prependItem(new Long(l));
  }
  
  /**
   * Insert item at end of list.
   * @param s New item to be inserted.
   */
  public void append(Long s) {
    super.appendItem(s);
  }
  
  public void append(long l) {
    super.appendItem(new Long(l));
  }
  
  /**
   * Iterate over list.
   * @param iterator Iterator position.
   * @return Item supplied by iterator (null at end).
   */
  public Long next(Iterator iterator) {
    // The cast is sound only while every item was added through this class's methods.
    return (Long)nextItem(iterator);
  }

  /**
   * Get first item from list.
   * @return First item (null if list empty)
   */
  public Long first() {
    return (Long)firstItem();
  }

  /**
   * Get last item from list.
   * @return Last item (null if list empty)
   */
  public Long last() {
    return (Long)lastItem();
  }

  /**
   * Supply the item at the given location.
   * @param num Location of item to be supplied (first item is '0')
   * @return The item at the location given (null if none at that point)
   */
  public Long at(int num) {
    return (Long)itemAt(num);
  }

  /**
   * Remove the given item from the list.
   * @param item Item to be removed
   * @return Success (true) or failure (false)
   */
  public boolean remove(Long item) {
    return this.removeItem(item);
  }

  /**
   * Remove the given item from the list.
   * @param item Item to be removed
   * @return Success (true) or failure (false)
   */
  public boolean remove(long item) {
    // Removes the first item equal to the value, not a specific object.
    return this.removeItem(new Long(item));
  }

  /**
   * Get a new (starting position) iterator.
   * @return New iterator.
   */
  public Iterator getIterator() {
    return new Iterator();
  }

  /**
   * Restart an iterator as if it was just created.
   * This simply resets the iterator.  It is added because operation with the 
   * global iterator means that applications cannot work through multiple lists 
   * and perform multiple list operations together.
   * @param iterator Iterator to be restarted.
   */
  public void restart(Iterator iterator) {
    iterator.restart();
  }

  /* ******************************************************************** */
  /* Nested class for iteration                                           */
  /* ******************************************************************** */

  /**
   * Iterator used for LongList. 
   * Stores the current position within the list, which makes it easier to walk 
   * through a list and perform multiple operations.
   */
  public static class Iterator extends List.Iterator {};
};
