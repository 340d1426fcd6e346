package com.torbetix.protocols;

import java.io.IOException;
import java.io.Reader;

/**
 *
 * Decode input as characters in the nominal Reader way.
 * <p>
 *
 * The output from this stream has been decoded.
 */


public class DecodingReader extends CodecReader {
  public static String RCS_REVISION = "$Revision: 1.2 $";

  public DecodingReader(Reader in, CharCodec codec) {
    super(in, codec);
  }

    /**
     * Reads the whole reader at once; a null result is turned into an IOException by the caller.
     */
    protected char[] processInput(Reader in) throws ProtocolCodecException, IOException {
       return this.codec.decodeReader(in);
    }

}
