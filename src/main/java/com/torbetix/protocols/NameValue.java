package com.torbetix.protocols;

import com.torbetix.io.UtilInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/** Simple structure which contains a name, and a value (intended for
  * Strings, URLs, and other 7-/8- bit texts!)
  * Though can hold anything subclasses _may_ specify any.
  * @see com.torbetix.protocols.NVPairs
  */
public class NameValue
{
	public static String RCS_REVISION = "$Revision: 1.20 $";

	// Name and value fields
	protected String name;
	/**
	 * Every instance starts with the same zero-length array. Setters replace the reference rather
	 * than writing into it.
	 */
	protected byte[] value = empty; 

	// preset and default constants (defaultEncoding _is_ ISOLatin1!)
	private static byte[] empty = new byte[0];
	private static String defaultEncoding = "ISO-8859-1";
	// Mutable local encoding of this object, set to default mostly.
	private String characterEncoding = defaultEncoding;


  /**
   * Collects written bytes and replaces the whole value of nv only on close. Each stream starts
   * empty, so nothing is appended to an existing value, and writes after close throw IOException.
   */
  private static class ValueOutputStream extends OutputStream
  { private NameValue owner, nv; 
    private ByteArrayOutputStream storage;
    private boolean closed;

  public ValueOutputStream(NameValue owner, NameValue nv)
  { this.owner = owner;
    this.owner = owner;
    this.storage = new ByteArrayOutputStream();
    this.closed = false;
    if ( nv == null )
    { throw new NullPointerException("null NameValue"); }
    this.nv = nv; }

  public void write(int b)
    throws IOException
  { this.checkState();
    this.storage.write(b); }

  public void write(byte[] b)
    throws IOException
  { this.write(b, 0, b.length); }

  public void write(byte[] b, int off, int len)
    throws IOException
  { this.checkState();
    this.storage.write(b, off, len); }

  public void flush()
    throws IOException
  { this.checkState();
    this.storage.flush(); }
  
  /** Stores the collected bytes as the value of the NameValue,
    * further writes fail once closed.
    */
  public void close()
    throws IOException
  { byte[] data = null;
    // A second close does nothing, so the value is set at most once per stream.
    if ( ! this.closed )
    { data = this.storage.toByteArray();
      this.closed = true;
      try
      { this.nv.internalSetBytes(data, 0, data.length, false); }
      catch ( ProtocolParseException e )
      { throw new ProtocolIOException(e,"Error parsing value"); } }
  }

  private void checkState()
    throws IOException
  { if ( this.closed )
    { throw new IOException("Value stream closed"); } }
 
  }

  /** Construct a NameValue with a given name
    * @param name as string
    * @throws NullPointerException if name is null
    */
  public NameValue(String name)
  { if (name == null) { throw new NullPointerException("no name given"); }
    this.name = name; }

  /** Return the name of this NameValue
    */
  public String getName() {  return this.name; }

  /** Set the character encoding to be used when outputting this
    * NameValues name and/or value as a string.
    */
  public void setCharacterEncoding(String encoding)
  { this.characterEncoding = (encoding == null) ? defaultEncoding : encoding; }

  /** Set the value to an ISO Latin-1 string.
    * Note that this does not encode the name, if that is to be encoded
    * that should be done manually before calling this.
    * @param value The value string
     */
  public void setValueISOLatin1(String value)
    throws ProtocolParseException
  { this.setValueString(value, "ISO-8859-1"); }

  /** Set the value as a string in this NameValue's character encoding.
    * Note that this does not encode the name, if that is to be encoded
    * that should be done manually before calling this.
    * @param value The value string
    */
  public void setValue(String value)
    throws ProtocolParseException
  { this.setValueString(value, this.characterEncoding); }
  
  /** Set value as local VM encoding 
    * @throws ProtocolParseException On encoding operations
    */
  public void setValueLocal(String value) 
    throws ProtocolParseException
  { this.setValueBytes(value.getBytes()); }

  /** Set the value as a string in the given encoding
    * Note that this does not encode the name, if that is to be encoded
    * that should be done manually.
    * @throws ProtocolParseException If the given encoding is not supported by
    *					the Java VM 
    */
  public void setValueString(String value, String encoding)
    throws ProtocolParseException
  { if (value == null) { throw new NullPointerException("null Latin1 values not supported"); }
    try { this.setValueBytes(value.getBytes(encoding)); }
    catch (UnsupportedEncodingException e)
    { throw new ProtocolParseException(encoding+" string encoding "+"is not known by this VM!!"); } }

  /** Set the value as the given binary data.
    * The data is copied, later changes to the array do not affect the value.
    * @throws NullPointerException if value is null
    */
  public void setValueBytes(byte[] value)
    throws ProtocolParseException
  { if ( value == null ) { throw new NullPointerException("Null data not supported"); }
    this.setValueBytes(value, 0, value.length); }

  /** Set the value as a portion of another byte array.
    * Copies the data referenced from the other array in this case,
    * modifying it after calling this will not affect the NV value!
    */
  public void setValueBytes(byte[] data, int offset, int length)
    throws ProtocolParseException
  { if ( data == null ) { throw new NullPointerException("Null data not supported"); }
    this.internalSetBytes(data, offset, length, true); }

  /* Stores the serialised form of the object as the value
   */
  public void setValueObject(Object object)
    throws NotSerializableException
  { if ( ! ( object instanceof Serializable ) )
    { throw new NotSerializableException("Object must be declared as Serializable"); }
    ByteArrayOutputStream cos = new ByteArrayOutputStream();
    ObjectOutputStream obj;
    try
    { obj = new ObjectOutputStream(cos);
      obj.writeObject(object); }
    catch ( IOException e )
    { throw new NotSerializableException("Unable to serialise object"); }
    this.value = cos.toByteArray(); }

  public Object getValueObject()
    throws IOException
  { ObjectInputStream obj;
    // An empty value makes the ObjectInputStream constructor throw EOFException, since it reads a
    // stream header first. A missing class is reported as IOException.
    InputStream cis = this.getValueInputStream();
    Object o = null;
    try
    { obj = new ObjectInputStream(cis);
      o = obj.readObject(); }
    catch ( ClassNotFoundException e )
    { throw new IOException("Unable to deserialise object from stream"); }
    return o; }

  public synchronized OutputStream getValueOutputStream()
  { return(new ValueOutputStream(this, this)); }

  /** Sets the value from a portion of the given array, copying it unless
    * copy is false and the whole array is given. Invalid ranges are ignored.
    */
  protected void internalSetBytes(byte[] data, int offset, int length, boolean copy)
    throws ProtocolParseException
  { if ( data != null && offset >= 0 && length >= 0 &&
      offset + length <= data.length )
    { if ( ! copy && offset == 0 && length == data.length )
      { this.value = data; }
      else
      { this.value = new byte[length];
        // For a 10 byte array, offset 4 with length 6 copies bytes 4 to 9. Offset 4 with length 7
        // fails the range check, and the old value stays without any error.
        System.arraycopy(data,offset,this.value,0,length); } } 
  }

  /** Get the value of the NameValue as a string.
    * @return The value, in this NameValue's character encoding
    */
  public String getValue()
  { return(this.getValueString(this.characterEncoding)); }
  
  /** Get the value of the NameValue as an ISOLatin1 string.
    * @return The value, in the default ISOLatin1 encoding
    */
  public String getValueISOLatin1()
  { return(this.getValueString("ISO-8859-1")); }
  
  /** Get the value of the NameValue as a string in the given encoding
    * @throws NullPointerException if the given encoding is not supported
    *                              by this VM
    */
  public String getValueString(String encoding)
  { String s=null;
    // An unsupported encoding is reported as NullPointerException, whatever encoding was asked
    // for.
    try { s = new String(this.internalGetBytes(), encoding); }
    catch (UnsupportedEncodingException e)
    { throw new NullPointerException("Cannot find ISO-8859-1 string encoding in VM!!!"); }
    return s; }

  public InputStream getValueInputStream()
  { return(new ByteArrayInputStream(this.internalGetBytes())); }

  /** Get the value of the NameValue as binary data.
    * If the value was set using a portion of another byte array
    * changes to that other array will not be reflected
    * @return The data stored as the value of the NameValue
    */
  public byte[] getValueBytes()
  { return(this.internalGetBytes().clone()); }

  /** The lazy copy method of getting the value in binary format.
    * Changes made to the returned data will 
    * however have an effect upon the data as stored in the NameValue.
    */
  protected byte[] internalGetBytes()
  { return(this.value); }

  /**
   * Reads to end of stream and replaces the value with everything read. If a read throws, the
   * stream is not closed and the old value stays.
   */
  public void parseValue(UtilInputStream in)
    throws IOException, ProtocolParseException
  { byte[] buffer = new byte[512];
    int count;
    OutputStream out = this.getValueOutputStream();
    while ( (count = in.read(buffer)) != -1 )
    { out.write(buffer, 0, count); }
    out.close();
  }

  public void outputValue(OutputStream out)
    throws IOException
  { out.write(this.internalGetBytes()); }

  /**
   * -1 only if internalGetBytes returns null.
   */
  public long getValueLength()
  { long n = -1; byte[] data = this.internalGetBytes();
    if ( data != null )
    { n = data.length; }
    return(n);
  }

  /** This is needed to allow subclasses of the NameValue serial to return
    * subclasses of NameValue list.
    */
  public List createList()
  { return(new List()); }

	/**
	 * Typed wrappers over com.torbetix.util.List. A NameValue subclass can return its own List
	 * subclass from createList, which NVPairs.add uses for the first value of each name.
	 */
	public static class List extends com.torbetix.util.List
	{ 	public void prepend(NameValue node)
		{ prependItem(node); }
		public void append(NameValue node)
		{ appendItem(node); }
		public NameValue next(com.torbetix.util.List.Iterator i)
		{ return (NameValue) nextItem(i); }
		public NameValue first()
		{ return (NameValue) firstItem(); }
		public NameValue last()
		{ return (NameValue) lastItem(); }
		public NameValue at(int n) 
		{ return (NameValue) itemAt(n); } 
		public com.torbetix.util.List.Iterator getIterator() 
		{ return new com.torbetix.util.List.Iterator(); } 
		public boolean remove(NameValue node)
		{ return removeItem(node); } 
		public void restart(com.torbetix.util.List.Iterator i)
		{ i.restart(); } 
	}

}
