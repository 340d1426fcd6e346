package com.torbetix.text;

import com.torbetix.io.UtilInputStream;
import com.torbetix.protocols.Delimiter;
import com.torbetix.protocols.IODelimiter;
import com.torbetix.protocols.ProtocolCodecException;
import com.torbetix.protocols.ProtocolParseException;
import com.torbetix.protocols.QuotingCodec;
import com.torbetix.util.List;
import com.torbetix.util.StringList;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/********************************************************************
This class implements parsing of comma-separated values
*/

public class CSV
{ public static String RCS_REVISION="$Revision: 1.18 $";

  /**
   * Value separator pattern for the per-line Delimiter; only a single comma separates values.
   */
  private static int[] delimPat={','};

  private static char[] quoteChar={'"'};
  /**
   * Values containing a comma, CR or LF must be quoted on output so they do not split the line on
   * reparse.
   */
  private static char[] quoteSpecials={',','\n','\r'};
  /**
   * End-of-line pattern handed to IODelimiter.
   */
  private static int[] endLineDelim={Delimiter.NEWLINE};

  /**
   * One codec shared by every instance and static call, so its settings apply to all CSV parsing
   * and output.
   */
  private static QuotingCodec quotes=null;

  static
  { quotes=new QuotingCodec(quoteChar,'\\');
    quotes.addSpecialChars(quoteSpecials);
    // A doubled quote inside a quoted value stands for one literal quote, so "a ""b""" decodes to
    // a "b".
    quotes.setQuoteIsEscape(true);
    // Only values holding one of the special characters are quoted on encode; plain values pass
    // through unchanged.
    quotes.setSpecialsOnlyEscaped(true);
  }

  // Variables to track the row length
  private int lastLineLen;
  /**
   * Null when the instance was built without a stream; nextLine then always returns null.
   */
  private IODelimiter eolDelim;
  /**
   * Each instance keeps its own value delimiter because setBuffer changes its state; the static
   * fromLine builds a fresh one per call.
   */
  private Delimiter valDelim=createValueDelimiter();

/* *****************************************************************
 createLineDelimiter

 Create a delimiter for end-of-line
 */
  private static IODelimiter createLineDelimiter(UtilInputStream inStream)
  { IODelimiter eolD=null;
    // A null stream gives a null delimiter rather than an exception.
    if (inStream!=null)
    { eolD=new IODelimiter(endLineDelim,inStream);
      // Quote-aware line splitting lets a quoted value span a line break without ending the row.
      eolD.setQuotingCodec(quotes);
    }
    return eolD;
  }


  /*******************************************************************
 createValueDelimiter

 Create a delimiter for the ',' value separator
 */
  private static Delimiter createValueDelimiter()
  { Delimiter delim=new Delimiter(delimPat);
    delim.setQuotingCodec(quotes);

    return delim;
  }

  /*******************************************************************
 fromLine

 Convert the specified CSV line into a StringList
 Parameters:
     "inString" string containing the CSV formated data
 Returns:
     the <b>StringList</b> of values or null if
     the line is null.
 Example:String myStr="\"This is a \"\"test\"\"\",.",
            csvList=CSV.fromLine(myStr); 
 ********************************************************************/
  public static StringList fromLine (String theLine)
  { return fromLine(theLine,false);
  }

  /**
   * Each call gets its own delimiter, so concurrent static calls do not share buffer state.
   */
  public static StringList fromLine (String theLine,boolean trimVals)
  { return fromLine(theLine,createValueDelimiter(),trimVals);
  }
  
  /*******************************************************************
 fromLine

 Convert the specified CSV line into a StringList
 Parameters:
     "inString" string containing the CSV formated data
 Returns:
     the <b>StringList</b> of values or null if
     the line is null
 ********************************************************************/
  private static StringList fromLine (String    aLine,
                                      Delimiter delim,
                                      boolean   trimVals)
  { StringList      lineContents=null;
    // A null line gives null, not an empty list.
    if (aLine!=null)
    { try
      { byte[] lineB=aLine.getBytes("ISO-8859-1");
        // ISO-8859-1 maps each char below 256 to one byte and back, so the byte scan and the
        // rebuilt String line up; characters above 255 do not survive.
        lineContents=fromBytes(lineB,delim,trimVals,0);
      }
      catch(java.io.UnsupportedEncodingException encEx1)
      { }
    }
    return lineContents;
  }

  /**
   * lastLen sizes the result list from the previous row's value count; 0 means no history and
   * falls back to 10.
   */
  private static StringList fromBytes (byte[]          aLine,
                                       Delimiter       delim,
                                       boolean         trimVals,
                                       int             lastLen)
  { StringList      lineContents=null;
    int             startValPos=0; // Start position for value decode
    int             endValPos=0;   // End position for value decode
    byte[]          outByte=null;  // Temp byte array to pass to decode

    // For example, after a 14-value row the next list starts with capacity 14.
    int             initSize=(lastLen==0)?10:lastLen;
    
    if (aLine!=null)
    { lineContents=new StringList (initSize);
      // An empty line still gives one empty value, so "" parses to [""], not to an empty list.
      if (aLine.length>0)
      { try
        { QuotingCodec.ParseContext parseCntxt=new QuotingCodec.ParseContext();

          // Set the buffer for the delimiter and set pointers to the begining
          delim.setBuffer(aLine);
          // Scan through finding all delimiters ","
          while (delim.find(true,parseCntxt)==-1)
          { endValPos=delim.getStart();
            // The value runs from just after the previous delimiter to the start of the current
            // match, with its quoting removed.
            outByte=quotes.decode (aLine,startValPos,endValPos-startValPos);

            String newElem=new String (outByte,"ISO-8859-1");
            if (trimVals)
            { newElem=newElem.trim();
            }
            // Insert the token into the string list
            lineContents.append(newElem);


            // reset and skipped buffer and skip over the delimiter
            parseCntxt.reset();
            // Skip past the matched delimiter so the next value starts on its first byte.
            startValPos=delim.getEnd()+1;
          }
        }
        catch (java.io.UnsupportedEncodingException encEx1)
        {         // Error garbage in garbage out
        }
        catch (ProtocolCodecException decEx)
        {         // Error garbage in garbage out
        }
      }
      else
      { // add a single empty value
        // A zero-length input produces a single empty field, matching how ",," produces empty
        // fields.
        lineContents.append("");
      }        
    }
    return lineContents;
  }


  /*******************************************************************
 toLine

 Convert the specified StringList into a CSV line
 Parameters:
     "fields" - String array containing the fields
 Returns:
     a <b>String</b> containing the data
 ********************************************************************/
  public static String toLine (String fields[])
  { return toLine(fields,false);
  }

  /**
   * Converts the array to a StringList and delegates; addSpaces puts ", " between fields instead
   * of ",".
   */
  public static String toLine (String fields[],boolean addSpaces)
  { return toLine (new StringList(fields),addSpaces);
  }

  /*******************************************************************
 toLine

 Convert the specified StringList into a CSV line
 Parameters:
     "fields" - StringList containing the fields
 Returns:
     a String containing the data
 ********************************************************************/
  public static String toLine (StringList fields)
  { return toLine(fields,false);
  }

  /**
   * A null list gives null, an empty list gives "", and a codec or encoding failure returns
   * whatever was built before it.
   */
  public static String toLine (StringList fields, boolean addSpaces)

  { StringBuffer    csvData=null;
    String          outItem=null;

    if (fields!=null)
    { csvData=new StringBuffer();
      if (fields.length()>0)
      { boolean initItem=true;
        List.Iterator     fldIts=fields.getIterator();
        try
        { while ((outItem=fields.next(fldIts))!=null)
          { if (!initItem)
            { csvData.append(",");
              if (addSpaces)
              { csvData.append(" ");
              }
            }
            // Each field is encoded byte-wise in ISO-8859-1, so quoting is added only when the
            // field holds a special character.
            csvData.append(new String (quotes.encode (outItem.getBytes("ISO-8859-1")),"ISO-8859-1"));
            initItem=false;
          }
        }
        catch (ProtocolCodecException cdcEx)
        {
        }
        catch (java.io.UnsupportedEncodingException encEx)
        {
        }
      }
    }
    // Null only when fields was null.
    return (csvData==null)?null:csvData.toString();
  }

  /*******************************************************************
 nextLine

 Reurn the next line from the stream supplied at creation
 Returns null on EOF
 ********************************************************************/
  public StringList nextLine()
  throws IOException
  { return nextLine(false);
  }

  /*******************************************************************
 nextLine

 Return the next line from the stream, optionally trimming the values
 ********************************************************************/
  public StringList nextLine (boolean trimVals)
  throws IOException
  { StringList      line=null;

    // Without a stream there is nothing to read, so null is returned.
    if (eolDelim!=null)
    { try
      { byte[] lineBytes=eolDelim.getByteToken(IODelimiter.FLAG_EndDataMatches);
        // A null token, or an empty one matched only by the end of data, marks the end of input.
        if (lineBytes!=null && (lineBytes.length>0 || eolDelim.getMatchedDelimiter()!=null))
        { line=fromBytes(lineBytes,valDelim,trimVals,lastLineLen);
          if (line!=null)
          { lastLineLen=line.size();
          }
        }
      }
      catch (ProtocolParseException parsEx)
      { // We return null for nummeric errors etc
      }
    }
    // A ProtocolParseException is swallowed and also reported as null, the same as end of input.
    return line;
  }


  /*******************************************************************
 constructor
 ********************************************************************/
  public CSV(UtilInputStream uIn)
  { eolDelim=createLineDelimiter(uIn);
  }

}
