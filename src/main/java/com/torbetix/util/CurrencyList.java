package com.torbetix.util;

public class CurrencyList extends List
{
  public static String RCS_REVISION = "$Revision: 1.9 $";

  // Sort modes
  public static final short SORT_ISO   = 0x10; // Sort by ISO code.
  public static final short SORT_DESC  = 0x20; // Sort by description.

  /** Iterator into this collection of Currency objects. */
  public static class Iterator extends List.Iterator
  { }

  /** Add an object to the currency list.
   * @param item The currency object to store.
   */
  public void prepend(Currency item)
  {
    prependItem(item);
  }

  /** Add an object to the currency list.
   * @param item The currency object to store.
   */
  public void append(Currency item)
  {
    appendItem(item);
  }

  /** Retrieve the next currency object from the list.
   * @param iterator Iterator to use for search.
   * @return Currency object or null if no other objects.
   * @see #restart
   */
  public Currency next(Iterator iterator)
  {
    return (Currency)nextItem(iterator);
  }

  /** Get the first currency.
   * @return The first Currency object in the list, or null if empty.
   */
  public Currency first()
  {
    return (Currency)firstItem();
  }

  /** Get the last currency.
   * @return The last Currency object in the list, or null if empty.
   */
  public Currency last()
  {
    return (Currency)lastItem();
  }

  /** Get the currency at the given index position.
   * @param index The position of the required currency.
   * @return The currency object at pos, or null if the pos is out of bounds.
   */
  public Currency at(int index)
  {
    return (Currency)itemAt(index);
  }

  /** Remove a matching currency.
   * @param currency An object to match against.
   * @return true if a matching currency was removed.
   */
  public boolean remove(Currency currency)
  {
    return removeItem(currency);
  }

  /** Determine if a matching currency exists.
   * @param currency An object to match against.
   * @return true if the item was found, false if not found.
   */
  public boolean contains(Currency currency)
  {
    return containsItem(currency);
  }

  /** Restarts the list for iteration, so it will iterate from the start of the array.
   * @param iterator Iterator state object.
   */
  public void restart(Iterator iterator)
  {
    iterator.restart();
  }

  // Overridden from base class.
  protected int compare(Object o1, Object o2)
  {
    int result;

    if (o1 instanceof Currency && o2 instanceof Currency)
    {
      Currency currency1 = (Currency)o1;
      Currency currency2 = (Currency)o2;

      // the high nibble of the sort mode holds the sort criteria
      switch (getSortMode() & 0xf0)
      {
      case SORT_DESC:
        // Compares exactly, so case counts, and a null description throws NullPointerException.
        result = currency1.getDescription().compareTo(currency2.getDescription());
        break;

      case SORT_ISO:
      default:
        result = currency1.getISOCode().compareTo(currency2.getISOCode());
        break;
      }
    }
    else
      // Revert to default behaviour.
      result = super.compare(o1, o2);
    return result;
  }

  /** Create a sorted list ordered by currency ISO.
   * @param currencyList The list of currencies.
   */
  public static CurrencyList orderByISO(CurrencyList currencyList)
  {
    // Sorts a clone, so the argument's order and sort mode stay unchanged.
    CurrencyList result = (CurrencyList)currencyList.clone();
    result.setSortMode(SORT_ISO);
    result.sort();
    return result;
  }
}
