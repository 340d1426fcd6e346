/*
 * Writer whose buffered characters go through the codec's decodeToWriter to the wrapped writer, on
 * flush if the codec is flushable, otherwise on close.
 */
package com.torbetix.protocols;

import java.io.IOException;
import java.io.Writer;

/**
 * Decode output as characters using a Writer
 */



public class DecodingWriter extends CodecWriter  {
  public static String RCS_REVISION = "$Revision: 1.2 $";

  public DecodingWriter(Writer out, CharCodec dec) {
    super(out, dec);
  }

  protected void produceOutput(char[] chars, Writer dest) throws ProtocolCodecException, IOException {
      // Runs only with a non-null codec, because the inherited process step skips this call when
      // the codec is null or the buffer is empty.
      codec.decodeToWriter(chars, dest);
  }

}
