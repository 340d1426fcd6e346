package com.torbetix.protocols.http;

import com.torbetix.protocols.NVPairs;
import com.torbetix.protocols.NameValue;
import com.torbetix.protocols.ProtocolParseException;
import com.torbetix.util.List;
import com.torbetix.util.StringList;

import java.io.IOException;
import java.io.NotSerializableException;

/**
 *
 * MIME message data which are URL parameters (i.e. name-value pairs
 * separated by &).
 *
 */
public class URLParameters extends NVPairs
{
  // symbolic version info
  public static String RCS_REVISION = "$Revision: 1.18 $";

  private static int[] nvDelim = new int[] { '=' };
  private static byte[] outputNVDelim = new byte[] { '=' };
  private static int[] pairDelim = new int[] { '&' };
  private static byte[] outputPairDelim = new byte[] { '&' };

  /**
   * constructor, sets up all default parameters and methods
   */
  public URLParameters()
  {
    // The NVPairs constructor flags are (true, false) here, the opposite order to the header field
    // parameters.
    super( true, false );

    // utilise super.parse() to parse name-value pairs
    setCodecs( new URLEncodedCodec() );
    // Pairs are read and written as name=value and joined with '&'; names and values go through
    // URLEncodedCodec.
    setNameValueDelimiter( nvDelim, outputNVDelim );
    setPairDelimiter( pairDelim, outputPairDelim );
  }

  /**
   * copy constructor
   *
   * @param params the param list instance to copy
   */
  public URLParameters( URLParameters params )
  {
    this();

    // Copies only the first value of each name, so a name with several values keeps just one.
    if (params.size() == 0)
      return;

    StringList names = params.getNames();
    String name = null;

    for ( List.Iterator ni = names.getIterator(); (name=names.next(ni)) != null;  )
    {
      addValue( name, params.getValue( name ) );
    }
  }

  /**
   * Implementation of Object.equals().  returns equal if the names
   * and values match for all parameters
   *
   * @param object the object to compare
   * @returns true if the objects are equals
   */
  public boolean equals(Object object)
  {
    return equals( object, false );
  }


  /**
   * a more complicated version of the standard equals() method
   * which has a hint that this instance is an html form data set, and
   * should ignore emtpy or unavailable coordinate values when
   * comparing 
   *
   * @param object the object to compare
   * @param coordinate_equality_is_fuzzy true means we can ignore some param names
   * @returns true if the objects are equals
   */
  public boolean equals(Object object, boolean coordinate_equality_is_fuzzy)
  {
    // Both sides must have the same number of names; then each name in the other instance is
    // looked up in this one.
    if (!(object instanceof URLParameters))
      return false;

    URLParameters other = (URLParameters)object;

    if (size() != other.size())
      return false;

    StringList names = other.getNames();
    String name = null;

    for ( List.Iterator iterator = names.getIterator(); (name=names.next(iterator)) != null; )
    {
      if (coordinate_equality_is_fuzzy)
      {
        String lc_name = name.toLowerCase();
        // Image-button click coordinates (name.x/name.y) differ on every click, so in fuzzy mode
        // only their presence is checked.
        if (lc_name.endsWith( ".x" ) ||   // common to HTML form data
            lc_name.endsWith( ".y" ))
        {
          if (!hasValue(name))
            return false;
          else
            continue; // do not compare value
        }
      }

      // A name missing from this instance gives null here, and equals() on a non-null value then
      // returns false.
      if (!other.getValue(name).equals(getValue(name)))
        return false;
    }

    return true;
  }

  /**
   * set if the value order should be kept
   */
  public void setKeepValueOrder(boolean keep_order)
  {
    setOrderPreservation(keep_order);
  }

  /**
   * returns true of named value is set
   *
   * @param name the name of the parameter to return
   */
  public boolean hasValue(String name)
  {
    // True even when the value is empty, because setNameValueStr stores null as "".
    return getFirst(name) != null;
  }

  /**
   * return name called value/str
   * useful since name/value pairs can handle non-String values
   *
   * @param name the name of the parameter to return
   */
  public String getValue(String name)
  {
    NameValue nv = getFirst(name);
    String value = null;

    if (nv != null)
      value = nv.getValueISOLatin1();
 
    return value;
  }

  /**
   * return list of values for named parameter
   *
   * @param name the name of the parameter to return
   */
  public String[] getValues(String name)
  {
    // Returns null, not an empty array, when the name is absent; values come back in the list's
    // stored order.
    NameValue.List nv_list = get(name);
    String[] values = null;

    if (nv_list != null && nv_list.size() > 0)
    {
      NameValue nv = null;
      com.torbetix.util.List.Iterator iter = new com.torbetix.util.List.Iterator();
      int i = 0;

      values = new String[nv_list.size()];
      while ((nv=nv_list.next(iter)) != null)
        values[i++] = nv.getValueISOLatin1();
    }

    return values;
  }
    
  /**
   * return name called value as an int
   * uses Integer.parseInt(String value)
   *
   * @param name the name of the parameter to return
   */
  public int getIntValue(String name) throws NumberFormatException
  {
    String value = getValue(name);

    // Turns a missing value into the same exception a bad number gives, so callers only need one
    // catch.
    if (value == null) // should trigger a number format exception
      throw new NumberFormatException( "Value not set" );

    return Integer.parseInt( value );
  }

  /**
   * return name called value as a long
   *
   * @param name the name of the parameter to return
   */
  public long getLongValue(String name) throws NumberFormatException
  {
    String value = getValue(name);

    if (value == null) // should trigger a number format exception
      throw new NumberFormatException( "Value not set" );

    return Long.parseLong( value );
  }

  /**
   * return name called value as a double
   *
   * @param name the name of the parameter to return
   */
  public double getDoubleValue(String name) throws NumberFormatException
  {
    String value = getValue(name);

    if (value == null) // should trigger a number format exception
      throw new NumberFormatException( "Value not set" );

    // Accepts anything Double.valueOf parses, such as "1e3" or "NaN".
    return Double.valueOf( value ).doubleValue();
  }

  /**
   * return name called value/obj
   *
   * @param name the name of the parameter to return
   */
  public Object getValueObject(String name) throws IOException
  {
    NameValue nv = getFirst(name);
    Object object = null;

    if (nv != null)
      object = nv.getValueObject();

    return object;
  }

  /**
   * add a name and object value pair.
   * as the Object may need to be serialised, this needs to
   * throw a NotSerializableException if the object cannot be
   * handled
   *
   * @param name the name of the parameter to add
   * @param value the object of the parameter to add
   * @throws NotSerializableException
   */
  public void addValueObject(String name, Object value)
    throws NotSerializableException
  {
    // add() keeps any earlier values under the name, whereas set() replaces them.
    NameValue nv = add(name);

    if (nv == null)
      throw new NullPointerException( "Setting value of null NameValue" );
    else
      nv.setValueObject(value);
  }

  /**
   * set/override a name and object value pair.
   * as the Object may need to be serialised, this needs to
   * throw a NotSerializableException if the object cannot be
   * handled
   *
   * @param name the name of the parameter to set
   * @param value the object of the parameter to set
   * @throws NotSerializableException
   */
  public void setValueObject(String name, Object value)
    throws NotSerializableException
  {
    NameValue nv = set(name);

    if (nv == null)
      throw new NullPointerException( "Setting value of null NameValue" );
    else
      nv.setValueObject(value);
  }

  /**
   * add a name and String value pair.
   *
   * @param name the name of the parameter to add
   * @param value the value of the parameter to add
   */
  public void addValue(String name, String value)
  {
    setNameValueStr( add(name), value );
  }

  /**
   * add a name and int value pair.
   *
   * @param name the name of the parameter to add
   * @param value the value of the parameter to add
   */
  public void addIntValue(String name, int value)
  {
    setNameValueStr( add(name), String.valueOf(value) );
  }

  /**
   * add a name and long value pair.
   *
   * @param name the name of the parameter to add
   * @param value the value of the parameter to add
   */
  public void addLongValue(String name, long value)
  {
    setNameValueStr( add(name), String.valueOf(value) );
  }

  /**
   * add a name and double value pair.
   *
   * @param name the name of the parameter to add
   * @param value the value of the parameter to add
   */
  public void addDoubleValue(String name, double value)
  {
    setNameValueStr( add(name), String.valueOf(value) );
  }

  /**
   * set a name and String value pair.
   *
   * @param name the name of the parameter to set
   * @param value the value of the parameter to set
   */
  public void setValue(String name, String value)
  {
    setNameValueStr( set(name), value );
  }

  /**
   * set a name and int value pair.
   *
   * @param name the name of the parameter to set
   * @param value the value of the parameter to set
   */
  public void setIntValue(String name, int value)
  {
    setNameValueStr( set(name), String.valueOf(value) );
  }

  /**
   * set a name and long value pair.
   *
   * @param name the name of the parameter to set
   * @param value the value of the parameter to set
   */
  public void setLongValue(String name, long value)
  {
    setNameValueStr( set(name), String.valueOf(value) );
  }

  /**
   * set a name and double value pair.
   *
   * @param name the name of the parameter to set
   * @param value the value of the parameter to set
   */
  public void setDoubleValue(String name, double value)
  {
    setNameValueStr( set(name), String.valueOf(value) );
  }

  /**
   * Every typed add/set method ends here; a null value is stored as an empty string.
   */
  protected void setNameValueStr(NameValue nv, String value)
  {
    if (nv == null)
      throw new NullPointerException( "Setting value of null NameValue" );
    else
    {
      if (value == null) value = "";
      // A failed ISO-8859-1 conversion is ignored, so the pair stays with whatever value it had.
      try { nv.setValueISOLatin1(value); } catch (ProtocolParseException ignore) {}
    }
  }
    
} // class URLParameters
