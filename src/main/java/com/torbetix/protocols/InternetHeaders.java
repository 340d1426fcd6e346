/*
 * Stores email-style header fields as name/value pairs on top of NVPairs. When read, a name ends
 * at a colon followed by any whitespace, each pair ends at a newline, leading whitespace continues
 * the previous value, and two newlines end the block. When written, these become ": ", CRLF, one
 * space and a final blank CRLF line. The typed getters and setters go through ISO Latin-1 strings,
 * with ints converted by Integer and dates by a shared GMT formatter.
 */
package com.torbetix.protocols;

import com.torbetix.util.List;
import com.torbetix.util.StringList;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**************************************************************
 * This class presents field/value pairs for email headers.
 *************************************************************/


public class InternetHeaders extends NVPairs
{
  /*************************************************************
   * CVS Revision information
   *************************************************************/
  public static String	RCS_REVISION = "$Revision: 1.9 $";

  /**
   * Input patterns are int arrays so they can hold Delimiter's whitespace and newline codes, and
   * each one has a byte array used when writing.
   */
  private static int[] nvDelim = {':',Delimiter.WHITESPACE_ZEROORMORE};
  private static byte[] outputNVDelim = {':',' '};
  private static int[] pairDelim = {Delimiter.NEWLINE};
  private static byte[] outputPairDelim = {'\r','\n'};
  private static int[] contSeq = {Delimiter.WHITESPACE_ONEORMORE};
  private static byte[] outputContSeq = {' '};
  private static int[] termSeq = {Delimiter.NEWLINE,Delimiter.NEWLINE};
  private static byte[] outputTermSeq = {'\r','\n','\r','\n'};
  private static SimpleDateFormat dateFormat = null;

  static
  {
    // Built once and never changed afterwards; callers clone it before formatting because
    // SimpleDateFormat keeps mutable state between calls.
    dateFormat = new SimpleDateFormat
      ("EEE, dd MMM yyyy HH:mm:ss 'GMT'",Locale.US);
    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
  }
  
  public InternetHeaders()
  {
    super(false,true);
    
    setNameValueDelimiter(nvDelim,outputNVDelim);
    setPairDelimiter(pairDelim,outputPairDelim);
    setValueContinuationPostSequence(contSeq,outputContSeq);
    setTerminationSequence(termSeq,outputTermSeq);
    setCodecs(null);
  }
  
  public String getValue(String name)
  {
    NameValue.List v = null;
    String res = null;

    v = get(name);
    if (v != null)
    {
      // When a name repeats, only the first value is returned; an absent name gives null.
      res = v.first().getValueISOLatin1();
    }

    return res;
  }

  public StringList getValues(String name)
  {
    // A missing name yields an empty list, never null.
    StringList res = new StringList();
    NameValue nv = null;
    NameValue.List v = null;

    v = get(name);
    if (v != null)
    {
      List.Iterator it = v.getIterator();
      while((nv = v.next(it)) != null)
      {
        res.append(nv.getValueISOLatin1());
      }
    }

    return res;
  }

  public int getIntValue(String name)
  {
    String val = getValue(name);
    int res = -1;
    if (val != null)
    {
      // A missing header gives -1, which can't be told apart from a stored "-1"; a non-numeric
      // value makes Integer.valueOf throw NumberFormatException.
      res = Integer.valueOf(val).intValue();
    }

    return res;
  }

  public void setValue(String name,String value)
         throws ProtocolParseException
  {
    NameValue value1 = null;
    value1 = set(name);
    // If set returns null, the value is dropped without an error; the same holds for add in
    // addValue.
    if (value1 != null)
    {
      value1.setValueISOLatin1(value);
    }
  }

  public void addValue(String name,String value)
         throws ProtocolParseException
  {
    NameValue value1 = null;
    value1 = add(name);
    if (value1 != null)
    {
      value1.setValueISOLatin1(value);
    }
  }

  public void setIntValue(String name,int value)
         throws ProtocolParseException
  {
    setValue(name,Integer.toString(value));
  }

  public void addIntValue(String name,int value)
         throws ProtocolParseException
  {
    addValue(name,Integer.toString(value));
  }

  public void setDateValue(String name,long value)
         throws ProtocolParseException
  {
    SimpleDateFormat sdf = null;
    
    sdf = (SimpleDateFormat) dateFormat.clone();
    // The value is taken as milliseconds since the epoch and is written in GMT whatever the local
    // time zone.
    setValue(name,sdf.format(new Date(value)));
  }

  public void addDateValue(String name,long value)
         throws ProtocolParseException
  {
    SimpleDateFormat sdf = null;
    
    sdf = (SimpleDateFormat) dateFormat.clone();
    addValue(name,sdf.format(new Date(value)));
  }
  
  public boolean contains(String in)
  {
    return has(in);
  }
}
