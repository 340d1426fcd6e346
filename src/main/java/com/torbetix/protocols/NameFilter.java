package com.torbetix.protocols;

/** Simple class to allow filtering of a Protocol NameValue store to extract
  * a subset of the values only.
  * Implements a simple interface -- for boolean return based on valid-ity
  * of parm passed ( intended for a name, but can be applied to value,
  * depending on context and semantics of namevalue object in usage).
  *
  * isNameValid = Return -true- if name is to be included in search mask.
  *
  * extended by protocols to whatever is required
  *
  * @see com.torbetix.protocols.NVPairs
  * @see com.torbetix.protocols.NameValue
  */
public interface NameFilter
{ 

/**
 * NVPairs passes stored hash names here, lowercased when the store is not case sensitive; true
 * keeps the name.
 */
public boolean isNameValid(String nv); 

};
// EOF
