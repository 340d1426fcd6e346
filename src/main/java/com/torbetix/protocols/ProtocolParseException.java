package com.torbetix.protocols;

/**
<code>ProtocolParseException</code> is the base class for exceptions thrown by 
the protocol parse classes.

***/

public class ProtocolParseException extends ProtocolException 
{
   static public String RCS_REVISION = "$Revision: 1.4 $";

   /**
    * Raised when bytes cannot be parsed, including by the default NameValueIOBased.parseValue.
    */
   public ProtocolParseException() {
      super();
   }
   
   public ProtocolParseException(Exception e) {
      super(e);
   }
   
   public ProtocolParseException(String msg) {
      super(msg);
   }

   public ProtocolParseException(Exception e, String msg) {
      super(e, msg);
   }
}
