package com.torbetix.protocols;

import java.io.IOException;
import java.io.OutputStream;

/** Java OutputStream with a codec. <p>
 * The codec supplies a decode method to
 * a standard java OutputStream implementation.
 *
 * <p>
 * The underlying stream must be used only after the output is "decoded" --
 * see the CodecOutputStream (from which this class inherits) for more on the way
 * calls to flush() work.
 *
 */



public class DecodingOutputStream extends CodecOutputStream  {
  public static String RCS_REVISION = "$Revision: 1.4 $";

  public DecodingOutputStream(OutputStream out, Codec dec) {
    super(out, dec);
  }

  /**
   * Called with the bytes buffered since the last process, so a flushable codec must be able to
   * decode each part on its own.
   */
  protected void produceOutput(byte[] bytes, OutputStream dest) throws ProtocolCodecException, IOException {
      codec.decodeToStream(bytes, dest);
  }

}
