package com.torbetix.protocols;

import com.torbetix.io.UtilReader;

import java.io.IOException;
import java.io.Writer;

/**
  This class applies some functions from a StringModifier class.
  <br><br>
  It is used in the way that other Codecs would be, but this time it deals 
  with readers containing Strings of characters in a stream. These 
  are then intercepted and some changes are made to the data Strings by 
  calling a given class that implements the StringModifier interface.
  <br>  <br>
  The StringModifier will be called with the contents of each line, which in 
  turn will return the transformation on the data.
  <br> <br>
  NB This class is only really intended for use in transforming whole lines 
  of ASCII characters at once.

  */
public class StringModifierCodec extends CharCodec
{
   static public String RCS_REVISION = "$Revision: 1.2 $";

   private StringModifier modifier;
   
   /***
    Returns true.
   ***/
    public boolean isFlushable() 
    {
      return(true);
   }

  /**
   Constructor for the class.
    @param mod this is a class implementing StringModifier
   */
   public StringModifierCodec(StringModifier mod)
   {
      modifier = mod;
   }

  /**
     Encode the given stream line by line using the modifier's modifyString.
     @param input the data to read lines from
     @param output where the modified lines are written
  */
  public void encodeCharStream(UtilReader input, Writer output) 
        throws ProtocolCodecException, IOException 
  {
        String tmp;
        
        // Every line, including the last, gets a trailing newline, so input without a final
        // end-of-line gains one and any original CR is not restored.
        while ((tmp = input.readLine()) != null)
        {
            /* encode data */ 
            tmp = modifier.modifyString(tmp);
            /* add back the eol that was removed by ReadLine */
            output.write(tmp + "\n");
         }
      }
      
   /**
     Decode the given stream line by line using the modifier's unModifyString.
     @param input the data to read lines from
     @param output where the restored lines are written
   */
   public void decodeCharStream(UtilReader input, Writer output)
        throws ProtocolCodecException, IOException 
   {
         String tmp;
         
         // Same line handling as encodeCharStream, so unModifyString sees lines with their
         // end-of-line already removed.
         while ((tmp = input.readLine()) != null)
         {
          /* decode data */ 
            tmp = modifier.unModifyString(tmp);
            /* add back the eol that was removed by ReadLine */
            output.write(tmp + "\n");
         }
 
   }  
}
