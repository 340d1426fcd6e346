package com.torbetix.util;

/**
 * Collection of ordered items, based on <code>List</code>. Use
 * <code>getInterator</code> to return an <code>Iterator</code>, use
 * <code>restart</code> to put the iterator back at the start again, and
 * <code>next</code> to step through. <code>next</code> returns
 * <code>null</code>
 * when at the end of the list, or if the iterator is empty.
 * @version $Revision: 1.7 $
 */
public class ByteArrayList extends List {

  /**
   * CVC revision information string.
   */
  public static String RCS_REVISION = "$Revision: 1.7 $";

  /**
   * Create a new iterator.
   */
  static public class Iterator extends List.Iterator {
  }

  /**
   * Item to the start of the list, so it becomes the new first item.
   * @param pItem Item to prepend
   */
  public void prepend(byte[] pItem) {
    // All typed methods delegate to List and only add the byte[] cast, so a non-byte[] item put in
    // through List would make the getters throw ClassCastException.
    super.prependItem(pItem);
  }

  /**
   * Append an item to the end of the list, so it becomes the new last
   * item.
   * @param pItem The item to append
   */
  public void append(byte[] pItem) {
    super.appendItem(pItem);
  }

  /**
   * Return the next item in the iteration, after <code>pIterator</code>, 
   * or <code>null</code>.
   * @param pIterator Indicates the item to retrieve
   * @return The next item on the list
   */
  public byte [] next(Iterator pIterator) {
    // Returns null at the end of the list or for an empty list, so null cannot tell "no more
    // items" apart from a stored null item.
    return (byte [])this.nextItem(pIterator);
  }

  /**
   * Return the first item on the list.
   * @return The first item o the list
   */
  public byte [] first() {
    return (byte [])this.firstItem();
  }

  /**
   * Get the last item on this list.
   * @return The last item on the list
   */
  public byte [] last() {
    return (byte [])this.lastItem();
  }

  /**
   * Get the item at a particular index in the list
   * @param pIndex The index of the item to return
   * @return The item in the list at the given index
   */
  public byte [] at(int pIndex) {
    return (byte [])this.itemAt(pIndex);
  }

  /**
   * Remove a particular item from the list.
   * @param pItem The item to remove
   * @return <code>true</code> if the item was removed, 
   *         <code>false</code> otherwise
   */
  public boolean remove(byte [] pItem) {
    return removeItem(pItem);
  }

  /**
   * Create a new iterator, pointing to the start of the list.
   * @return New <code>Iterator</code> for this list
   */
  public Iterator getIterator() {
    // The iterator is not tied to this list; the list passed to next() decides what it walks.
    return new Iterator();
  }

  /**
   * Initialise <i>pIterator</i> so its next points to the first
   * item in the list. If it's empty, the next will be
   * <code>null</code>.
   * @param pIterator The iterator to reinitialise
   */
  public void restart(Iterator pIterator) {
    pIterator.restart();
  }

}
