package com.torbetix.text.html;

import com.torbetix.io.UtilInputStream;
import com.torbetix.protocols.Codec;
import com.torbetix.protocols.IODelimiter;
import com.torbetix.protocols.ProtocolCodecException;
import com.torbetix.protocols.ProtocolParseException;

import java.io.IOException;
import java.io.OutputStream;

/********************************************************************
Basic class for  used to encode and decode entity sequences in HTML
defined by SGML, such as &lt;
NOTE not intended for direct use
*/
abstract class EntityCodecBase extends Codec
{ public static String RCS_REVISION="$Revision: 1.5 $";

  // Entity delimiter pattern: starts with '&' and ends with ';'
  private static final int[]  specDelim={'&',67108899,1107492864,1107558400,';'};

  /**
   * Supplied by the subclass; additionalMappings are tried first so they can override these.
   */
  private Mapping[] defaultMappings=null;
  private Mapping[] additionalMappings=null;

  /**
   * Characters written unchanged on encode besides A-Z, a-z and 0-9.
   */
  private String defaultSafeChars=null;
  private String additionalSafeChars=null;

  /**
*Mapping class to map escape sequences to their original characters
*/
  protected static class Mapping
    { char ch;
      String str;

      public Mapping(char ch,String str)
      { this.ch=ch;
        this.str=str;
      }

    };

  /**
* Constructor to create the codec
* @param mappings array of mapping entries mapping characters to entity names
* @param defaultSafeChars
*/
  protected EntityCodecBase(Mapping[] mappings,String defaultSafeChars)
  {
    this.defaultMappings=mappings;
    this.defaultSafeChars=defaultSafeChars;
  }

  /**
*Handle mapping between mapped chars and escape sequences
*@param cByte
*@param mappings
*@param outStream
*@return True if mapped
*@throws IOException
*/
  private boolean handleEncodeMapping(int cByte,Mapping[] mappings,OutputStream outStream)
  throws IOException
  { boolean mapped=false;
    
    if (mappings!=null)
    { for (int pos=0;((pos<mappings.length) && (!mapped));++pos)
      { if (((byte)cByte)==(byte)mappings[pos].ch)
        { mapped=true;
          outStream.write(mappings[pos].str.getBytes("ISO-8859-1"));
        }
      }
    }
    return mapped;
  }

 /**
* Add a mapping from a character to an entity name
* @param ch
* @param str
*/
  public synchronized void addMapping(char ch,String str)
  {    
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
    additionalMappings[additionalMappings.length-1]=new Mapping(ch,str);
    
  }
  
  /**
* Add a list of characters which shouldn't be converted to an OCTET escape
* @param safeStr string containing the characters to allow through
*/
  public synchronized void addSafeChars(String safeStr)
  { if ((safeStr!=null) && (safeStr.length()>0))
    { if (additionalSafeChars==null)
      { additionalSafeChars="";
      }
      // Added characters accumulate and are never removed; duplicates are harmless.
      additionalSafeChars+=safeStr;
    }
  }
  
  /**
* Add a character which shouldn't be converted to an OCTET escape
* @param safeChar
*/
  public void addSafeChar(char safeChar)
  { addSafeChars(String.valueOf(safeChar));
  }

/**
  Encode stream (always performs default mappings)
*/
  @Override
  public synchronized void encodeStream(UtilInputStream inStream,OutputStream outStream)
  throws ProtocolCodecException,IOException
  { 
    boolean mapped;
    int inByte=0;
    
    while ((inByte=inStream.read())!=-1)
    {
      // If in range A to Z or a to z or 0 to 9 or safe
      if (((inByte>='A') && (inByte<='Z')) ||
            ((inByte>='a') && (inByte<='z')) ||
            ((inByte>='0') && (inByte<='9')) || safe(inByte))
      {
        outStream.write((byte)inByte);
      }
      else
      { // Perform encoding lookup
         mapped=false;

        // First do any additional mappings (not as efficient but can override default)
        if (!mapped)
        { mapped=handleEncodeMapping(inByte,additionalMappings,outStream);
        }
       
        // If this did mapping its finished with it
        // otherwise do the default mappings (the most efficient)
        if (!mapped)
        { mapped=handleEncodeMapping(inByte,defaultMappings,outStream);
        }

        if (!mapped)
        {  // not mapped so process as a special character
            // Bytes with no named entity become a three-digit numeric reference.
            writeSpecialNumeric(outStream,inByte);
        }
      }
    }
  }
  
  /**
*Check if a character is in teh provided safe string
*@param oByte Char to check
*@param safeString String list of good characters
*@return True if safe
*/
  private boolean checkSafe(int oByte,String safeString)
  { boolean safe=false;
    
    if ((safeString!=null) && (safeString.length()>0))
    { int safeLen=safeString.length();
      for (int charC=0;charC<safeLen;++charC)
      { if (oByte==safeString.charAt(charC))
        { safe=true;
          break;
        }
      }
    }    
    return safe;
  }
  
  /**
* Check if oByte is safe and should be allowed through
* @param oByte
* @return True If safe
*/
  private boolean safe(int oByte)
  { boolean safe=false;

    safe=checkSafe(oByte,defaultSafeChars);

    if (!safe)
    { safe=checkSafe(oByte,additionalSafeChars);
    }
    return safe;
  }
  
  /**
* Output to stream a special character code
* @param outStream OutStream
* @param inByte
* @throws IOException 
*/
  private void writeSpecialNumeric(OutputStream outStream,int inByte)
  throws IOException
  { outStream.write('&');
    outStream.write('#');

    // Always three digits, zero padded; for example byte 9 becomes &#009; and 233 becomes &#233;.
    outStream.write((byte)('0'+inByte/100));
    outStream.write((byte)('0'+(inByte%100)/10));
    outStream.write((byte)('0'+(inByte%10)));

    outStream.write(';');
  }

  /**
* Convert a byte array for a special nummeric character code to a byte
* @param specStr
* @return The numeric value or -1
*/
  private int getSpecialNumeric(byte[] specStr)
  { int val=-1;

    // Only the exact six-byte form &#NNN; is accepted, so &#65; or &#x41; are not recognised and
    // pass through unchanged.
    if ((specStr!=null) && (specStr.length==6) &&
        (specStr[0]=='&') && (specStr[1]=='#') && (specStr[5]==';'))
    { val=0;
      
      for (int pos=2;pos<5;++pos)
      { if ((specStr[pos]<'0')||(specStr[pos]>'9'))
        { val=-1; 
          break;
        }
        val=(val*10)+(specStr[pos]-'0');
      }
      // Values above 255 do not fit one byte and are rejected, so &#300; is left as written.
      if (val>255)
      { val=-1;
      }
    }    
    return val;
  }

  /**
* Handle mapping between escape sequences and real characters (reverse of encode)
* @param escapeValue
* @param mappings
* @param outStream
* @return True if mapped
* @throws IOException
*/
  private boolean handleDecodeMapping(String escapeValue,Mapping[] mappings,OutputStream outStream)
  throws IOException
  { boolean mapped=false;

    // An exact string match against the full matched text, including the leading '&' and trailing
    // ';'.
    if (mappings!=null)
    { for (int pos=0;pos<mappings.length;++pos)
      { if (escapeValue.equals(mappings[pos].str))
        { mapped=true;
          outStream.write((byte)mappings[pos].ch);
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
  {
    byte[] result;
    String eField;
    // The delimiter matches an entity from '&' to ';'; text between matches is copied straight to
    // the output by writeToken.
    IODelimiter entityD= new IODelimiter(specDelim,inStream);

    try
    { while (entityD.writeToken(IODelimiter.FLAG_MatchesOnly,outStream))
      { result=(byte[])entityD.getMatchedDelimiter();

        // A null match means the token ended without an entity, so nothing extra is written.
        if (result!=null)
        { eField=new String(result,"ISO-8859-1");

          boolean decoded=false;

          // First do any additional mappings (not as efficient but can override default)
          if (!decoded)
          { decoded=handleDecodeMapping(eField, additionalMappings,outStream);
          }
       
          // If this did mapping its finished with it
          // otherwise do the default mappings (the most efficient)
          if (!decoded)
          { decoded=handleDecodeMapping(eField, defaultMappings,outStream);
          }

          // Numeric references are tried only after both mapping tables, so a mapping can override
          // a numeric form.
          if (!decoded)
          { int specialChar=getSpecialNumeric(result);
            if (specialChar>=0)
            { outStream.write((byte)specialChar);
              decoded=true;
            }
          }

          // Unrecognised entities are written back unchanged, so unknown text is not lost.
          if (!decoded)
          { outStream.write(result);
          }
        }
      }
    }
    catch (ProtocolParseException parsExp1)
    { throw new ProtocolCodecException(parsExp1,"Failed to parse input");
    }
  }
}
