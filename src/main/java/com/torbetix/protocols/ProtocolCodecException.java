/*
 * Exception raised by the protocol codecs, such as when QuotingCodec must write a quote with no
 * escape character; each constructor hands its arguments unchanged to ProtocolException.
 */
package com.torbetix.protocols;

/**
<code>ProtocolCodecException</code> is the exception thrown by the protocol
codecs.

***/
public class ProtocolCodecException extends ProtocolException {
   static public String RCS_REVISION = "$Revision: 1.4 $";

   public ProtocolCodecException() {
      super();
   }
   
   public ProtocolCodecException(Exception e) {
      super(e);
   }
   
   public ProtocolCodecException(String msg) {
      super(msg);
   }

   /**
    * The cause comes before the message, the same order used in the superclass call.
    */
   public ProtocolCodecException(Exception e, String msg) {
      super(e, msg);
   }
}
