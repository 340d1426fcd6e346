package com.torbetix.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Position-indexed list over a Vector that also acts as its own Enumeration through one shared
 * internal position. With scoring on, each item may appear only once, because the score table
 * doubles as the duplicate check.
 */
public class List implements Enumeration, Cloneable {

  public static String RCS_REVISION = "$Revision: 1.30 $";

  /**
   * Sort the list in ascending order.
   * The sorted order will be affected by the rules applied by compare() or 
   * doCompare().
   * @see com.torbetix.util#List.compare
   * @see com.torbetix.util#List.doCompare
   */
  public short SORT_Forwards;
  /**
   * Sort the list in descending order.
   * The sorted order will be affected by the rules applied by compare() or 
   * doCompare().
   * @see com.torbetix.util#List.compare
   * @see com.torbetix.util#List.doCompare
   */
  public final short SORT_Reversed = 1;
  /**
   * Sort the list based on item score.
   * The distribution of equal scores will be undefined.
   * @see com.torbetix.util#List.getItemScore
   * @see com.torbetix.util#List.setItemScore
   */
  public final short SORT_Score = 2;
  /**
   * Flag used by doSetOperation() to determine how to combine two sets.
   */
  private final short SETOP_Union = 1;
  /**
   * Flag used by doSetOperation() to determine how to combine two sets.
   */
  private final short SETOP_Intersection = 2;
  /**
   * Flag used by doSetOperation() to determine how to combine two sets.
   */
  private final short SETOP_Difference = 3;
  /**
   * Main list.
   */
  protected Vector list;
  /**
   * Global enumeration position (item number).
   */
  private Iterator enumerationPos;
  /**
   * Sort mode (defaults to SORT_Forwards).
   */
  private short sortMode;

  /**
   * Element scoring table.
   */
  private Hashtable elementScore;
  
  /**
   * Sub-elements, score info?
   */
  private boolean scoring;
  
  /**
   * Default score for each item.
   */
  private Integer defaultScore;

  /**
   * Starts with no scoring, so elementScore and defaultScore stay null until initScoring runs.
   */
  protected List() {
    sortMode = SORT_Forwards;
    scoring = false;
    
    list = new Vector();
  }

  protected List(int initialCapacity) {
    sortMode = SORT_Forwards;
    scoring = false;

    list = new Vector(initialCapacity);
  }

  protected List(boolean scoring, int defaultScore) {
    this();
    if (scoring) initScoring(defaultScore);
  }

  protected List(boolean scoring) {
    this(scoring, 0);
  }

  /**
   * Wraps the given Vector without copying it. sortMode and scoring keep their field defaults (0
   * and false).
   */
  public List(Vector v) {
    list = v;
  }

  private void initScoring(int defaultScore) {
    this.scoring = true;
    this.defaultScore = new Integer(defaultScore);
    elementScore = new Hashtable();
  }

  /**
   * Insert an item at the front of the list.
   * @param new_item The item to be added.
   * @see com.torbetix.util#List.insertAt
   * @see com.torbetix.util#List.appendItem
   */
  protected synchronized void prependItem(Object new_item) {
    this.insertAt(new_item, 0);
  }

  /**
   * Add an item at the end of the list.
   * @param new_item The item to be added.
   * @see com.torbetix.util#List.insertAt
   * @see com.torbetix.util#List.prependItem
   */
  protected synchronized void appendItem(Object new_item) {
    this.insertAt(new_item, this.size());
  }

  /**
   * Obtain the item following this item using the supplied iterator.
   * The next call using the same Iterator will return the item after this until 
   * the end of the list is reached (null is returned from then on).
   * @param iter Iterator used to maintain current position.
   * @return The next item in the list (if any) by reference
   * @see com.torbetix.util#List.nextItem
   */
  protected synchronized Object nextItem(Iterator iter) {
    Object temp = null;
    if (iter != null) {
      // Post-increment moves the iterator even when itemAt returns null past the end. A
      // stepped-past iterator therefore keeps returning null.
      temp = itemAt(iter.item_num++);
    }

    return temp;
  }

  /**
   * Supply the first item in the list by reference.
   * @return The first item in the list (if any) by reference
   * @see com.torbetix.util#List.firstItem
   */
  protected synchronized Object firstItem() {
    return itemAt(0);
  }

  /**
   * Supply the last item in the list by reference.
   * @return The last item in the list (if any) by reference
   * @see com.torbetix.util#List.lastItem
   */
  protected synchronized Object lastItem() {
    // On an empty list this asks for index -1, which internalItemAt turns into null.
    return itemAt(this.size()-1);
  }

  /**
   * Supply the item at the given point by reference.
   * @param num Position or item to be returned (0 references the first item).
   * @return The item at the given position (if any) by reference
   * @see com.torbetix.util#List.itemAt
   */
  public synchronized Object itemAt(int num) {
    return addRef(internalItemAt(num));
  }

  private Object internalItemAt(int num) {
    Object item = null;

    // An out-of-range index yields null instead of throwing. Callers rely on this to detect the
    // end of the list.
    if (num >= 0 && num < this.size())
      item = list.elementAt(num);

    return item;
  }

  /**
   * Insert a given item at a given position in the list.  If the position is 
   * the same as the total length, or the list was previously empty this is the 
   * same as appending after the final element, i.e. pushing the same as 
   * appendItem(new_item).  If the position is 0 then this is the same as 
   * prependItem(new_item) 
   * @param new_item Item to be inserted (new refs are created for this item).
   * @param num Position at which to insert the new_item.    
   * @return Success (true) or failure (false)
   * @see com.torbetix.util#List.insertAt
   * @see com.torbetix.util#List.prependItem
   * @see com.torbetix.util#List.appendItem
   */
  protected synchronized boolean insertAt(Object new_item, int num) {
    boolean success = false;

    if (new_item != null) {
      if (num >= 0 && num <= this.size()) {
        success = true;

        // The score table is a Hashtable keyed by the item, so equals/hashCode decide duplicates.
        // A second equal item is rejected and success becomes false.
        if (scoring) {
          // NB: automatically checks if the key exists!
          if (elementScore.get(new_item) == null)
            elementScore.put(new_item,defaultScore);
          else
            success = false;
        }

        if (success) {
          // addRef is applied once per stored copy and is paired with delRef in removeItemFrom.
          if (num == this.size())
            list.addElement(addRef(new_item));
          else
            list.insertElementAt(addRef(new_item),num);
        }
      }
      else
        new_item = null;  // Reset the data if it wasn't being used
    }


    return success;
  }

  /**
   * Remove the item at the given position in the list.  The operation will fail 
   * if there is no item at the given position.
   * @param num The position of the item to be removed (must be in range).
   * @return Success (true) or failure (false)
   * @see com.torbetix.util#List.removeFrom
   */
  protected synchronized boolean removeFrom(int num) {
    boolean success = false;

    if (this.removeItemFrom(num) != null)
      success = true;

    return success;
  }

  /**
   * Remove the item at the given position in the list.  The operation will fail 
   * if there is no item at the given position.
   * @param num The position of the item to be removed (must be in range).
   * @return The removed item
   * @see com.torbetix.util#List.removeItemFrom
   */
  protected synchronized Object removeItemFrom(int num) {
    Object temp = null;

    // Out-of-range positions, including the -1 that getItemPosition returns for a missing item,
    // fall through and yield null.
    if (num >= 0 && num < this.size()) {
      temp = internalItemAt(num);
      if (temp != null) {
        // delRef runs before the Vector removal, while the item is still stored.
        delRef(temp);
        if (scoring) {
          elementScore.remove(temp);  // NB: Will not remove non-existent keys!
        }

        list.removeElementAt(num);
      }
    }

    return temp;
  }

  /**
   * Obtain the position of an item in the list.
   * Position 0 means the first element.  A value of -1 will be returned if the
   * item is not found.
   * @param item The item to be found.
   * @return The zero-based position of the item.
   */
  protected int getItemPosition(Object item) {
    // Vector.indexOf matches with equals, so this finds the first equal item, not necessarily the
    // identical object.
    return list.indexOf(item);
  }

  /**
   * Insert the item before the given iterator position.
   * This operation assumes that the list remains in an unsorted state (and so 
   * new items are inserted immediately).  If this is not desired then use 
   * insertItemAfter().
   * @param new_item The item to be inserted.
   * @param iter The iterator location to insert the new_item before.
   * @return Success (true) or failure (false) status.
   * @see com.torbetix.util#List.insertItemAfter
   */
  protected synchronized boolean insertItemBefore(Object new_item, Iterator iter) {
    boolean success = false;
    if (iter != null) {
      // Position 0 and position 1 both insert at index 0. Otherwise the item goes in at
      // item_num-1.
      success = this.insertAt(new_item, ((iter.item_num == 0) ? 0 : iter.item_num-1));

      // Increase the iter so that moving through a list 'modifying' doesn't 
      // disturb the iterator
      if (success)
        iter.item_num++;
    }

    return success;
  }

  /**
   * Insert the item before the given object item in the list.
   * This operation assumes that the list remains in an unsorted state (and so 
   * new items are inserted immediately).  If this is not desired then use 
   * insertItemAfter().
   * @param new_item The item to be inserted.
   * @param item The object (exact) to insert the new_item before.
   * @return Success (true) or failure (false) status.
   * @see com.torbetix.util#List.insertItemAfter
   */
  protected synchronized boolean insertItemBefore(Object new_item, Object item) {
    boolean success = false;
    int temp = this.getItemPosition(item);

    if (temp != -1) {
      success = this.insertAt(new_item, temp);
    }

    return success;
  }

  /**
   * Insert the item after the given iterator position.
   * This operation assumes that the list remains an unsorted state (adds new 
   * entries immediately after the given position).  If the iterator is at the 
   * end of the list then this is the same as appendItem().
   * @param new_item The item to be inserted.
   * @param iter The iterator location to insert the new_item after.
   * @return Success (true) or failure (false) status.
   * @see com.torbetix.util#List.insertAt
   */
  protected synchronized boolean insertItemAfter(Object new_item, Iterator iter) {
    boolean success = false;
    
    if (iter != null) {
      // A position past the end is clamped to size, so an exhausted iterator appends.
      success = this.insertAt(new_item, ((iter.item_num > list.size()) ? list.size() : iter.item_num));
    }

    return success;
  }

  /**
   * Insert the item after the given item in the list.
   * This operation assumes that the list remains an unsorted state (adds new 
   * entries immediately after the given position).  If the item is at the end  
   * of the list then this is the same as appendItem(new_item).
   * @param new_item The item to be inserted.
   * @param item The object item to insert the new item after.
   * @return Success (true) or failure (false) status.
   */
  protected synchronized boolean insertItemAfter(Object new_item, Object item) {
    boolean success = false;
    int temp = this.getItemPosition(item);

    if (temp != -1) {
      temp = temp + 1;  // Ensures the case of an item at the end of the list also
      // works ok.

      success = this.insertAt(new_item, temp);
    }

    return success;
  }

  /**
   * Remove the item from the list.
   * @param item The item to remove.
   * @return Success (true) or failure (false) status.
   * @see com.torbetix.util#List.removeFrom
   */
  protected synchronized boolean removeItem(Object item) {
    boolean success = false;

    if (item != null) {
      // A missing item gives position -1, which removeFrom rejects, so nothing is removed.
      success= this.removeFrom(this.getItemPosition(item));
    }

    return success;
  }

  /**
   * Remove the first item in the list and return it by reference.
   * @return The first item in the list (if any) by reference
   * @see com.torbetix.util#List.removeFrom
   */
  public synchronized Object removeFirstItem() {
    return removeItemFrom(0);
  }

  /**
   * Remove the last item in the list and return it by reference.
   * @return The last item in the list (if any) by reference
   * @see com.torbetix.util#List.removeFrom
   */
  public synchronized Object removeLastItem() {
    return removeItemFrom(this.size()-1);
  }

  /**
   * Empty the contents of the list.
   */
  public synchronized void empty() {
    int temp = list.size();
    // Removes from the back so each removal leaves the lower indices unchanged. Every item goes
    // through delRef and leaves the score table.
    while (temp > 0) {
      temp--;
      removeFrom(temp);
    }
  }

  /**
   * Return the size of the list.
   * @return Size of the list (0 if empty)
   * @see com.torbetix.util#List.size
   */
  public synchronized int size() {
    return list.size();
  }

  /**
   * Return the size of the list.
   * @return Size of the list (0 if empty)
   * @see com.torbetix.util#List.length
   */
  public synchronized int length() {
    return list.size();
  }

  /**
   * Determine if this list supports scoring.
   * @return True if this list is a scoring list
   * @see com.torbetix.util#List.getItemScore
   * @see com.torbetix.util#List.setItemScore
   */
  public boolean isScoring() {
    return scoring;
  }

  /**
   * Assign a score to an item in the list.
   * Only applies to lists that are initialised as scoring lists.
   * @param element The element to which the score is assigned.
   * @param score The score to be assigned to the element.
   * @see com.torbetix.util#List.isScoring
   */
  protected synchronized void setItemScore(Object element, Integer score) {
    // Only items already in the list can be scored. A null score is ignored, so the existing score
    // stays.
    if (scoring && containsItem(element)) {
      if (score != null)
        elementScore.put(element,score);
    }
  }

  /**
   * Obtain the score of an element in the list.
   * @param element The element to which the score is assigned.
   * @return Score assigned to the element.
   */
  protected Integer getItemScore(Object element) {
    Integer temp = null;

    if (scoring && element != null) {
      temp = (Integer)elementScore.get(element);
    }

    return temp;
  }

  /**
   * Determine whether an element is in the list.
   * @param element The element to be searched for.
   * @return True if the element is in the list.
   */
  protected boolean containsItem(Object element) {
    boolean found = false;

    if (element != null) {
      // With scoring on, membership is a hash lookup. Otherwise it is a linear equals scan over
      // the Vector.
      if (scoring)
        found = (elementScore.get(element) != null);
      else
        found = list.contains(element);
    }

    return found;
  }

  /**
   * Provide a hint as to how many items the list will contain.
   * This enables the code to create the list with the capacity that is 
   * requested.  The code will NOT prevent a list from growing _above_ this 
   * requested size, but will make allocating memory immediate when an attempt  
   * is made to increase the size.
   * @param capacity The capacity to allocate to the list.
   */
  public synchronized void setSizeHint(int capacity) {
    list.ensureCapacity(capacity);
  }

  /**
   * Restart any iterator to the state of the beginning of the list.
   * @param iter The iterator to be reset.
   */
  public void restart(Iterator iter) {
    iter.restart();
  }

  /**
   * Determine if the iterator has more items before the end of the list.
   * @param iter The iterator to be queried.
   * @return True if the iterator can access additional items in the list.
   */
  public synchronized boolean hasMoreElements(Iterator iter) {
    // Throws NullPointerException on a null iterator, unlike nextItem, which tolerates it.
    if (iter.item_num >= list.size())
      return false;

    return true;
  }

  /**
   * Set the sort mode for the list.
   * @param mode SORT_xxx mode (see above).
   */
  public void setSortMode(short mode) {
    sortMode = mode;
  }

  /**
   * Get the current sort mode for the list (without changing it).
   * @return Current SORT_xxx mode (see above).
   */
  public int getSortMode() {
    return sortMode;
  }

  /**
   * Sort the list.
   * This is performed using an implementation of quick sort which calls   
   * doCompare() to compare two items according to the current sort_mode.
   * @see com.torbetix.util#List.doCompare
   * @see com.torbetix.util#List.setSortMode
   * @see com.torbetix.util#List.getSortMode
   */
  public synchronized void sort() {
    if (list != null) {
      synchronized (list) {
        // On an empty list this calls doQuickSort(0,-1), which does nothing.
        doQuickSort(0,size()-1);
      }
    }
  }

  /**
   * Construct a new List instance for the same class as the current one.
   * This enables descendant classes to work correctly with this code.
   * @return Newly constructed List (descendant)
   */
  protected List internalNewInstance() {
    Object temp = null;
    try {
      // Requires a public no-argument constructor. The protected List constructors and subclasses
      // without one end in IllegalStateException.
      temp = getClass().newInstance();

    } catch (Exception e) {
      throw new IllegalStateException("Cannot construct new list instance: constructor needs parameters?");
    }

    // defaultScore auto-unboxes here, so the copy starts with the same default score.
    if (scoring)
      ((List)temp).initScoring(this.defaultScore);

    return (List)temp;
  }

  /**
   * Create a clone representing the current list.
   * @return The list to be cloned.
   */
  public synchronized Object clone() {
    // The clone is shallow: it holds the same item references, each passed through appendItem and
    // thus addRef. Item scores are not copied; every item gets the default.
    List temp = internalNewInstance();
    temp.setSizeHint(this.size());
    for (int i=0; i<this.size(); i++)
      temp.appendItem(this.internalItemAt(i));

    return temp;
  }

  /**
   * Add a ref (if needed) for the object reference.
   * @param item The item to have reference added.
   * @return Referenced passed in
   */
  protected Object addRef(Object item) {
    // Do nothing in the base class
    return item;
  }

  /**
   * Delete ref (if needed) from the object reference.
   * @param item The object to have reference deleted.
   */
  protected void delRef(Object item) {
    // Do nothing in the base class
  }

  /**
   * Perform the set operation for a single item (if needed).
   * @param item The item to be added.
   * @param last_item The last item added, or null (this is used for speed)
   * @param set_result In-progress new list with result of set operation.
   * @return Last added item reference (*need* this for correct optimisation!)
   */
  private Object internalSetOpAdd(Object item, Object last_item, List set_result) {
    // Throws NullPointerException on a null item. Comparing with the last added item only drops
    // adjacent duplicates, which is enough because the inputs are sorted.
    if (item.equals(last_item) == false) {
      set_result.appendItem(item);
      last_item = item;
    }
    return last_item;
  }

  /**
   * Combine this list with another list to form a third list of type SET_xxx.
   * @param set_operand The list to combine with.
   * @param set_type The SET_xxx operation to perform.
   * @return A new list reference containing the result of the operation.
   */
  public List doSetOperation(List set_operand, short set_type) {
    // A null operand returns an empty list of the same class.
    List set_result = internalNewInstance();
    if (set_operand != null) {
      Object mine, theirs,last_added;
      int mine_pos, theirs_pos;
      boolean done;

      List mine_list = (List)this.clone();
      List theirs_list = (List)set_operand.clone();

      mine_pos = theirs_pos = 0;
      done = false;
      last_added = null;

      // Both copies are sorted with mode 0, ascending by string value, so the merge can walk them
      // in step. The comparisons below use the same ascending order as the sorted copies.
      theirs_list.setSortMode((short) 0);
      mine_list.setSortMode((short) 0);

      // Sort both lists
      mine_list.sort();
      theirs_list.sort();

      set_result.setSizeHint(mine_list.size()+theirs_list.size());

      // Grab the first elements of both lists
      mine = mine_list.internalItemAt(mine_pos++);
      theirs = theirs_list.internalItemAt(theirs_pos++);

      // Add items to the set_result until we run out of items in both lists
      while (done == false && (mine != null || theirs != null)) {
        switch (set_type) {
          case SETOP_Union :
            if (mine == null) {
              last_added = internalSetOpAdd(theirs, last_added, set_result);
              theirs = theirs_list.internalItemAt(theirs_pos++);
            } else if (theirs == null) {
              last_added = internalSetOpAdd(mine, last_added, set_result);
              mine = mine_list.internalItemAt(mine_pos++);
            } else if (mine.equals(theirs)) {
              last_added = internalSetOpAdd(mine, last_added, set_result);
              mine = mine_list.internalItemAt(mine_pos++);
              theirs = theirs_list.internalItemAt(theirs_pos++);
            } else if (mine_list.doCompare(mine, theirs) < 0) {
              last_added = internalSetOpAdd(mine, last_added, set_result);
              mine = mine_list.internalItemAt(mine_pos++);
            } else {
              last_added = internalSetOpAdd(theirs, last_added, set_result);
              theirs = theirs_list.internalItemAt(theirs_pos++);
            }
            break;

          // For the intersection test, we only add items if they're in both lists
          case SETOP_Intersection :
            // Intersection ends as soon as either side runs out.
            if (mine == null || theirs == null) {
              done = true;
            } else if (mine.equals(theirs)) {
              last_added = internalSetOpAdd(mine, last_added, set_result);
              mine = mine_list.internalItemAt(mine_pos++);
              theirs = theirs_list.internalItemAt(theirs_pos++);
            } else if (mine_list.doCompare(mine, theirs) < 0) {
              mine = mine_list.internalItemAt(mine_pos++);
            } else {
              theirs = theirs_list.internalItemAt(theirs_pos++);
            }
            break;

          // For the difference operation, we add items from our list which don't 
          // exist in theirs
          case SETOP_Difference :
            if (theirs == null) {
              last_added = internalSetOpAdd(mine, last_added, set_result);
              mine = mine_list.internalItemAt(mine_pos++);
            } else if (mine == null) {
              done = true;
            } else if (mine.equals(theirs)) {
              // Only mine advances, so repeated copies of the same value in this list are all
              // dropped.
              mine = mine_list.internalItemAt(mine_pos++);
            } else if (mine_list.doCompare(mine, theirs) > 0) {
              theirs = theirs_list.internalItemAt(theirs_pos++);
            } else {
              last_added = internalSetOpAdd(mine, last_added, set_result);
              mine = mine_list.internalItemAt(mine_pos++);
            }
            break;
        }
      }

      // Make sure the temporary lists are cleared
      mine_list.empty();
      theirs_list.empty();
    }

    return set_result;
  }

  /**
   * Combine the current list with the supplied list to perform a union.
   * This calls doSetOperation() with the right mode.
   * @param set_operand The list to join with
   * @return The union of the two lists
   * @see com.torbetix.util#List.doSetOperation
   */
  public List union(List set_operand) {
    return this.doSetOperation(set_operand, SETOP_Union);
  }

  /**
   * Combine the current list with the supplied list to perform the intersection 
   * of two lists.
   * This calls doSetOperation() with the right mode.
   * @param set_operand The list to intersect with.
   * @return The intersection of the two lists
   * @see com.torbetix.util#List.doSetOperation
   */
  public List intersection(List set_operand) {
    return this.doSetOperation(set_operand, SETOP_Intersection);
  }

  /**
   * Combine the current list with the supplied list to perform the difference 
   * between the two lists.
   * This calls doSetOperation() with the right mode.
   * @param set_operand The list to remove entries from.
   * @return The current list with items of set_operand removed
   * @see com.torbetix.util#List.doSetOperation
   */
  public List difference(List set_operand) {
    return this.doSetOperation(set_operand, SETOP_Difference);
  }

  /**
   * Combine the current list with the supplied list to perform a merge.
   * This operation is undefined in the base class, and so null is returned.
   * @param merge_operand The list to merge with
   * @return null - meaning an error
   */
  public List merge(List merge_operand) {
    // Not defined yet!
    return null;
  }

  /**
   * Supply whether to string value of item_1 is less than, equal to or greater 
   * than item_2.
   * Subclasses may override this to sort objects other than by their string 
   * values.
   * Note: this method will be called by doCompare().
   * @return Result of the compare operation (positive : gt ; 0 : eq ; negative : lt).
   * @param item_1 The first item
   * @param item_2 The second item
   * @see #doCompare
   */
  protected int compare(Object item_1, Object item_2) {
    // Ordering uses toString, so "10" sorts before "9" and distinct objects with equal strings
    // compare as equal. Throws on null items.
    return item_1.toString().compareTo(item_2.toString());
  }

  /**
   * Supply whether item_1 is less than, equal to or greater than item_2 
   * according to the current sort mode.
   * @param item_1 The first item
   * @param item_2 The second item
   * @return Result of the compare operation (positive: gt ; 0: eq ; negative: lt)
   * @see #compare
   */
  private int doCompare(Object item_1, Object item_2) {
    int compare_result = 0;
    int score_1, score_2;

    // Score ordering needs both the score bit and a scoring list. getItemScore returns null for
    // unscored items, which would throw here.
    if ((getSortMode() & SORT_Score) != 0 && scoring)  {
      // NB: We can't use compare() for scores (assumes strings)
      score_1 = getItemScore(item_1).intValue();
      score_2 = getItemScore(item_2).intValue();
      if (score_1 > score_2)
        compare_result = 1;
      if (score_1 < score_2)
        compare_result = -1;
    }
    
    // If the compare result is 0 based on items, then we failed to sort on score
    if (compare_result == 0)
      compare_result = compare(item_1,item_2);
    
    // Reverse the order if appropriate
    if ((getSortMode() & SORT_Reversed) != 0) {
      compare_result = -compare_result;
    }
    
    return compare_result;
  }

  /**
   * Perform a swap on the internal vector for 2 items.
   * Swaps whatever is at the two supplied locations in the vector.
   * @param num1 First location
   * @param num2 Second location
   */
  private void doSwap(int num1, int num2) {
    Object element1 = internalItemAt(num1);
    Object element2 = internalItemAt(num2);

    list.setElementAt(element1,num2);
    list.setElementAt(element2,num1);
  }

  /**
   * Recurse through, sorting to move items into the correct positions.
   * Recursive calls to doQuickSort will continue until the sort is complete.   
   * @param first The vector number to start the sort.
   * @param last The vector number to finish the sort.
   */
  private void doQuickSort(int first, int last) {
    int pivot_pos, cm_first, cm_last;
    Object pivot_item;

    // Deal with empty list / single-entry list as a special case 
    if (first < last) {
      cm_first = first;
      cm_last = last;

      // Two elements are handled by a direct compare and swap, without a partition pass.
      if (cm_first+1 == cm_last) {
        // Two items in the vector; check if they have to be swapped
        if (doCompare(internalItemAt(cm_first),internalItemAt(cm_last)) > 0)
          doSwap(cm_first,cm_last);
      } else {
        // Then initialise pivot variables
        pivot_pos = cm_first + (cm_last-cm_first)/2;
        pivot_item = internalItemAt(pivot_pos);

        // First shunt items around the pivot point
        while (cm_first < cm_last) {
          // The bounds on cm_first and cm_last keep the scans inside first..last. Skipping
          // pivot_pos keeps the pivot cell fixed while the partition runs.
          while (cm_first <= last && doCompare(internalItemAt(cm_first),pivot_item) <= 0) {
            cm_first++;
            // Always skip over the pivot value
            if (cm_first == pivot_pos)
              cm_first++;
          }
          while (cm_last >= first && doCompare(internalItemAt(cm_last),pivot_item) > 0) {
            cm_last--;
            if (cm_last == pivot_pos)
              cm_last--;
          }

          if (cm_first < cm_last)
            doSwap(cm_first,cm_last);
        }

        // We're 'nearly' done by now, except that the pivot could be anywhere.  
        // To get there we need to swap it either forwards or backwards to 
        // where there are elements
        if (pivot_pos > cm_last && pivot_pos > cm_first) {
          doSwap(pivot_pos,cm_first);
          pivot_pos = cm_first;
        }

        if (pivot_pos < cm_last && pivot_pos < cm_first) {
          doSwap(pivot_pos,cm_last);
          pivot_pos = cm_last;
        }

        // At this point the pivot is 'fixed' into the correct place; we can now 
        // sort the lower and upper sets of data, skipping over the pivot
        doQuickSort(first,pivot_pos-1);
        doQuickSort(pivot_pos+1,last);
      }
    }
  }

  /* ----------------------------------------------------------------------- */
  /* Enumeration methods.                                                    */
  /* ----------------------------------------------------------------------- */

  /**
   * Return whether there are more elements (so that the enumeration reference
   * is maintained, the application should access the iterator directly!).
   * @return Whether there are more elements to be processed.
   */
  public synchronized boolean hasMoreElements() {
    // The enumeration state is shared by every caller of this list. Separate walks need their own
    // Iterator.
    checkEnumerationState();

    if (enumerationPos.item_num >= list.size())
      return false;
    else
      return true;
  }

  /**
   * Return the next element from the enumeration.  If the end of the enumeration
   * has been reached then null is returned.
   * @return Next object from the enumeration.
   */
  public synchronized Object nextElement() {
    checkEnumerationState();

    // Returns null after the end instead of throwing NoSuchElementException as the Enumeration
    // contract expects.
    return nextItem(enumerationPos);
  }

  /**
   * Reset the enumeration to operate as a fresh enumeration provider.
   */
  public void resetEnumeration() {
    if (enumerationPos != null)
      enumerationPos.restart();
  }

  /**
   * Check the internal enumeration, constructing at first use.
   */
  private synchronized void checkEnumerationState() {
    if (enumerationPos == null)
      enumerationPos = new Iterator();
  }

  /* ******************************************************************** */
  /* Nested class for iteration                                                    */
  /* ******************************************************************** */

  /**
   * Iterator for the list.
   * Stores the current position in the list's internal Vector.
   */
  public static class Iterator {
    /**
     * Package-private position, so only classes in this package can move it.
     */
    int item_num;

    /**
     * Restart the iterator to operate as a newly constructed iterator.
     */
    public void restart() {
      item_num=0;
    }
  }
}
