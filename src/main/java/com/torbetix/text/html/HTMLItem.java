/*
 * Holds one HTML element as a tag name, a TagParameters set of attributes and, for containers, the
 * raw body bytes. Output writes "<"+tag and the parameters, then the body and "</"+tag+">" when
 * body bytes are held, converting text with the parameters' character encoding. Parsing scans a
 * stream for the opening tag and copies everything before it to an output stream. It then lets
 * params read the attributes and, for container subclasses, reads up to the closing tag.
 */
package com.torbetix.text.html;

import com.torbetix.io.StreamBridge;
import com.torbetix.io.UtilInputStream;
import com.torbetix.protocols.IODelimiter;
import com.torbetix.protocols.IODelimiterInvalidException;
import com.torbetix.protocols.IODelimiterNotFoundException;
import com.torbetix.protocols.ProtocolIOException;
import com.torbetix.protocols.ProtocolParseException;
import com.torbetix.util.Debug;
import com.torbetix.util.StringList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class HTMLItem
{ public static String RCS_REVISION="$Revision: 1.24 $";

  protected String tag;
  protected TagParameters params;
  /**
   * This stays null unless a container's body has been parsed, and isContainer and outputToStream
   * test it rather than checkIfContainer.
   */
  protected byte[] contents;

  /**
   * A null or empty tag is rejected with IllegalStateException, because every pattern and output
   * built later starts from "<"+tag.
   */
  public HTMLItem(String tag)
  { super();
    params=new TagParameters();
    if ((tag==null) ||(tag.length()==0))
    { throw new IllegalStateException("Null or zero length Tag");
    }
    this.tag=tag;
  }

  public void setCharacterEncoding(String characterEncoding)
  { params.setCharacterEncoding(characterEncoding);
  }

  public String getCharacterEncoding()
  { return params.getCharacterEncoding();
  }

  public String getTag()
  { return tag;
  }

  // Delimiter pattern extension for the tag start and its closing '>'
  private static int[] beginEnd={1644232704,1342177342};

  public boolean parseFromStream(UtilInputStream uIn)
  throws IOException
  { return parseFromStream (uIn,new ByteArrayOutputStream());
  }

  public StringList getParameters()
  { return params.getNames();
  }

  public String getParameterValue(String name)
  { return params.getValue(name);
  }

  public int getParameterIntValue(String name)
  throws java.lang.NumberFormatException
  { return params.getIntValue(name);
  }

  public void setParameterValue(String name,String value)
  { params.setValue(name,value);
  }

  public void setParameterIntValue (String name,int value)
  { params.setIntValue (name,value);
  }

  public boolean hasParameter(String name)
  { return params.has(name);
  }

  public TagParameters getAllParameters()
  { return params;
  }

  /**
   * Renders the whole element through outputToStream and returns null if writing or the encoding
   * lookup fails.
   */
  public String produce()
  { String             prodItem=null;
    ByteArrayOutputStream  outResult=new ByteArrayOutputStream();
    try
    { outputToStream(outResult);
      prodItem=outResult.toString(getCharacterEncoding());
    }
    catch (IOException ioExp)
    { }
    return prodItem;
  }

  /**
   * After the removal the rendered element is printed through Debug, so every call also runs
   * produce.
   */
  public void removeParameter(String name)
  { params.remove(name);
    Debug.println(produce());
  }

  public boolean isContainer()
  { return (contents==null)?false:true;
  }

  /**
   * Returns a copy so callers cannot alter the held body, or null when none was parsed.
   */
  public byte[] getContentsData()
  { byte[] conts=null;
    if (this.contents!=null)
    { conts=contents.clone();
    }
    return conts;
  }

  public String getContents()
  { String conts=null;
    if (this.contents!=null)
    { try
      { conts=new String(contents,getCharacterEncoding());
      }
      catch (UnsupportedEncodingException encEx)
      { // Leave as null
      }
    }
    return conts;
  }

  public String getOpening()
  { String prodItem=null;
    ByteArrayOutputStream outResult=new ByteArrayOutputStream();
    try
    { writeOpening(outResult);
      prodItem=outResult.toString(getCharacterEncoding());
    }
    catch (IOException ioExp)
    { }
    return prodItem;
  }

  /**
   * Writes "<"+tag, adds a separating space only when parameters exist, then lets params write the
   * rest; for example, FONT with a size parameter starts "<FONT ".
   */
  protected void writeOpening (OutputStream outStr)
  throws IOException
  { outStr.write(("<"+tag).getBytes(getCharacterEncoding()));
    if (params.size()>0)
    { outStr.write(' ');
    }
    params.output(outStr);
  }

  public String getClosing()
  { String prodItem=null;
    if (checkIfContainer())
    { prodItem="</"+tag+">";
    }
    return prodItem;
  }

  /**
   * The body and closing tag follow only when body bytes are held, so a container that was never
   * parsed renders just its opening.
   */
  public void outputToStream (OutputStream outStr)
  throws IOException
  { writeOpening(outStr);
    if (isContainer())
    { outStr.write(contents);
      outStr.write(getClosing().getBytes(getCharacterEncoding()));
    }
  }

  public boolean parse(String toParse)
  { return parse(toParse,true);
  }

  public boolean parseOpening(String toParse)
  { return parse(toParse,false);
  }

  /**
   * Encodes the text with the current encoding and parses it, discarding any text before the tag;
   * null or empty input and any IOException give false.
   */
  private boolean parse(String toParse,boolean parseCont)
  { boolean found=false;
    
    if ((toParse!=null) && (toParse.length()>0))
    { try
      { UtilInputStream uIn=
            new UtilInputStream(new ByteArrayInputStream(toParse.getBytes(getCharacterEncoding())));
        found=parseFromStream(uIn,new ByteArrayOutputStream(),parseCont);
      }
      catch (IOException ioExp)
      { }
    }
    return found;
  }

  /**
   * Rebuilds the consumed tag start, with a trailing space, so it can be written back when a
   * started tag is abandoned.
   */
  private byte[] getTagStartBytes()
  throws IOException
  { return ("<"+tag+" ").getBytes(getCharacterEncoding());
  }

  protected boolean checkIfContainer()
  { return false;
  }

  public boolean parseOpeningFromStream(UtilInputStream uIn,OutputStream outStream)
  throws IOException
  {  return parseFromStream (uIn,outStream,false);
  }

  public boolean parseFromStream(UtilInputStream uIn,OutputStream outStream)
  throws IOException
  {  return parseFromStream (uIn,outStream,true);
  }

  protected boolean parseFromStream(UtilInputStream uIn,OutputStream outStream,boolean parseContents)
  throws IOException
  { boolean found=false;

    // Matches "<"+tag followed by the beginEnd extension, ignoring case so that <font> and <FONT>
    // both match.
    IODelimiter startD=new IODelimiter("<"+tag,uIn);
    startD.addToPattern(beginEnd);
    startD.setCaseSensitive(false);

    while (true)
    { try
      { // Read up to teh start tag
        // Bytes before the tag go to outStream; on a match the stream sits just after the tag
        // start, where params.parse reads the attributes once the previous parse's state is
        // cleared.
        found=startD.writeToken(IODelimiter.FLAG_MatchesOnly,outStream);

        if (found)
        { params.clear();
          contents=null;
          params.parse(uIn);
        }
      }

      catch (IODelimiterNotFoundException newExp1)
      { // Tag not found yet so keep reading
        // Before any match the search is simply retried; once a tag start has been consumed, it is
        // written back and the rest of the input is copied unchanged to outStream.
        if (!found)
        { continue;
        }
        // The tag was open so just dump to EOF
        outStream.write(getTagStartBytes());
        StreamBridge transfer=new StreamBridge(uIn,outStream);
        transfer.pipe();
      }
      catch (IODelimiterInvalidException newExp2)
      { // Processget here if the parse pattern is missed
        if (found)
        { int readLen=newExp2.getInvalidPosition()-1;
          if (readLen>0)
          { byte[] beforeS=new byte[readLen];

            outStream.write(getTagStartBytes());
            uIn.read(beforeS);
            outStream.write(beforeS);
          }
        }
        continue;
      }
      catch (ProtocolParseException parsExp1)
      { throw new ProtocolIOException(parsExp1,"Parse failed");
      }

      if (found)
      { if (checkIfContainer())
        { if (parseContents)
          { ByteArrayOutputStream conAfter=new ByteArrayOutputStream();

            // The body is buffered so that, if the closing tag never appears, the opening tag
            // re-rendered from its parameters and the buffered bytes are written out and false is
            // returned.
            IODelimiter endD=new IODelimiter("</"+tag+">",uIn);
            endD.setCaseSensitive(false);
            try
            {// Read up to end tag
              found=endD.writeToken(IODelimiter.FLAG_MatchesOnly,conAfter);

            }
            catch (ProtocolParseException parsExp)
            { throw new ProtocolIOException(parsExp,"Container parse failed");
            }

            if (found)
            { contents=conAfter.toByteArray();
            }
            else
            { outputToStream (outStream);
              outStream.write(conAfter.toByteArray());
            }
          }
        }
      }
      // One pass handles at most one element, and the loop repeats only through the continue
      // statements.
      break;
    }
    return found;
  }
}
