package com.torbetix.protocols;

import java.io.CharArrayWriter;
import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

/** Java CodecWriter. This gives a codec something to write to -- decodes input and writes it out.
 * For char Writer
 *
 */

public abstract class CodecWriter extends FilterWriter  {

  public static String RCS_REVISION = "$Revision: 1.2 $";

  private char[] onechar = new char[1]; // for writing single chars


  /** Constructor.
   *
   * Write data to a writer. The data is fed to the codec
   * (if it is non-null), and output to the dest writer.
   *
   * If the codec is not flushable, output will not be produced until
   * close() is called. If the codec is flushable, each call to flush()
   * produces output.
   *
   * <p>The codec can be null. In this case, calling a write method
   * will write directly to the writer.
   *
   */


  protected CharCodec codec;

  public CodecWriter(Writer out, CharCodec codec) {
    super(out);
    this.codec = codec;
  }

  protected abstract void produceOutput(char[] encoded, Writer dest)
    throws ProtocolCodecException, IOException;

  private CharArrayWriter encodeBuffer = new CharArrayWriter();

  /**
   * Only the low 16 bits of b are kept by the char cast.
   */
  public void write(int b) throws IOException {
    onechar[0] = (char) b;
    write(onechar);
  }

  public void write(char[] b) throws IOException {
    write(b, 0, b.length);
  }

  /**
   * Writes len chars of the string starting at off.
   */
  public void write(String str, int off, int len) throws IOException {
    write(str.toCharArray(), off, len);
  }

  public void write(char [] chars, int off, int len) throws IOException {
    checkState();

    if (codec != null) {
      encodeBuffer.write(chars, off, len);
    } else {
      out.write(chars, off, len);
    }
  }

  /**
   * Without a flushable codec, flush keeps the buffer, so output only appears at close.
   */
  public void flush() throws IOException {

    // if codec is not flushable, don't want to flush now

    if(codec == null) {
      out.flush();
    } else if (codec.isFlushable()) {
      process();
    }

  }

  /**
   * The buffer is reset only after successful output, so a failed call leaves the chars in place.
   */
  public void process() throws IOException {
    checkState();

    if (codec != null && encodeBuffer.size() > 0) {
      try {
        produceOutput(encodeBuffer.toCharArray(), out);
      } catch (ProtocolCodecException e) {
        throw new ProtocolIOException(e, "Codec failed.");
      }

      // Clear the buffer.

      encodeBuffer.reset();
    }

    out.flush();
  }


  /**
   * process runs first so buffered chars are written before the writer closes.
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
