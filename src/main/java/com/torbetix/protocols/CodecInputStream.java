package com.torbetix.protocols;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Java InputStream with a codec. <p>
 * The codec supplies a decode method to
 * a standard java InputStream.
 *
 * <p>
 * The whole underlying stream is processed into memory on the
 * first read.
 *
 * <p>If the codec is null, the input is not processed, it
 * is simply passed through.
 */


abstract class CodecInputStream extends FilterInputStream  {
  public static String RCS_REVISION = "$Revision: 1.5 $";

  private InputStream source;
  protected Codec codec;

  /**
   * The source is kept apart from the filter's own field so reads go through it directly when
   * there is no codec.
   */
  public CodecInputStream(InputStream in, Codec codec) {
    super(in);
    this.codec = codec;
    source = in;
  }

  protected abstract byte[] processInput(InputStream in)  throws ProtocolCodecException, IOException;

  private ByteArrayInputStream decodedStream;

  private boolean parentEOF = false;

  public int read() throws IOException {
    byte[] bytes = new byte[1];

    int bytesRead = read(bytes);
    return ( bytesRead == -1) ? -1 : (bytes[0] & 0xff);
  }

  public int read(byte[] b) throws IOException {
      return read(b, 0, b.length);
  }

  /**
   * On the first read with a codec, the whole source is decoded into memory; later reads serve
   * from that buffer, and the source is not read again.
   */
  public synchronized int read(byte[] b, int off, int len) throws IOException {
    checkState();

    int bytesRead = -1;

    if (codec != null) {
      if (decodedStream == null) {
        try {
          byte[] decodedBytes = processInput(source);
          // A null result is reported as an IOException so callers of a plain InputStream see a
          // stream failure.
          if (decodedBytes == null) {
            throw new ProtocolIOException("Codec failed - no input?");
          }
          decodedStream = new ByteArrayInputStream(decodedBytes);
        } catch (ProtocolCodecException e) {
          throw new ProtocolIOException(e, "Codec failed");
        }
      }
      bytesRead = decodedStream.read(b, off, len);
    } else {
      bytesRead = source.read(b, off, len);
    }

    return bytesRead;
  }

  private void checkState() throws IOException {
    if (source == null) {
      throw new ProtocolIOException("null input source");
    }
  }
}
