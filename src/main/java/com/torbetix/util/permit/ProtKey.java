package com.torbetix.util.permit;

/**
 * Base class of the keys to protected items: a key is known by its index,
 * and two keys with the same index are equal.
 *
 */
public class ProtKey {
  /** CVS revision string */
  public  static String RCS_REVISION  = "$Revision: 1.1 $";

  /**
   * Index of this key
   */
  private int index;

  /**
   * Construct the key
   * @param  index Index for this key
   */
  public ProtKey( int index ) {
    this.index = index;
  }

  /**
   * Return the index of this key
   * @return  The index of this key
   */
  public int getIndex() {
    return index;
  }

  /**
   * Equality depends on the index alone, and the hash is the index itself. Any two ProtKey
   * instances, of any subclass, with the same index therefore match as map keys.
   */
  public boolean equals( Object other ) {
    return other instanceof ProtKey && ((ProtKey)other).index == index;
  }

  public int hashCode() {
    return index;
  }
}
