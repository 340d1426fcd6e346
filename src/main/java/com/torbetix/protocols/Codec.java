package com.torbetix.protocols;

import com.torbetix.io.UtilInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Convenience abstract superclass for codecs. Provides multiple versions of encode and decode
 * derived from the abstract encodeStream and decodeStream methods.
 *
 * <p>
 *
 * Throws ProtocolCodecException on errors.
 * <p>
 *
 * A Codec may define subcodecs.
 */
public abstract class Codec {
  public static String RCS_REVISION = "$Revision: 1.9 $";

  /**
   * Indicate whether the codec is flushable. If it is flushable,
   * calls to flush() on a stream using the codec process the data
   * written so far and produce partial output. A non-flushable codec
   * produces its output only when the stream is closed.<p>
   *
   * In general, flushable pipelines can produce partial output, non-flushable
   * pipelines can only produce output at the end of the input.</p><p>
   *
   */
  public boolean isFlushable() {
    return false;
  }

  public  abstract void encodeStream(UtilInputStream src, OutputStream dest)
    throws ProtocolCodecException, IOException;

  public byte[] encodeStream(InputStream src)
    throws ProtocolCodecException, IOException {
    byte[] out = null;

    ByteArrayOutputStream dest = new ByteArrayOutputStream();
    encodeStream(new UtilInputStream(src), dest);
    out = dest.toByteArray();
    return out;
  }

  public void encodeToStream(byte[] data, int start, int length, OutputStream dest)
    throws ProtocolCodecException, IOException {
    ByteArrayInputStream src
      = new  ByteArrayInputStream(data, start, length);
    encodeStream(new UtilInputStream(src), dest);
  }

  public void encodeToStream(byte[] data, OutputStream dest)
    throws ProtocolCodecException, IOException {
    encodeToStream(data, 0, data.length, dest);
  }

  /**
   * Returns null for null data, but encode(byte[]) reads data.length first, so it throws on null
   * instead.
   */
  public byte[] encode(byte[] data, int offset, int length)
    throws ProtocolCodecException {
    // if data is null, return null
    byte[] out = null;

    if (data != null) {
      ByteArrayInputStream src = new ByteArrayInputStream(data, offset, length);
      try {
        out = encodeStream(src);
      } catch (IOException e) {
        // The IOException is dropped here, so only this message reaches the caller.
        throw new ProtocolCodecException("encoding storage failure");
      }
    }
    return out;
  }

  public byte[] encode(byte[] data) throws ProtocolCodecException {
    return encode(data, 0, data.length);
  }

  public byte[] encodeUnicode(String s) throws ProtocolCodecException {
    return encodeString(s, "Unicode");
  }

  public byte[] encodeISOLatin1(String s) throws ProtocolCodecException {
    return encodeString(s, "ISO-8859-1");
  }

  /**
   * A null string throws NullPointerException from getBytes rather than returning null.
   */
  public byte[] encodeString(String s, String encoding) throws ProtocolCodecException
  {
    byte[] out = null;
    try {
      out = encode(s.getBytes(encoding));
    } catch (UnsupportedEncodingException e) {
      // The message names ISO Latin-1 whatever encoding was asked for.
      throw new ProtocolCodecException(e, "cannot convert string to ISOLatin1 bytes");
    }
    return out;
  }

  /**
   * encode the string's bytes in the system default charset.
   */
  public byte[] encodeLocal(String s) throws ProtocolException {
    // Output depends on the platform default charset, so the bytes can differ between machines.
    return encode(s.getBytes());
  }

  /**
   * Decode the data read from src, writing the result to dest.
   */
  public abstract void decodeStream(UtilInputStream src, OutputStream dest)
    throws ProtocolCodecException, IOException;

  /**
   * decode the encoded data from src and return the
   * result as a byte array.
   * @param src encoded data
   * @return the decoded bytes.
   */
  public byte[] decodeStream(InputStream src)
    throws ProtocolCodecException, IOException {

    byte[] out = null;
    ByteArrayOutputStream dest = new ByteArrayOutputStream();

    decodeStream(new UtilInputStream(src), dest);

    out = dest.toByteArray();

    return out;
  }

  // Methods for using codecs with in-memory data.
  public void decodeToStream(byte[] data, int start, int length, OutputStream dest)
    throws ProtocolCodecException, IOException {
    ByteArrayInputStream src
      = new  ByteArrayInputStream(data, start, length);
    decodeStream(new UtilInputStream(src), dest);
  }

  public void decodeToStream(byte[] data, OutputStream dest)
    throws ProtocolCodecException, IOException {
    decodeToStream(data, 0, data.length, dest);
  }

  /**
   * Same null rule as encode: null data gives null, but decode(byte[]) throws on null.
   */
  public byte[] decode(byte[] data, int offset, int length)
    throws ProtocolCodecException {
    // if data is null, return null
    byte[] out = null;

    if (data != null) {
      ByteArrayInputStream src = new ByteArrayInputStream(data, offset, length);
      try {
        out = decodeStream(src);
      } catch (IOException e) {
        throw new ProtocolCodecException("encoding read failure");
      }
    }
    return out;
  }

  public byte[] decode(byte[] data) throws ProtocolCodecException {
    return decode(data, 0, data.length);
  }

  /**
   * Null data gives a null string here; the four-argument form would throw when building a String
   * from a null decode result.
   */
  public String decodeString(byte[] data, String encoding) throws ProtocolCodecException {
    String result = null;

    if (data != null) {
      result = decodeString(data, 0, data.length, encoding);

    }
    return result;
  }

  /**
   * Decode bytes (presumed encoded characters), return as string apply codec, then build a string from the bytes
   * @param data input data. These are codec-encoded bytes
   */
  public String decodeString(byte[] data, int start, int length, String encoding)
    throws ProtocolCodecException {
    String result = null;

    try {
      result = new String(decode(data, start, length), encoding);
    } catch (UnsupportedEncodingException e) {
      throw new ProtocolCodecException(e, "cannot convert bytes as " + encoding + " string");
    }
    return result;
  }

  public String decodeISOLatin1(byte[] data, int start, int length)
    throws ProtocolCodecException {
    // Latin-1 maps every byte value 0 to 255 to one char, so this never fails on byte content.
    return decodeString(data, start, length, "ISO-8859-1"); // unicode first 127 values bytes == ASCII codes
  }

  public String decodeISOLatin1(byte[] data)
    throws ProtocolCodecException {
    return decodeString(data, "ISO-8859-1"); // unicode first 127 values bytes == ASCII codes
  }

  public String decodeUnicode(byte[] data, int start, int length)
    throws ProtocolCodecException {
    return decodeString(data, start, length, "Unicode");
  }

  public String decodeUnicode(byte[] data)
    throws ProtocolCodecException {
    return decodeString(data, "Unicode");
  }

  public String decodeLocal(byte[] data) throws ProtocolCodecException {
    String result = null;
    if (data != null) {
      result = decodeLocal(data, 0, data.length);
    }
    return result;
  }

   /**
   * apply any decoders and for string using the default (local) charset
   * @param data input data
   * @return decoded string
   */
  public String decodeLocal(byte[] data,  int start, int length)
    throws ProtocolCodecException {
    // Uses the platform default charset; a null data array throws here.
    return new String(decode(data, start, length));
  }

}
