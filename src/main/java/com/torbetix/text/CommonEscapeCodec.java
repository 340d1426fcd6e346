package com.torbetix.text;

import com.torbetix.io.UtilInputStream;
import com.torbetix.protocols.Codec;
import com.torbetix.protocols.ProtocolCodecException;

import java.io.IOException;
import java.io.OutputStream;

/********************************************************************
 Class used to escape/un-escape data in a stream which contains common escape sequences such as \n
*/
public class CommonEscapeCodec extends Codec
{ public static String RCS_REVISION="$Revision: 1.1 $";

  /**
   * Stored as a byte, so an escape char above 255 is cut to its low 8 bits.
   */
  private byte escapeByte;

  /**
   * Pairs of plain byte and the letter that follows the escape, for example a newline is written
   * as backslash then n.
   */
  private Mapping[] defaultMappings= {new Mapping('\n','n'),
                                      new Mapping('\t','t'),
                                      new Mapping('\r','r'),
                                      new Mapping('\\','\\')};

  /**
   * Filled by addMapping but not consulted by encodeStream or decodeStream, which use only
   * defaultMappings.
   */
  private Mapping[] additionalMappings;

  /*******************************************************************
*  Default constructor using \ as escape character to process common characters
*/
  public CommonEscapeCodec()
  {
    this('\\');
  }

  /**
* Constructor to allow the specifying of the escape character
* @param escapeChar
*/
  public CommonEscapeCodec(char escapeChar)
  {
    this.escapeByte=(byte)escapeChar;
  }

  /**
* Handle mapping between mapped chars and escape sequences
* @param cByte
* @param mappings
* @param outStream
* @return True if mapped
* @throws IOException 
*/
  private boolean handleEncodeMapping(int cByte,Mapping[] mappings,OutputStream outStream)
  throws IOException
  { boolean mapped=false;

    // Stops at the first match; the escape byte then the escaped letter are written, so a tab
    // becomes two bytes.
    if (mappings!=null)
    { for (int pos=0;((pos<mappings.length) && (!mapped));++pos)
      { if (((byte)cByte)==mappings[pos].by)
        { mapped=true;
          outStream.write(escapeByte);
          outStream.write(mappings[pos].escaped);
        }
      }
    }
    return mapped;
  }

  /**
* Add an escape sequence to the mappings
* @param cByte
* @param escapedChar 
*/
  private void addMapping(char cByte,char escapedChar)
  {
    // The array grows by one per call, copying existing entries, so adding n mappings costs O(n
    // squared).
    if (additionalMappings!=null)
    { Mapping[] newMaps=additionalMappings;
      additionalMappings=new Mapping[newMaps.length+1];
      System.arraycopy(newMaps, 0, additionalMappings, 0, newMaps.length);
    }
    else
    { // No previous mappings
      additionalMappings=new Mapping[1];
    }

    // Add the new mapping
    additionalMappings[additionalMappings.length-1]=new Mapping(cByte,escapedChar);
  }

  /**
* Encode the data from the input stream
* @param inStream
* @param outStream
* @throws ProtocolCodecException 
* @throws java.io.IOException 
*/
  @Override
  public synchronized void encodeStream(UtilInputStream inStream,OutputStream outStream)
  throws ProtocolCodecException,IOException
  { int inByte=0;

    // Each input byte is written either as is or as a two-byte escape sequence; nothing is
    // buffered.
    while ((inByte=inStream.read())!=-1)
    { // First do default mappings (the most efficient)
      if (!handleEncodeMapping(inByte,defaultMappings,outStream))
      { if (((byte)inByte)==escapeByte)
        { outStream.write(escapeByte);
        }
        outStream.write(inByte);
      }
    }

  }

  /**
* Handle mapping between escape sequences and real chars (reverse of encode)
* @param oByte
* @param mappings
* @param outStream
* @return True if mapping performed
* @throws IOException 
*/
  private boolean handleDecodeMapping(int oByte,Mapping[] mappings,OutputStream outStream)
  throws IOException
  { boolean mapped=false;

    // A byte after an escape with no matching mapping is handled by the caller, which writes it
    // unchanged.
    if (mappings!=null)
    { for (int pos=0;pos<mappings.length;++pos)
      { if (((byte)oByte)==mappings[pos].escaped)
        { mapped=true;
          outStream.write(mappings[pos].by);
          break;
        }
      }
    }
    return mapped;
  }

  /**
* Decode the data from the input stream
* @param inStream
* @param outStream
* @throws ProtocolCodecException 
* @throws java.io.IOException 
*/
  @Override
  public synchronized void decodeStream(UtilInputStream inStream,OutputStream outStream)
  throws ProtocolCodecException,IOException
  { int inByte=0;
    // True only between an escape byte and the byte after it.
    boolean escaped=false;

    while ((inByte=inStream.read())!=-1)
    { if (!escaped)
      { if (((byte)inByte)==escapeByte)
        { // Escape found so goto next byte
          escaped=true;
          // The escape byte itself is never written; the next byte decides the output.
          continue;
        }
        else
        { // Not escaped so just write the byte
          outStream.write(inByte);
        }
      }
      else
      { // We can only get here if the previous character was an escape char so process

        // First do default mappings (the most efficient)
        if (!handleDecodeMapping(inByte,defaultMappings,outStream))
        { outStream.write(inByte);
        }

        // Reset escaped flag after we have handled the sequence of escaped and un-escape character
        escaped=false;
      }
    }
  }

  /********************************************************************
*Mapping class to map escape sequences to their original characters
*/
  protected static class Mapping
  { byte by;
    /**
     * Both fields are single bytes; characters above 255 are cut to their low 8 bits.
     */
    byte escaped;

    public Mapping(char plainChar,char escapedChar)
    { by=(byte)plainChar;
      escaped=(byte)escapedChar;
    }

  }

}
