package com.torbetix.protocols;

import java.io.CharArrayReader;
import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 *
 * Java Reader with a codec decorating it -- the codec is applied in an intermediate buffer
 * <p>
 *
 * This implementation only works for character streams. the use case is to compile a character-buffer from
 * a Reader, then pass that buffer to the the abstract processInput() method, which is to process the characters.
 *
 */


abstract class CodecReader extends FilterReader  {
  public static String RCS_REVISION = "$Revision: 1.2 $";

  private Reader source;
  protected CharCodec codec;

  public CodecReader(Reader source, CharCodec codec) {
    super(source);
    this.codec = codec;
    this.source = source;
  }

  /**
   * stub -- subclass can specify method for decoding the registered codec
   */
  protected abstract char[] processInput(Reader in)  throws ProtocolCodecException, IOException;

  private CharArrayReader decodedReader;

  private boolean parentEOF = false; // at the end of the source stream

  public int read() throws IOException {
    char[] bytes = new char[1];

    int bytesRead = read(bytes);
    // Casting the char back to int gives 0 to 65535, so no value clashes with the -1 end marker.
    return ( bytesRead == -1) ? -1 : (int) bytes[0];
  }

  public int read(char[] chars) throws IOException {
      return read(chars, 0, chars.length);
  }

  /**
   * The whole source is read and decoded into a char buffer on the first read; later reads serve
   * from that buffer only.
   */
  public synchronized int read(char[] chars, int off, int len) throws IOException {
    checkState();

    int bytesRead = -1;

    if (codec != null) {
      if (decodedReader == null) {
        try {
          char[] decodedChars = processInput(source);
          if (decodedChars == null) {
            throw new ProtocolIOException("Codec failed - no input?");
          }
          decodedReader = new CharArrayReader(decodedChars);
        } catch (ProtocolCodecException e) {
          throw new ProtocolIOException(e, "Codec failed");
        }
      }
      bytesRead = decodedReader.read(chars, off, len);
    } else {
      bytesRead = source.read(chars, off, len);
    }

    return bytesRead;
  }

  private void checkState() throws IOException {
    if (source == null) {
      throw new ProtocolIOException("null input source");
    }
  }
}
