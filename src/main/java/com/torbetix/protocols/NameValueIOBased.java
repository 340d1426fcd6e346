package com.torbetix.protocols;

import com.torbetix.io.UtilInputStream;
import com.torbetix.util.Debug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
<code>NameValueIOBased</code> extends the <code>NameValue</code> class in 
order to make it easier to code values based upon IOStreams.

*/

public abstract class NameValueIOBased extends NameValue
{
   static public String RCS_REVISION = "$Revision: 1.5 $";

   /***
     <code>NameValueIOBased</code> is not constructable by itself.  This 
	 constructor exists to be used by the derived class.
     @param  name  name of the value
   ***/
   protected NameValueIOBased(String name)
   {
      super(name);
   }

   /***
	 You must define this method within your derived class.
     @param  stream  input stream
   ***/
   public void parseValue(UtilInputStream stream) throws ProtocolParseException
   {
      throw new ProtocolParseException("NameValueIOBase dervied class hasn't overridden default implementation");
   }

   /***
	 You must define this method within your derived class.
     @param  stream  output stream
   ***/
   public void outputValue(OutputStream stream) throws IOException
   {
      throw new IOException("NameValueIOBase dervied class hasn't overridden default implementation");
   }

   /***
     override of the function that's used to extract the contents bytes
	 of the object.
	 @return the contents of the object in a byte array.
   ***/
   protected byte[] internalGetBytes()
   {
      // The byte form is built once from outputValue and cached in value; a failed write is only
      // logged, leaves value null and is retried on the next call.
      if (value == null)
      {
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         try
		 {
            outputValue(bos);
            value = bos.toByteArray();
		 }
		 catch(IOException e)
		 {
			Debug.printStackTrace(e);
		 }
      }

      return(value); // may be null
   }

   /***
     override of the function that's used to set the contents bytes of
	 the object.
   ***/
   protected void internalSetBytes(byte[] value, int offset, int length, 
	                               boolean ignoreErrors) throws ProtocolParseException
   {
      // The cache is cleared before parsing, so if parseValue throws, the next read re-serialises
      // from whatever state parseValue left behind rather than returning stale bytes.
      this.value = null;
      ByteArrayInputStream bis = new ByteArrayInputStream(value, offset, length);
      // ignoreErrors is not used here; the derived parseValue alone decides how to treat bad
      // input.
      parseValue(new UtilInputStream(bis));
   }
}
