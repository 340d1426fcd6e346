package com.torbetix.protocols;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Java CodecOutputStream. This gives a codec something to write to
 *
 */

public abstract class CodecOutputStream extends FilterOutputStream  {
  public static String RCS_REVISION = "$Revision: 1.11 $";
  private byte[] onebyte = new byte[1];


  /** Constructor.
   *
   * Write data to an output stream. The data is fed to the codec
   * (if it is non-null), and output to the dest output stream.
   *
   * If the codec is not flushable, output will not be produced until
   * close() is called. If the codec is flushable, each call to flush()
   * produces output.
   *
   * <p>The codec can be null. In this case, calling a write method
   * will write directly to the output stream.
   *
   */


  protected Codec codec;

  public CodecOutputStream(OutputStream out, Codec codec) {
    super(out);
    this.codec = codec;
  }

  protected abstract void produceOutput(byte[] encoded, OutputStream dest)  throws ProtocolCodecException, IOException;

  private ByteArrayOutputStream encodeBuffer = new ByteArrayOutputStream();

  /**
   * Reuses one shared byte array, so concurrent single-byte writes can overwrite each other.
   */
  public void write(int b) throws IOException {
    onebyte[0] = (byte) b;
    write(onebyte);
  }

  public void write(byte[] b) throws IOException {
    write(b, 0, b.length);
  }

  /**
   * With a codec, bytes are only buffered; nothing reaches out until process runs.
   */
  public void write(byte[] b, int off, int len) throws IOException {
    checkState();

    if (codec != null) {
      encodeBuffer.write(b, off, len);
    } else {
      out.write(b, off, len);
    }
  }

  /**
   * A codec that is not flushable keeps its buffer, since encoding part of the data could give
   * output that differs from encoding it all at close.
   */
  public void  flush() throws IOException {

    // if codec is not flushable, don't want to flush now

    if(codec == null) {
      out.flush();
    } else if (codec.isFlushable()) {
      process();
    }

  }

  /**
   * The buffer is cleared only after produceOutput succeeds, so after a failure the same bytes are
   * still buffered.
   */
  public void process() throws IOException {
    checkState();

    if (codec != null && encodeBuffer.size() > 0) {
      try {
        produceOutput(encodeBuffer.toByteArray(), out);
      } catch (ProtocolCodecException e) {
        throw new ProtocolIOException(e, "Codec failed.");
      }

      // Clear the buffer.

      encodeBuffer.reset();
    }

    out.flush();
  }


  /**
   * The destination is closed even when the buffer is empty; if process throws, out stays open.
   */
  public void close() throws IOException {
    // process and close.
    process();
    out.close();
  }


  private void checkState() throws IOException {
    if (out == null) {
      throw new ProtocolIOException("Null destination");
    }
  }

}
