/*
 * Converts byte streams to and from URL form encoding. Encoding passes ASCII letters, digits and
 * the punctuation accepted by isSafe unchanged, writes a space as '+', and writes any other byte
 * as '%' followed by two uppercase hex digits. Decoding reverses this. The two scratch arrays are
 * instance state shared by every encode call, so encodeStream is synchronized.
 */
package com.torbetix.protocols.http;

import com.torbetix.io.UtilInputStream;
import com.torbetix.protocols.Codec;
import com.torbetix.protocols.ProtocolCodecException;

import java.io.IOException;
import java.io.OutputStream;

public class URLEncodedCodec extends Codec
{
  // symbolic version info
  public static String RCS_REVISION = "$Revision: 1.9 $";

  public URLEncodedCodec()
  {
    onechar = new byte[1];
    threechar = new byte[3];
  }

  public synchronized void encodeStream( UtilInputStream input, OutputStream output )
    throws ProtocolCodecException, IOException
  {
    byte[] bytes;
    int i;

    while ((i=input.read()) != -1)
    {
      // onechar is the default output and only the escape case switches to threechar, so each
      // input byte writes exactly one or three bytes.
      bytes = onechar;

      if (!isSafe(i)) {
        switch (i) {
          // iso-8859-1 32   0x20 is a space
          case 0x20 :
            onechar[0] = (byte)'+';
            break;
          default :
            bytes = threechar;
            // iso-8859-1 37   0x25 is %
            bytes[0] = (byte)'%';
            // For example, '/' (0x2F) gives nibbles 2 and 15, which are written as "%2F".
            bytes[1] = hexChar( (i & 0xf0) >> 4 );
            bytes[2] = hexChar( i & 0x0f );
        } // switch
      } else {
        onechar[0] = (byte)i;
      }

      output.write( bytes );
    } // while more input
  }


  protected boolean isSafe( int c )
  {
    boolean yes = true;

    // This test covers everything outside 0-9, A-Z and a-z, including bytes 0x80-0xFF. The switch
    // then lets ! $ ' ( ) * , - . _ pass unescaped.
    if (c < 0x30 || (c>0x39 && c<0x41) || (c>0x5a && c<0x61) || c>0x7a)
    {
      switch (c) {
        case 0x21 : case 0x24 : case 0x27 : case 0x28 :
        case 0x29 : case 0x2a : case 0x2c : case 0x2d :
        case 0x2e : case 0x5f : break;
        default : yes = false;
      }
    } // "safe" chars

    return yes;
  }


  public synchronized void decodeStream( UtilInputStream input, OutputStream output )
    throws ProtocolCodecException, IOException
  {
    int i, gotch1, gotch2;

    while ((i=input.read()) != -1)
    {
      byte b = (byte)i;

      // '+' itself is not in the safe set, so encoding writes it as %2B and it never becomes a
      // space when decoded.
      if (i == 0x2b /* iso-8859-1 43 0x2b is + */ ) {
        b = 32;
      }

      if (i == 37 /* iso-8859-1 */ )
      {
        gotch1 = input.read();
        gotch2 = input.read();
        // A '%' followed by fewer than two bytes, such as "%4" at the end of the input, throws
        // instead of writing a partial byte.
        if (gotch1 == -1 || gotch2 == -1)
          throw new ProtocolCodecException( "data stream too short" );
        // For example, "%41" gives (4 << 4) + 1 = 65, which is 'A'.
        b = (byte)((hexValue( gotch1 ) << 4) + hexValue( gotch2 ));
      } // %

      output.write(b);
    } // while more input
  }

  /**
   * Accepts both upper- and lower-case hex digits and throws for any other character.
   */
  private static byte hexValue( int c ) throws ProtocolCodecException
  {
    byte val = (byte)-1;

    if (c >= 0x30 && c <= 0x39) {   // '0' .. '9'
      val = (byte)(c - 0x30);
    }
    if (c >= 0x41 && c <= 0x46) {   // 'A' .. 'F'
      val = (byte)(c - 0x41 + 10);
    }
    if (c >= 0x61 && c <= 0x66) {   // 'a' .. 'f'
      val = (byte)(c - 0x61 + 10);
    }

    if (val == -1) {
      throw new ProtocolCodecException( "invalid hex number in encoding" );
    }

    return val;
  }

  private static byte hexChar( int c ) throws ProtocolCodecException
  {
    byte b;

    if (c < 0x00 && c > 0x0f)
      throw new ProtocolCodecException( "invalid hex number" );

    // For example, 11 becomes 'B' and 7 becomes '7'.
    if (c > 9)
      b = (byte)(c - 10 + 0x41); // 'A'
    else
      b = (byte)(c + 0x30); // '0'

    return b;
  }

  // attributes
  private byte[] onechar;
  private byte[] threechar;
} // class URLEncodedCodec
