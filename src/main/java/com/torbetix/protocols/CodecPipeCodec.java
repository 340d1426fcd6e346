package com.torbetix.protocols;

import com.torbetix.io.UtilInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * coder for a general codecs -- this creates a pipeline of two codecs.
 * Encoding runs the first codec then the second; decoding runs them in reverse order.
 */

public class CodecPipeCodec extends Codec  {
  public static String RCS_REVISION = "$Revision: 1.5 $";

  private Codec first, second;

  public CodecPipeCodec(Codec first, Codec second) {
    this.first = first;
    this.second = second;
  }

  /**
   * The flushable state of the pipeline depends on its sub-codecs.
   * If both are flushable, then this is flushable
   * @return boolean indicating flushable state
   */
  public  boolean isFlushable() {
    // Flushing sends partial output through both stages, so both must accept partial data.
    if(first.isFlushable() && second.isFlushable()) {
      return true;
    }
    return false;
  }

  public  synchronized void encodeStream(UtilInputStream src, OutputStream dest)
    throws ProtocolCodecException, IOException {


    // The whole first-stage output is held in memory before the second stage starts.
    ByteArrayOutputStream intermediateStream = new ByteArrayOutputStream();

    if (first == null || second == null) {
      throw new ProtocolCodecException("Null first or second codec");
    }

    // The first codec writes its output to an intermediate buffer.
    first.encodeStream(src, intermediateStream);


    // Get the processed output as byte array. Convert to  UtilInputStream

    ByteArrayInputStream byteInStream = new ByteArrayInputStream(intermediateStream.toByteArray());
    UtilInputStream intermediaryInput = new UtilInputStream(byteInStream);

    // send the intermediate stream to second codec w output to final destination.

    second.encodeStream(intermediaryInput, dest);
  }

  public  synchronized void decodeStream(UtilInputStream src, OutputStream dest)
    throws  ProtocolCodecException, IOException {
    ByteArrayOutputStream intermediateStream = new ByteArrayOutputStream();

    if (first == null || second == null) {
      throw new ProtocolCodecException("Null first or second codec");
    }

    // Decoding undoes the stages in reverse: second first, then first writes to dest.
    second.decodeStream(src, intermediateStream);
    // Now convert intermediate output to an input stream of intermediate input
    // for first Codec. Let it write to final destination
    ByteArrayInputStream byteInStream = new ByteArrayInputStream(intermediateStream.toByteArray());
    UtilInputStream intermediaryInput = new UtilInputStream(byteInStream);
    first.decodeStream(intermediaryInput, dest);
  }
}
