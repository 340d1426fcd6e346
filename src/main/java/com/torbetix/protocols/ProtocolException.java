package com.torbetix.protocols;

import com.torbetix.core.ObjectException;

/**
<code>ProtocolException</code> is the base class for the exceptions thrown by
the protocol classes (codecs, parsers, crypto).

***/
public class ProtocolException extends ObjectException {
   static public String RCS_REVISION = "$Revision: 1.1 $";

   public ProtocolException() {
      super();
   }

   public ProtocolException(Exception e) {
      super(e);
   }

   public ProtocolException(String msg) {
      super(msg);
   }

   /**
    * The cause comes first and the message second, in the same order they are passed to
    * ObjectException.
    */
   public ProtocolException(Exception e, String msg) {
      super(e, msg);
   }
}
