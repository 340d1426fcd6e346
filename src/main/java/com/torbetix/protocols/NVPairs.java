package com.torbetix.protocols;

import com.torbetix.core.ArgumentException;
import com.torbetix.io.UtilInputStream;
import com.torbetix.util.Debug;
import com.torbetix.util.List;
import com.torbetix.util.StringList;
import com.torbetix.util.StringLookup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** Structure which implements a store of one or more NameValue objects,
  * allowing parsing (for input), and output of the assembled values
  * if required.
  * The constructor requires that the subclass states whether names are
  * case sensitive, and whether to use raw or quoted parsing for the
  * contents.
  *
  * @see com.torbetix.protocols.NameValue
  */


public class NVPairs implements StringLookup, Cloneable
{
	public static String RCS_REVISION = "$Revision: 1.39 $";

	// Case sensitivity -- is this required on names?
	private boolean caseSensitive = false;
	private boolean quotedTokens = false;
  private boolean allowMultiple = true;
  private boolean outputEmptyValues = true;
  private boolean preserveOrder = false;
  private boolean terminationRequired = true;
  private boolean putbackFailure = false;
  private int [] termSequence;
  private byte [] outputTermSequence;
  private int [] nameValueDelimiter;
  private byte [] outputNameValueDelimiter;
  private int [] pairDelimiter;
  private byte [] outputPairDelimiter;
  private int [] valueContPostSequence;
  private byte [] outputValueContPostSequence;
  private int [] valueContPreSequence;
  private byte [] outputValueContPreSequence;
  private int [] invalidSet;
  private Codec nameCodec;
  private Codec valueCodec;
  private QuotingCodec quotingCodec;
  private static final String defaultEncoding = "iso-8859-1";
  protected String characterEncoding = defaultEncoding;
  protected Hashtable store = new Hashtable();
  Vector nameOrder;

  public NVPairs(boolean cs, boolean qs)
  { this.caseSensitive = cs ;
    this.quotedTokens = qs; }

  protected void setTerminationSequence(int[] pattern, byte[] opattern)
  { this.termSequence = pattern;
    this.outputTermSequence = opattern; }

  protected void setNameValueDelimiter(int[] pattern, byte[] opattern)
  { this.nameValueDelimiter = pattern;
    this.outputNameValueDelimiter = opattern; }

  protected void setPairDelimiter(int[] pattern, byte[] opattern)
  { this.pairDelimiter = pattern;
    this.outputPairDelimiter = opattern; }

  protected void setValueContinuationPostSequence(int[] pattern, byte[] opattern)
  { this.valueContPostSequence = pattern;
    this.outputValueContPostSequence = opattern; }

  protected void setValueContinuationPreSequence(int[] pattern, byte[] opattern)
  { this.valueContPreSequence = pattern;
    this.outputValueContPreSequence = opattern; }

  protected void setInvalidSet(int[] set)
  { this.invalidSet = set; }

  protected void setCodecs(Codec name, Codec value)
  { this.nameCodec = name;
    this.valueCodec = value; }

  protected void setCodecs(Codec both)
  { this.setCodecs(both,both); }

  protected Codec getValueCodec()
  { return valueCodec; }

  protected Codec getNameCodec()
  { return nameCodec; }

  protected void setQuotingCodec(QuotingCodec qc)
  { this.quotingCodec = qc; }

  protected void setAllowMultiple(boolean be)
  { this.allowMultiple = be; }

  protected void setOutputEmptyValues(boolean be)
  { this.outputEmptyValues = be; }

  protected void setOrderPreservation(boolean be)
  {
    if ( be && ( ! this.preserveOrder ) )
    { Enumeration keys = this.store.keys();
      if ( this.nameOrder == null )
      { this.nameOrder = new Vector(); }
      else
      { this.nameOrder.removeAllElements(); }
      while ( keys.hasMoreElements() )
      { this.nameOrder.addElement(keys.nextElement()); }
    }
    this.preserveOrder = be;
  }

  protected void setTerminationRequired(boolean be)
  { this.terminationRequired = be; }

  protected void setPushbackFailedParseData(boolean be)
  { this.putbackFailure = be; }

  public void setCharacterEncoding(String encoding)
  { this.characterEncoding = (encoding == null) ? defaultEncoding : encoding;}

  public String getCharacterEncoding()
  { return this.characterEncoding; }

  public void parse(byte[] data) throws ArgumentException, ProtocolParseException
  { this.parse(data, 0, data.length); }

  public void parse(byte[] data, int offset, int length)
    throws ArgumentException, ProtocolParseException
  { if ( data == null || length <= 0 ||
        offset < 0 || offset + length > data.length )
    { throw new ArgumentException("invalid buffer specification"); }
    ByteArrayInputStream blob =
      new ByteArrayInputStream(data, offset, length);
    try
    { this.parse(new UtilInputStream(blob)); }
    catch ( IOException e )
    { throw new ProtocolParseException(e, "failed parse of buffer"); }
  }

  public void parse(UtilInputStream in)
    throws IOException, ProtocolParseException
  { int  pairStart = 0, pairEnd, ppos, npos;
    int  vStart = 0;
    boolean valCont = false;
    OutputStream valueStream = null;
    Delimiter valCPost = null, valCPre = null;
// Setup our parsing instances --
   IODelimiter dStream = new IODelimiter(this.termSequence,in);
   Delimiter d = new Delimiter(this.pairDelimiter);
   Delimiter d2 = new Delimiter(this.nameValueDelimiter);
   QuotingCodec.ParseContext qpContext = new QuotingCodec.ParseContext();
   if ( this.quotingCodec != null )
   { dStream.setQuotingCodec(this.quotingCodec);
     d.setQuotingCodec(this.quotingCodec);
     d2.setQuotingCodec(this.quotingCodec); }
   if ( this.valueContPreSequence != null )
   { valCPre = new Delimiter(this.valueContPreSequence); }
   if ( this.valueContPostSequence != null )
   { valCPost = new Delimiter(this.valueContPostSequence); }
   dStream.setInvalidSet(this.invalidSet);
   byte [] inBuf =
     dStream.getByteToken(this.terminationRequired ? IODelimiter.FLAG_MatchRequired : IODelimiter.FLAG_EndDataMatches, this.putbackFailure);
   // We have a string with all from in to term or free to stall against.
   if ( inBuf == null || inBuf.length <= 0 ) // error encountered...
   { return; }
   d.setBuffer(inBuf);
   // find() yields -1 when the delimiter has been matched
   while ( d.find(true, qpContext) == -1 )
   { pairEnd = d.getStart();
     ppos = pairEnd;
     if ( valCPost != null )
     { valCPost.setBuffer(inBuf,pairStart,pairEnd - pairStart);  // for match
       qpContext.reset();
       if ( valCPost.find(false, qpContext) == -1 &&
                    valCPost.getStart() == pairStart )
       { valCont = true; // must have a match...
         vStart = valCPost.getEnd() + 1; }
     }
     if ( ! valCont )
     { d2.setBuffer(inBuf,pairStart,pairEnd - pairStart);
       qpContext.reset();
       if ( d2.find(true, qpContext) != -1 ) { npos = pairEnd; }
       else { npos = d2.getStart(); }
       String name;
       try
       { if ( this.nameCodec != null )
         { name = this.nameCodec.decodeString(inBuf, pairStart, npos - pairStart, this.characterEncoding); }
         else
         { name = new String(
             inBuf, pairStart, npos - pairStart, this.characterEncoding); }
       }
       catch ( ProtocolCodecException e )
       { throw new ProtocolIOException(e,"name codec failed parse"); }
       catch ( UnsupportedEncodingException e )
       { throw new ProtocolIOException(e, "cannot find requested encoding"); }
       if ( valueStream != null ) { valueStream.close(); valueStream = null; }
       NameValue nv = this.add(name); // add says if valid for multiple
       if ( npos != pairEnd && nv != null )
       { // have a value, must be after delimiter
         vStart = d2.getEnd() + 1;
         valueStream = new DecodingOutputStream(nv.getValueOutputStream(),this.valueCodec); }
       else { vStart = ppos; }
     }
     valCont = false; // needs to be reset
     // We have the current bit to add from vStart->ppos
     if ( ppos - vStart > 0 )  // something to add
     { if ( valCPre != null )
       { valCPre.setBuffer(inBuf,vStart,ppos - vStart);
         qpContext.reset();
         if ( valCPre.find(false, qpContext) == -1 &&
                      valCPre.getEnd() == ppos  )
         { valCont = true;
           ppos = valCPre.getStart(); }  // skip the continuation sequence
       }
       if ( ppos - vStart > 0 && valueStream != null )
       { valueStream.write(inBuf,vStart,ppos - vStart); }
     }
     pairStart = d.getEnd() + 1;
     qpContext.reset();
   }
   if ( valueStream != null ) { valueStream.close(); }
   return;
  }

  private void outputSingleInternal(
    NameValue nv, OutputStream output, EncodingOutputStream eo)
    throws IOException
  { try
    { byte [] name = nv.getName().getBytes("ISO-8859-1");
      if ( this.nameCodec != null ) { name = this.nameCodec.encode(name); }
      output.write(name);
      if ( this.outputEmptyValues ||
          nv.getValueLength() > 0 )
      { output.write(this.outputNameValueDelimiter);
        nv.outputValue(eo);
        eo.process(); } }
    catch ( UnsupportedEncodingException e )
    { throw new ProtocolIOException(e,"error converting name for output"); }
    catch ( ProtocolCodecException e )
    { throw new ProtocolIOException(e,"name codec failed"); }
  }

  /** Outputs all the pairs, followed by the termination sequence.
    */
  public void output(OutputStream output)
    throws IOException
  { this.output(output, true); }

  public void output(OutputStream output, boolean writeTermination)
    throws IOException
  { NameValue.List nvs;
    NameValue nv;
    boolean mt = true;
    List.Iterator iter = new List.Iterator();
    EncodingOutputStream eo = new EncodingOutputStream(output, this.valueCodec);
    /* We'll run through through storage... */
    Enumeration names;
    if ( ! this.preserveOrder )
    { names = this.getNames(); }
    else
    { names = this.nameOrder.elements(); }
    while ( names.hasMoreElements() )
    { nvs = this.get((String) names.nextElement());
      iter.restart();
      while ( ( nv = nvs.next(iter) ) != null )
      { if ( ! mt ) output.write(this.outputPairDelimiter);
        this.outputSingleInternal(nv, output, eo);
        mt = false; }
    }
    if ( writeTermination &&
        this.outputTermSequence != null )
    { output.write(this.outputTermSequence); }
  }

  public void outputSingle(OutputStream output, NameValue nv)
    throws ArgumentException, IOException
  { EncodingOutputStream eo = new EncodingOutputStream(output,this.valueCodec);
    if ( nv == null )
    { throw new ArgumentException("null NameValue"); }
    this.outputSingleInternal(nv, output, eo); }

  public byte[] output()
  { return this.output(true); }

  public byte[] output(boolean writeTerminator)
  { ByteArrayOutputStream cos = new ByteArrayOutputStream();
    try { this.output(cos, writeTerminator); }
    catch ( IOException e ) { cos = null; }
    return ( cos == null ) ? null : cos.toByteArray(); }

  public byte[] outputSingle(NameValue nv)
    throws ArgumentException
  { ByteArrayOutputStream cos = new ByteArrayOutputStream();
    try { this.outputSingle(cos, nv); }
    catch ( IOException e ) { cos = null; }
    return ( cos == null ) ? null : cos.toByteArray(); }

  public String produce()
  { return this.produce(true); }

  public String produce(boolean writeTerminator)
  { try { ByteArrayOutputStream cos = new ByteArrayOutputStream();
      this.output(cos, writeTerminator);
      return cos.toString(); }
  catch ( IOException e ) { }
  return null; }

  public String produceSingle(NameValue nv)
    throws ArgumentException
  { try { ByteArrayOutputStream cos = new ByteArrayOutputStream();
      this.outputSingle(cos, nv);
      return cos.toString(); }
  catch ( IOException e ) { }
  return null; }


  /** This is so that a subclass can return the new instance of whatever they require
    * in the NameValue family to add to the store.
    */
  protected NameValue getNewNameValueInstance(String name)
  { return new NameValue(name); }

  /** Adds a NameValue with no value to the store, returning the
    * NameValue added to the store, or the original NameValue that
    * was already there.
    * @return The stored NameValue.
    * @param The name of the NameValue to add
    */
  public NameValue add(String name)
  { return this.add(name, this.characterEncoding); }

  public NameValue add(String name, String encoding)
  { NameValue nv=null, nnv=null;
    NameValue.List nvl;
    try { nvl = get(name);
      if( allowMultiple || nvl == null)
      { nnv = getNewNameValueInstance(name);
        nnv.setCharacterEncoding(encoding); 
        nv = nnv; }
      if ( nvl == null )
      { nvl = nv.createList();
        store.put(getHashName(name),nvl);
        if ( this.preserveOrder )
        { this.nameOrder.addElement(this.getHashName(name)); }
      }
      if ( nv == null ) { nv = nvl.first(); } 
      else { nvl.append(nv); }
    }
    catch (Exception e)
    { Debug.printStackTrace(e); }
    return(nv);
  }

  /** Add a NameValue to the store
    * The value of the given NameValue is copied into the NameValue
    * returned by add(name).
    */
  public void add(NameValue nv) throws ProtocolParseException
  { if ( nv != null ) { this.add(nv.getName()).setValueBytes(nv.getValueBytes()); } }

  /** Add or set a given NameValue
    * If the NameValue already exists, then it be forcibly
    *  overwritten with one without value (i.e., remove)
    */
  public NameValue set(String name)
  { this.remove(name); return this.add(name); }

  /** Add or set a given NameValue from the store
    * If the value of the NameValue already exists, then it is
    *  overwritten by the passed NameValue (i.e., remove + add)
    */
  public void set(NameValue nv)
  throws ProtocolParseException
  { if ( nv != null )
    { this.remove(nv.getName());
      this.add(nv); } }

  /** Merge the contents of another NVPairs object into this one
    * This routine is just a wrapper for mergeFiltered.
    * @param other The other NVPairs object to merge in
    * @param isAuthoritive If false, existing name/value pairs with the same
    * names are removed before the merged in values are added; otherwise the
    * merged in values are added to them.
    */
  public void merge(NVPairs other, boolean isAuthoritive)
    throws ArgumentException
  { if ( other != null ) this.mergeFiltered(other, null, isAuthoritive); }

  /** Merge the contents of another NVPairs object into this one
    * @param other The other NVPairs object to merge in
    * @param isAuthoritive If false, existing name/value pairs with the same
    * names are removed before the merged in values are added; otherwise the
    * merged in values are added to them.
    * @param filter A filter used to select the name/value pairs to
    *	merge.
    */
  public void mergeFiltered(NVPairs other, NameFilter filter, boolean isAuthoritive)
    throws ArgumentException
  { NameValue  nv;
    NameValue.List nvs;
    List.Iterator iter = new List.Iterator();
    if ( this.getClass() != other.getClass() )
    { throw new ArgumentException("Cannot merge "+other.getClass()+" into "+this.getClass()); }
    /* We'll run through through storage... */
    Enumeration names;
    if ( ! this.preserveOrder )
    { names = other.getNames(); }
    else
    { names = other.nameOrder.elements(); }
    try
    { while ( names.hasMoreElements() )
      { String chk = (String) names.nextElement();
        if ( filter == null || filter.isNameValid(chk))
        { nvs = other.get(chk);
          if ( ! isAuthoritive ) this.remove(chk);
          iter.restart();
          while ( ( nv = nvs.next(iter) ) != null )
          { this.add(nv); }
        }
      }
    }
    catch ( ProtocolParseException e )
    { throw new ArgumentException(e, "Incompatible classes for merge"); }
  }

  /** Get a linked list of NameValue objects -- 
    * @return A pointer to the NameValue list requested or null if non found
    * @param The name of the NameValue of interest
    */
  public NameValue.List get(String name)
  { Object ret = null;
    String hashName = this.getHashName(name);
    if ( hashName != null )
    { ret = store.get(this.getHashName(name)); }
    return((NameValue.List) ret);
  }

  /** Get first NameValue based on name, used by the lookup implementation.
    * @return Pointer to first NameValue with that name or null
    * @param The name of the NameValue of interest
    */
  public NameValue getFirst(String name)
  { NameValue ret = null; NameValue.List nvs;
    if ( ( nvs = this.get(name) ) != null )
    { ret = nvs.first(); }
    return ret;
  }

  /** Implementation of the StringLookup interface.
    * @return String from request or null if not found
    * @param Name of entry to be found
    */
  public String lookup(String name)
  { NameValue nv = this.getFirst(name);
    if ( nv == null ) return null;
    return(nv.getValue());
  }

  public NameValue.List getAll()
  { NameValue.List o = new NameValue.List();    // new list for return of values
    Enumeration keys = store.keys();
    NameValue.List nvc; NameValue nv=null;
    List.Iterator iter = new List.Iterator();
    while ( keys.hasMoreElements() )
    { if ( ( nvc = this.get((String) keys.nextElement()) ) != null ) 
      { if ( nvc.length() > 1 )
        { iter.restart();
          while ( (  nv = nvc.next(iter) ) != null )
          { o.append(nv); }
        } else o.append(nvc.first());
      }
    }
    return(o);
  }

  public StringList getNames()
  { Enumeration keys = store.keys();
    StringList names = new StringList();
    while ( keys.hasMoreElements() ) { names.append((String) keys.nextElement()); }
    return(names);
  }

  public StringList getFilteredNames(NameFilter filter)
  { Enumeration keys = store.keys();
    StringList names = new StringList();
    String chk;
    while ( keys.hasMoreElements() )
    { chk = (String) keys.nextElement();
      if ( filter.isNameValid(chk) ) names.append(chk); }
    return(names);
  }

  /** Tests if this NVPairs object contains any NameValues with a given name
    * @return true if contains object
    * @param The name of the objects to be tested for
    */
  public boolean has(String name)
  { return (store.containsKey(this.getHashName(name))); }

  public int size()
  { return store.size(); }

  /** Remove all NameValues of a given name from the store
    * @return The removed NameValue list, or null if no such name found
    */
  public NameValue.List remove(String name)
  { if ( this.preserveOrder ) { this.nameOrder.removeElement(this.getHashName(name)); }
    return (NameValue.List) store.remove(this.getHashName(name)); }

  /** Removes all NameValues from the store.
    */
  public void clear()
  { if ( this.preserveOrder )
    { this.nameOrder.setSize(0); }
    store.clear(); }

  protected String getHashName(String name)
  { if ( name != null )
    { name = ( this.caseSensitive ? name : name.toLowerCase() ); }
    return( name ); }

  /** Copies the store and the name order, the NameValues themselves
    * are shared.
    */
  public Object clone() throws CloneNotSupportedException
  { NVPairs no = (NVPairs) super.clone();
    no.store = (Hashtable) this.store.clone();
    if ( this.nameOrder != null )
    { no.nameOrder = (Vector ) this.nameOrder.clone(); }
    return( no ); }
}

// EOF
