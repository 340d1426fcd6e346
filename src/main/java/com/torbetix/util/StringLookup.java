package com.torbetix.util;

/**
 * Interface for converting a string key to a actual string
 * value.
 */
public interface StringLookup
{
   /**
    * Look up a property of the given key
    * and return its "converted" value.
    */
   public String lookup(String key);
}
