package com.torbetix.protocols;

import com.torbetix.io.BaseIOException;

/**

<code>ProtocolIOException</code> is the base class for exception thrown by 
the 
protocol parse classes.

***/
public class ProtocolIOException extends BaseIOException 
{
   static public String RCS_REVISION = "$Revision: 1.6 $";

   /**
    * IO-flavoured protocol failure; TimedSocketConnect wraps timeouts, interrupts and connect
    * errors in this type.
    */
   public ProtocolIOException() {
      super();
   }
   
   public ProtocolIOException(Exception e) {
      super(e);
   }
   
   public ProtocolIOException(String msg) {
      super(msg);
   }

   public ProtocolIOException(Exception e, String msg) {
      super(e, msg);
   }
}
