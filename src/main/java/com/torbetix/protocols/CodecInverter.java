package com.torbetix.protocols;

import com.torbetix.io.UtilInputStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * coder for a general codecs -- allows for
 * inversion of a codec (using decode as if it were encode)
 */

public class CodecInverter extends Codec  {
  public static String RCS_REVISION = "$Revision: 1.4 $";

  private Codec codec;

  /**
   * Flushing and both directions are delegated, so the wrapped codec must not be null.
   */
  public CodecInverter(Codec dec) {
    this.codec = dec;
  }

  /**
   * Pass through flushable state
   * @return flushable state from inverted codec
   */
  public  boolean isFlushable() {
    return codec.isFlushable();
  }

  /**
   * Encoding runs the wrapped codec's decode; decodeStream below does the reverse, so inverting
   * twice gives the original behaviour.
   */
  public  synchronized void encodeStream(UtilInputStream src, OutputStream dest)
    throws ProtocolCodecException, IOException {
    codec.decodeStream(src, dest);
  }

  public  synchronized void decodeStream(UtilInputStream src, OutputStream dest)
    throws ProtocolCodecException, IOException {
    codec.encodeStream(src, dest);
  }
}
