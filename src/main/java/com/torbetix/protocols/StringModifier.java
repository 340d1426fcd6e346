package com.torbetix.protocols;

/***
 Implement this interface to be able to use the StringModifierCodec class
 with your own filtering components.

 */
   
public interface StringModifier
{
   /***
     The method must be able to imply some correlated transformation on a
     String of characters, via an implementing class.
     e.g.  A sorting class, adding numbers of line numbers in a generic manner.
     @param input the String to be transformed
     @return the output String of transformed characters
    ***/
   public String modifyString(String input);
   
   /***
     Implement this method if possible to recover the transforms implied by 
     the modifyString method.
     e.g.  A converter class may allow a remapping of numbers - so if the 
     modifyString method adds four to each number, then the unModifyString 
     method may subtract 4. Equally a sort function may not necessarily be able
     to do something similar, so its unModifyString function may not do 
     anything.
     @param input a String to be transformed.
     @return the output String of transormed characters.
    ***/
   public String unModifyString(String input);
}
