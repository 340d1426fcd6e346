package com.torbetix.util;

/**
 * List of integers.
 *
 */
public class IntegerList extends List {
    /**
     * Stores the CVS Revision number assigned to each delivered file.
     */
    public static String RCS_REVISION = "$Revision: 1.6 $";



    /**
     * Inserts an Integer into the list at the start.
     *
     *@param  i  The Integer to insert.
     */
    public void prepend(Integer i) {
	super.prependItem(i);
    }


    /**
     * Inserts an integer into the list at the start.
     *
     *@param  i  The int to insert.
     */
    public void prepend(int i) {
	// Wraps the primitive so both overloads store the same element type, which the casts in next,
	// first, last and at rely on.
	prepend(new Integer(i));
    }


    /**
     * Inserts an Integer into the list at the end.
     *
     *@param  i  The Integer to insert.
     */
    public void append(Integer i) {
	super.appendItem(i);
    }


    /**
     * Inserts an integer into the list at the end.
     *
     *@param  i  The int to insert.
     */
    public void append(int i) {
	append(new Integer(i));
    }


    /**
     * Returns the next Integer in the list's iterator.
     *
     *@param  iter  IntegerList Iterator.
     *@return       The next Integer in the list's iterator.
     *@see          IntegerList.Iterator
     *@see          Iterator
     */
    public Integer next(Iterator iter) {
	// The cast holds only while every element was added through this class's Integer or int
	// methods.
	return (Integer) nextItem(iter);
    }


    /**
     * Returns the first Integer in the list.
     *
     *@return    The first Integer in the list.
     */
    public Integer first() {
	return (Integer) firstItem();
    }


    /**
     * Returns the last Integer in the list.
     *
     *@return    The last Integer in the list.
     */
    public Integer last() {
	return (Integer) lastItem();
    }


    /**
     * Returns the Nth Integer in the list.
     *
     *@param  n  The Nth Integer
     *@return    The Nth Integer in the list
     */
    public Integer at(int n) {
	return (Integer) itemAt(n);
    }


    /**
     * Removes an Integer from the list.
     *
     *@param  i  Integer to find and remove.
     *@return    True if removed.
     */
    public boolean remove(Integer i) {
	return removeItem(i);
    }


    /**
     * Find out if an Integer item is in the list.
     *
     *@param  i  Integer to search for.
     *@return    True if i is in the list.
     */
    public boolean contains(Integer i) {
	return containsItem(i);
    }


    /**
     * Find out if an int is in the list.
     *
     *@param  i  integer to search for.
     *@return    True if i is in the list.
     */
    public boolean contains(int i) {
	// Boxing lets the search compare against stored Integer elements.
	return contains(new Integer(i));
    }


    /**
     *  Returns a new iterator for the IntegerList object
     *
     *@return    A new iterator
     */
    public Iterator getIterator() {
	return new Iterator();
    }


    /**
     *  Restarts the given iterator
     *
     *@param  iter  The iterator to restart
     */
    public void restart(Iterator iter) {
	iter.restart();
    }


    /**
     * To compare two Integer's for ordering.
     *
     *@param  ob1  The first Integer to compare.
     *@param  ob2  The second Integer to compare.
     *@return      An int describing ob1's order compared to ob2's.
     */
    protected int compare(Object ob1, Object ob2) {
	// Compares directly rather than subtracting, so values far apart such as Integer.MAX_VALUE
	// and -1 keep their correct order.
	int v1 = ((Integer) ob1).intValue();
	int v2 = ((Integer) ob2).intValue();
	return (v1 < v2) ? -1 : ((v1 == v2) ? 0 : 1);
    }




    /**
     * Iteration for IntegerList's.
     */
    public static class Iterator extends List.Iterator {
    }
}
