/*
 * Wraps java.util.BitSet with an optional fixed length and converts between bits and arrays of
 * 32-bit ints. Once a size is set, get, set and clear reject indexes at or beyond it, and setSize
 * clears every bit below the new size. Packing puts the least significant bit first: bit j of int
 * i is bit i*32+j, and a partial last int uses only its low bits.
 */
package com.torbetix.util;

import com.torbetix.core.BaseException;

import java.util.BitSet;

public class WPBitSet
{
  public static final int INT_SIZE = 32;
  BitSet theBits;
  /**
   * False until setSize runs; while false, size() reports the BitSet's capacity.
   */
  boolean fixedSize = false;
  int size;
  
  public WPBitSet()
  {
    this.theBits = new BitSet();
  }
  
  public WPBitSet(int aSize)
  {
    this.theBits = new BitSet(aSize);
    setSize(aSize);
  }
  
  public void setSize(int aSize)
  {
    this.size = aSize;
    this.fixedSize = true;
    
    clearAll();
  }
  
  public void setBits(int[] intArray)
    throws WPBitSet.WPBitSetException
  {
    setBits(intArray, intArray.length * INT_SIZE);
  }
  
  /**
   * The size is set, which clears the bits, before the length check, so a mismatch still leaves
   * the set resized and empty; e.g. totalSize 40 needs ceil(40/32) = 2 ints, and only the low 8
   * bits of the second are copied.
   */
  public void setBits(int[] intArray, int totalSize)
    throws WPBitSet.WPBitSetException
  {
    setSize(totalSize);
    if ((int)Math.ceil(totalSize / (double) INT_SIZE) != intArray.length) {
      throw new WPBitSetException("Size of bitset differs from total size of int array.");
    }
    for (int i = 0; i < intArray.length; i++)
    {
      int offset = i * INT_SIZE;
      int nextBit = 1;
      int limit = totalSize - offset;
      if (limit > INT_SIZE) {
        limit = INT_SIZE;
      }
      for (int j = 0; j < limit; j++)
      {
        set(offset + j, (nextBit & intArray[i]) != 0);
        nextBit <<= 1;
      }
    }
  }
  
  /**
   * Without a fixed size this covers the BitSet's whole capacity, e.g. 64 bits and so 2 ints for a
   * new default set; bit 31 is the sign bit, so a full word can come out negative.
   */
  public int[] getBits()
  {
    int size = size();
    int noInts = (int)Math.ceil(size / (double) INT_SIZE);
    int[] toRet = new int[noInts];
    for (int i = 0; i < noInts; i++)
    {
      int offset = i * INT_SIZE;
      int nextBit = 1;
      int limit = size - offset;
      if (limit > INT_SIZE) {
        limit = INT_SIZE;
      }
      for (int j = 0; j < limit; j++)
      {
        if (get(offset + j)) {
          toRet[i] |= nextBit;
        }
        nextBit <<= 1;
      }
    }
    return toRet;
  }
  
  public int size()
  {
    if (this.fixedSize) {
      return this.size;
    }
    return this.theBits.size();
  }
  
  /**
   * An index at or beyond a fixed size throws NullPointerException; a negative index is left to
   * BitSet, which throws IndexOutOfBoundsException.
   */
  public boolean get(int bitNum)
  {
    if ((this.fixedSize) && (bitNum >= this.size)) {
      throw new NullPointerException("Bit index out of range.");
    }
    return this.theBits.get(bitNum);
  }
  
  public void set(int bitNum)
  {
    if ((this.fixedSize) && (bitNum >= this.size)) {
      throw new NullPointerException("Bit index out of range.");
    }
    this.theBits.set(bitNum);
  }
  
  public void clear(int bitNum)
  {
    if ((this.fixedSize) && (bitNum >= this.size)) {
      throw new NullPointerException("Bit index out of range.");
    }
    this.theBits.clear(bitNum);
  }
  
  public void set(int index, boolean boolVal)
  {
    if (boolVal)
    {
      set(index);
    }
    else
    {
      clear(index);
    }
  }
  
  /**
   * Clears only indexes below size(); under a fixed size, bits at or above it stay in the BitSet
   * but cannot be reached.
   */
  public void clearAll()
  {
    int size = size();
    for (int i = 0; i < size; i++) {
      clear(i);
    }
  }
  
  /**
   * Exception raised when setBits sizes disagree; each constructor passes its arguments straight
   * to BaseException.
   */
  public static class WPBitSetException
    extends BaseException
  {
    public WPBitSetException() {}
    
    public WPBitSetException(Exception e)
    {
      super(e);
    }
    
    public WPBitSetException(String s)
    {
      super(s);
    }
    
    public WPBitSetException(Exception e, String s)
    {
      super(e, s);
    }
  }
}
