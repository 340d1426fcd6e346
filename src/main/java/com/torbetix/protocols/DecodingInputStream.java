package com.torbetix.protocols;

import java.io.IOException;
import java.io.InputStream;

/** Java InputStream with a codec. <p>
 * The codec supplies a decode method to
 * a standard java InputStream implementation.
 *
 * <p>
 * The underlying stream must be accessed only after the input stream is decoded
 * <p>If codec is null, this simply passes data all the way through.
 */


public class DecodingInputStream extends CodecInputStream  {
  public static String RCS_REVISION = "$Revision: 1.4 $";

  public DecodingInputStream(InputStream in, Codec dec) {
    super(in, dec);
  }

  /**
   * Reads the whole input stream to its end and returns the decoded bytes in one array.
   */
  protected byte[] processInput(InputStream in) throws ProtocolCodecException, IOException {
     return this.codec.decodeStream(in);
  }

}
