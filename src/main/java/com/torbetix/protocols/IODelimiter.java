package com.torbetix.protocols;

import com.torbetix.io.UtilInputStream;
import com.torbetix.io.UtilReader;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

/**************************************************************
 * Wrapper for Delimiter class.  Use this when you would like
 * to read data directly off an input stream, and ensure that you
 * get only the data you care about.
 *
 * The wrapper will read data as needed, and will push back
 * onto the stream any data read past the delimiter.
 *
 * This wrapper will perform the reads and writes as necessary.
 *************************************************************/
 
public class IODelimiter
{
  /*************************************************************
   * CVS Revision information
   *************************************************************/
  public static String	RCS_REVISION = "$Revision: 1.6 $";

  /*************************************************************
   * How to interpret the flags to the token methods
   *************************************************************/
  /**
   * Delimiter is completely optional
   */
  public static final int FLAG_MatchesOnly = 0;
  /**
   * Fail if Delimiter is never found
   */
  public static final int FLAG_MatchRequired = 1;
  /**
   * EOD events are delimiters
   */
  public static final int FLAG_EndDataMatches = 2;
  
  /*************************************************************
   * Storage
   *************************************************************/
  private Delimiter delim = new Delimiter();
  private Object input;
  private Object buffer;
  /**
   * Set once end of data has been seen on the current input. It stops repeated calls from
   * returning endless empty tokens, and it is cleared whenever the input is replaced.
   */
  private boolean checkedEOD = false;
  
  /*************************************************************
   * Constructors - copies from Delimiter
   * This constructor creates an object that has no pattern, and
   * no input.  Both things will have to be supplied before this
   * object can be used.
   *************************************************************/
  public IODelimiter()
  {
  }

  /**
   * This constructor creates an object that has no input. 
   * It will have to be supplied before this
   * object can be used.
   */
  public IODelimiter(int[] pattern)
  {
    setPattern(pattern);
  }

  /**
   * This is a convenience constructor to wrap all the
   * delimiter thingummys into one.
   */
  public IODelimiter(int[] pattern, UtilInputStream input)
  {
    this(pattern);
    setInput(input);
  }

  /**
   * This is a convenience constructor to wrap all the
   * delimiter thingummys into one.
   */
  public IODelimiter(int[] pattern, UtilReader input)
  {
    this(pattern);
    setInput(input);
  }

  /**
   * This constructor creates an object that has no input.
   * It will have to be supplied before this
   * object can be used.
   */
  public IODelimiter(byte[] pattern)
  {
    setPattern(pattern);
  }

  /**
   * This is a convenience constructor to wrap all the
   * delimiter thingummys into one.
   */
  public IODelimiter(byte[] pattern, UtilInputStream input)
  {
    this(pattern);
    setInput(input);
  }

  /**
   * This is a convenience constructor to wrap all the
   * delimiter thingummys into one.
   */
  public IODelimiter(byte[] pattern, UtilReader input)
  {
    this(pattern);
    setInput(input);
  }

  /**
   * This constructor creates an object that has no input.
   * It will have to be supplied before this
   * object can be used.
   */
  public IODelimiter(char[] pattern)
  {
    setPattern(pattern);
  }

  /**
   * This is a convenience constructor to wrap all the
   * delimiter thingummys into one.
   */
  public IODelimiter(char[] pattern, UtilInputStream input)
  {
    this(pattern);
    setInput(input);
  }

  /**
   * This is a convenience constructor to wrap all the
   * delimiter thingummys into one.
   */
  public IODelimiter(char[] pattern, UtilReader input)
  {
    this(pattern);
    setInput(input);
  }

  /**
   * This constructor creates an object that has no input.
   * It will have to be supplied before this
   * object can be used.
   */
  public IODelimiter(String pattern)
  {
    setPattern(pattern);
  }
  /**
   * This is a convenience constructor to wrap all the
   * delimiter thingummys into one.
   */
  public IODelimiter(String pattern, UtilInputStream input)
  {
    this(pattern);
    setInput(input);
  }

  /**
   * This is a convenience constructor to wrap all the
   * delimiter thingummys into one.
   */
  public IODelimiter(String pattern, UtilReader input)
  {
    this(pattern);
    setInput(input);
  }

  /**
   * This constructor allows the creation of an object
   * that has no pattern.  It will have to be
   * supplied before this object can be used.
   * the supplied objects must not be null, or an exception
   * will be thrown at operation time.
   */
  public IODelimiter(UtilReader input)
  {
    setInput(input);
  }

  /**
   * This constructor allows the creation of an object
   * that has no pattern.  It will have to be
   * supplied before this object can be used.
   * the supplied objects must not be null, or an exception
   * will be thrown at operation time.
   */
  public IODelimiter(UtilInputStream input)
  {
    setInput(input);
  }

  /*************************************************************
   * Methods of interest.
   *************************************************************/

  /**
   * sets the integer representation of the pattern to chase
   */
  public void setPattern(int[] pattern)
  {
    delim.setPattern(pattern);
  }

  /**
   * sets the char representation of the pattern to chase.
   */
  public void setPattern(char[] pattern)
  {
    delim.setPattern(pattern);
  }


  /**
   * sets the byte representation of the pattern to chase
   */
  public void setPattern(byte[] pattern)
  {
    delim.setPattern(pattern);
  }


  /**
   * sets the string representation of the pattern to chase.
   */
  public void setPattern(String pattern)
  {
    delim.setPattern(pattern);
  }

  /**
   * sets the pattern to chase from the characters of the string.
   */
  public void setPatternChars(String pattern)
  {
    delim.setPatternChars(pattern);
  }

  /**
   * adds an integer representation to the pattern to chase
   */
  public void addToPattern(int[] pattern)
  {
    delim.addToPattern(pattern);
  }

  /**
   * adds a byte representation to the pattern to chase
   */
  public void addToPattern(byte[] pattern)
  {
    delim.addToPattern(pattern);
  }

  /**
   * adds a char representation to the pattern to chase.
   */
  public void addToPattern(char[] pattern)
  {
    delim.addToPattern(pattern);
  }

  /**
   * adds a string representation to the pattern to chase.
   */
  public void addToPattern(String pattern)
  {
    delim.addToPattern(pattern);
  }

  /**
   * adds the characters of the string to the pattern to chase.
   */
  public void addToPatternChars(String pattern)
  {
    delim.addToPatternChars(pattern);
  }

  /**
   * Set delimeter invalid value list
   */
  public void setInvalidSet(int[] invalid)
  {
    delim.setInvalidSet(invalid);
  }

  /**
   * Sets the wrapper's input
   */
  public void setInput(UtilInputStream input)
  {
    this.input = input;
    checkedEOD = false;
  }

  /**
   * Sets the wrapper's input
   */
  public void setInput(UtilReader input)
  {
    this.input = input;
    checkedEOD = false;
  }

  /**
   * Sets the QuotingCodec that will be used on the data coming in
   */
  public void setQuotingCodec(QuotingCodec codec)
  {
    delim.setQuotingCodec(codec);
  }

  /**
   * Sets case sensitivity for char matching
   */
  public void setCaseSensitive(boolean set)
  {
    delim.setCaseSensitive(set);
  }

  /**
   * Returns the value that was matched by the delimiter
   * Useful only if the delimiter has more than one possible
   * match.
   * Use the return value to verify which delimiter path
   * was taken.
   */
  public Object getMatchedDelimiter()
  {
    return delim.getMatchedDelimiter();
  }

  /**
   * returns a byte array representation of
   * the data coming in over the stream.  Data will be
   * read from the stream if it has not previously been read.
   * Returns null if no delimiter was found.
   *
   * Passes flags to finder method also.
   */
  public byte[] getByteToken(int flags)
         throws IOException,ProtocolParseException
  {
    return getByteToken(flags,false);
  }

  /**
   * returns a byte array representation of
   * the data coming in over the stream.  Data will be
   * read from the stream if it has not previously been read.
   * Can be told whether to discard all characters read from
   * a failed search, or to replace them on the stream.
   *
   * Returns null if no delimiter was found.
   *
   * Passes flags to finder method also.
   */
  public byte[] getByteToken(int flags,boolean rewind)
         throws IOException,ProtocolParseException
  {
    ByteArrayOutputStream os = null;
    byte[] out = null;
    boolean res = false;
    IODelimiterInvalidException e = null;

    // ensure buffer type is correct (0 = byte data).
    if (delim.getType() != Delimiter.TYPE_Byte)
      throw new ProtocolParseException("Invalid token type requested for supplied input");

    os = new ByteArrayOutputStream();
    try
    {
      res = doWriteToken(flags,os);
    }
    catch(IODelimiterInvalidException ex)
    {
      e = ex;
    }
    finally
    {
      // this little set of checks makes sure that we empty
      // the baos no matter what happens
      out = os.toByteArray();


      // On a failed search with rewind set, everything read is pushed back so the stream is
      // unchanged. When rewinding, the invalid-set exception is rethrown only if something was
      // pushed back, and then it records how many items were returned; without rewind it is
      // always rethrown.
      if (!res)
      {
        if (rewind)
        {
          if (out.length > 0)
          {
            ((UtilInputStream) input).pushback(out,0,out.length);
            if (e!=null)
            {
              e.setInvalidPosition(out.length);
              throw e;
            }
          }
        }
        else if (e!=null)
        {
          throw e;
        }
      }
    }

    // A missing delimiter gives null even when data was read. Without rewind, that data is
    // consumed and lost.
    if (res)
    {
      return out;
    }
    else
    {
      return null;
    }
  }

  /**
   * returns a char array representation of
   * the data coming in over the stream.  Data will be
   * read from the stream if it has not previously been read.
   * Returns null if no delimiter was found.
   *
   * Passes flags to finder method also.
   */
  public char[] getCharToken(int flags)
         throws IOException,ProtocolParseException
  {
    return getCharToken(flags,false);
  }

  /**
   * returns a char array representation of
   * the data coming in over the stream.  Data will be
   * read from the stream if it has not previously been read.
   * Can be told whether to discard all characters read from
   * a failed search, or to replace them on the stream.
   *
   * Returns null if no delimiter was found.
   *
   * Passes flags to finder method also.
   */
  public char[] getCharToken(int flags,boolean rewind)
         throws IOException,ProtocolParseException
  {
    CharArrayWriter cw = null;
    char[] out = null;
    boolean res = false;
    IODelimiterInvalidException e = null;

    // ensure buffer type is correct (1 = char data).
    if (delim.getType() != Delimiter.TYPE_Char)
      throw new ProtocolParseException("Invalid token type requested for supplied input");

    cw = new CharArrayWriter();
    try
    {
      res = doWriteToken(flags,cw);
    }
    catch(IODelimiterInvalidException ex)
    {
      e = ex;
    }
    finally
    {
      // this little set of checks makes sure that we empty
      // the writer no matter what happens
      out = cw.toCharArray();

      // This mirrors the byte version: on a failed search with rewind set, everything read goes
      // back onto the reader.
      if (!res)
      {
        if (rewind)
        {
          if (out.length > 0)
          {
            ((UtilReader) input).pushback(out,0,out.length);
            if (e!=null)
            {
              e.setInvalidPosition(out.length);
              throw e;
            }
          }
        }
        else if (e!=null)
        {
          throw e;
        }
      }
    }

    if (res)
    {
      return out;
    }
    else
    {
      return null;
    }
  }

  /**
   * Writes data to the OutputStream supplied.
   *
   * @return whether or not a delimiter was found.
   *         the delimiter given will not appear on the stream
   */
  public boolean writeToken(int flags,OutputStream os)
         throws IOException,ProtocolParseException
  {
    // ensure buffer type is correct (0 = byte data).
    if (delim.getType() != Delimiter.TYPE_Byte)
      throw new ProtocolParseException("Invalid output type given for supplied input");

    return doWriteToken(flags,os);
  }


  /**
   * Writes data to the Writer supplied.
   *
   * @return whether or not a delimiter was found.
   *         the delimiter given will not appear on the stream
   */
  public boolean writeToken(int flags,Writer os)
         throws IOException,ProtocolParseException
  {
    // ensure buffer type is correct (1 = char data).
    if (delim.getType() != Delimiter.TYPE_Char)
      throw new ProtocolParseException("Invalid output type given for supplied input");

    return doWriteToken(flags,os);
  }

  /**
   * Skips the data up to the next delimiter
   *
   * @return whether or not a delimiter was found.
   *         the delimiter given will not appear on the stream
   */
  public boolean seek(int flags)
         throws IOException,ProtocolParseException
  {
    // With a null output, writeData discards everything up to the delimiter, so this advances the
    // stream without copying.
    return doWriteToken(flags,null);
  }

  /**
   * The buffer is reused across calls and replaced only when its element kind or size no longer
   * fits. The delimiter is given the new array whenever it changes.
   */
  private void setupBuffer(Object input,int size)
  {
    if (input instanceof InputStream)
    {
      if ( !(buffer instanceof byte[])
              || ((byte[]) buffer).length < size)
      {
        buffer = new byte[size];
        delim.setBuffer((byte[]) buffer);
      }
    }
    else
    {
      if (!(buffer instanceof char[])
              || ((char[]) buffer).length < size)
      {
        buffer = new char[size];
        delim.setBuffer((char[]) buffer);
      }
    }
  }

  private int readData(Object input,int offset,int length)
          throws IOException
  {
    int out = -1;
    switch(delim.getType())
    {
      case Delimiter.TYPE_Byte: // byte data
        out = ((UtilInputStream) input).read((byte[]) buffer,offset,length);
        break;

      case Delimiter.TYPE_Char: // char data
        out = ((UtilReader) input).read((char[]) buffer,offset,length);
        break;

      default:
        throw new IOException("Invalid type for readData");
    }

    return out;
  }

  private void pushbackData(Object input,int offset,int length)
          throws IOException
  {
    switch(delim.getType())
    {
      case Delimiter.TYPE_Byte: // byte data
        ((UtilInputStream) input).pushback((byte[]) buffer,offset,length);
        break;

      case Delimiter.TYPE_Char: // char data
        ((UtilReader) input).pushback((char[]) buffer,offset,length);
        break;

      default:
        throw new IOException("Invalid type for pushbackData");
    }
  }

  private void writeData(Object output,int offset,int length)
          throws IOException
  {
    if (output != null)
    {
      switch(delim.getType())
      {
        case Delimiter.TYPE_Byte: // byte data
          ((OutputStream) output).write((byte[]) buffer,offset,length);
          break;

        case Delimiter.TYPE_Char: // char data
          ((Writer) output).write((char[]) buffer,offset,length);
          break;

        default:
          throw new IOException("Invalid type for writeData");
      }
    }
  }

  private void copyDownData(int start,int dest,int length)
          throws IOException
  {
    switch(delim.getType())
    {
      case Delimiter.TYPE_Byte: // byte data
        System.arraycopy(buffer,start,buffer,
                                dest,length);
        break;

      case Delimiter.TYPE_Char: // char data
        System.arraycopy(buffer,start,buffer,
                                dest,length);
        break;

      default:
        throw new IOException("Invalid type for copyDownData");
    }
  }

  private boolean doWriteToken(int flags,Object output)
         throws IOException,ProtocolParseException
  {
    // Buffer is 512 slots, but each read asks for only half of that, so that a partial match held
    // over from the last pass still has room. For example, 100 held over plus 256 read makes 356,
    // which fits.
    Object source = null;
        // input source the data is read from.
    boolean finished = false;
        // are we done?
    boolean endOfData = false;
        // is there more data to read?
    int bufferSize = 512;
        // how much space do I allocate for data read off the stream?
    int currentSize = 0;
        // how much data is held over in the buffer from the last pass?
    int readLen = bufferSize/2;
        // how much to read on the next pass.

    int lastMax = bufferSize / 2;
        // the normal read length.

    int dataLen = 0 , newPos = 0 , res = 0 , read = 0;

    if (input == null)
      throw new IOException("No input given");



    source = input;

    setupBuffer(source,bufferSize);

    delim.setStartStatus(true);
    QuotingCodec.ParseContext pc = new QuotingCodec.ParseContext();

    while ((!endOfData)&&(!finished))
    {
      // This check trips only when the held-over partial match plus the next read would pass 512.
      // In practice that means a delimiter match longer than about half the buffer.
      if (currentSize + readLen > bufferSize)
      {
        throw new ProtocolParseException("A Delimiter cannot be more than "
              + bufferSize + " bytes");
      }

      // The read lands directly after any held-over data, so a partial match stays contiguous with
      // the new input.
      read = readData(source,currentSize,readLen);

      if (read == -1)
      {
        // out of data.
        // don't want to lose any if I don't have to...
        dataLen = currentSize;
      }
      else
      {
        // assimilate new data into size of current data.
        dataLen = currentSize + read;
      }

      // A short read, or -1, is taken to mean the end of data. The loop then runs one final pass
      // over whatever is in the buffer.
      if (read != readLen)
      {
        // this means that EOD was hit, all the  data is in
        // the input buffer.
        endOfData = true;
        // If EOD was already seen on an earlier call and nothing is buffered, the search is
        // skipped. The loop then exits without a match, so an exhausted input does not yield
        // another empty token.
        if (dataLen == 0 && checkedEOD)
          continue;

        if (read == -1)
        {
          // remember that EOD has been seen on this input.
          checkedEOD = true;
        }
      }

      delim.reset(0,dataLen);
      delim.setEndStatus(endOfData);

      // The flag lets end of data count as a match only on the final pass. The result codes are:
      // -1 for a full match, -3 for an invalid member, 0 for no match, -2 for an illegal state,
      // and any positive value for a partial match.
      switch (res = delim.find((flags & FLAG_EndDataMatches)!=0 && endOfData,pc))
      {
        case -2:
          throw new ProtocolParseException("Delimiter in illegal state!");

        case -1:
          newPos = delim.getStart();

          // Anything read past the delimiter's last slot is returned to the stream, so the next
          // token starts right after the delimiter. The delimiter itself is neither written nor
          // pushed back.
          if (delim.getEnd()+1 < dataLen)
          {
            // rewind the data back to the stream since we're finished.
            pushbackData(source,delim.getEnd()+1,
                                 dataLen-(delim.getEnd()+1));
          }
          finished = true;
          // A match made on end of data marks the input as exhausted. The next call will then
          // return no token at all.
          checkedEOD = delim.matchedEOD();

          break;

        case -3:
          // we found an invalid array member.
          // push everything back after the invalid char.
          newPos = delim.getInvalidMatch()+1;
          // The invalid member itself is dropped and everything after it goes back to the stream.
          // The bytes before it are still written out below, before the exception is thrown.
          if (newPos < dataLen)
          {
            pushbackData(source,newPos,dataLen-newPos);
          }
					finished = true;
          break;

        case 0:
          // no match in this data, all of it can be written out.
          newPos = dataLen;
          readLen = lastMax;
          break;

        default:
          // this code means that there was match data, but only part way
          // through.
          if (!endOfData)
          {
            // keep the partial match and read enough to complete it.
            newPos = delim.getStart();
            // This assumes res counts the slots already matched. For example, a 3-slot partial
            // gives 256 - 2 = 254 for the next read, which keeps the held-over part plus the read
            // within the 256 window. The read length is never allowed below 1.
            readLen = lastMax - (res-1);

  		      if (readLen <= 0)
    				{
    			    readLen = 1;
    				}
          }
          else
          {
            // At end of data a partial match cannot complete, so it is written out as ordinary
            // data.
            newPos = dataLen;
          }
    			break;
      }

      if (newPos > 0)
      {
        writeData(output,0,newPos);
        // After a match the tail has already been pushed back, so there is nothing to shift down.
        if (!finished && dataLen - newPos > 0)
        {
          // shift the unwritten data down to the start of the buffer.
          copyDownData(newPos,0,dataLen-newPos);
        }
      }

      if (res == -3)
      {
        IODelimiterInvalidException e =
          new IODelimiterInvalidException("Invalid set matched");
        e.setInvalidPosition(1);
        throw e;
      }

      // This is what remains held over for the next pass: a partial match, or nothing.
      currentSize = dataLen - newPos;
      delim.setStartStatus(false);
    }

    // Without this flag, reaching end of data with no delimiter just returns false, and the data
    // read so far has already been written to the output.
    if ((!finished)&&((flags & FLAG_MatchRequired) != 0))
    {
      throw new IODelimiterNotFoundException("Termination token not found - is data truncated?");
    }

    return finished;
  }
}
