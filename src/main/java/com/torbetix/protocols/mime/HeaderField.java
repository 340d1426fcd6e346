package com.torbetix.protocols.mime;

import com.torbetix.io.UtilInputStream;
import com.torbetix.protocols.Delimiter;
import com.torbetix.protocols.NVPairs;
import com.torbetix.protocols.NameValue;
import com.torbetix.protocols.NameValueIOBased;
import com.torbetix.protocols.ProtocolParseException;
import com.torbetix.protocols.QuotingCodec;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A MIME header field holding an argument such as "text/plain" followed by ;-separated name=value
 * parameters.
 */
public abstract class HeaderField extends NameValueIOBased
{
  // symbolic version info
  public static String RCS_REVISION = "$Revision: 1.16 $";

  /**
   * protected constructor, definitely a requirement of derived classes.
   * give the name of this field: "Content-Length" etc.
   *
   * @param name String name of the field
   */
  protected HeaderField(String name, char[] param_specials)
  {
    super(name);

    if (param_specials != null)
    {
      // Uses the given specials for this field only.
      fieldSpecials = param_specials;
    }

    // add name and value
    params = new Params(this);
  }

  protected HeaderField(String name)
  {
    super(name);

    // add name and value
    params = new Params(this);
  }

  public void parseValue(UtilInputStream input)
    throws ProtocolParseException
  {
    try
    {
      params.parse(input);
      // Clears the cached value so the next output rebuilds it from the argument and parameters.
      changedParams();
    }
    catch (IOException ex)
    {
      throw new MIMEParseException( ex, "IO error parsing input" );
    }
    catch (ProtocolParseException ex)
    {
      throw new MIMEParseException( ex, "error parsing input" );
    }
  }

  /**
   * a NameValueIOBased object must implement this method to place the
   * value into the given output stream.  The name is one of the headers
   * and so will be handled by the parent class.
   */
  public void outputValue(OutputStream output)
    throws IOException
  {
    if (argument != null)
    {
      // The bytes are written as ISO-8859-1, so a character outside Latin-1 becomes '?'.
      output.write(argument.getBytes("ISO-8859-1"));
    }

    if (params.size() > 0)
    {
      // The "; " separator is written only when there is an argument, so a field with only
      // parameters does not start with "; ".
      if (argument != null)
      {
        // iso-8859-1 59   0x3b is ;
        // iso-8859-1 32   0x20 is a space
        output.write(outputParamDelim);
      }
      params.output(output);
    }
  }

  protected void changedParams()
  {
    // cache will be updated if required on NameValueIOBased.output()
    value = null;
  }

//---------------------------------------------------------------------------

  // some convenience methods for this class

  protected String getArgument()
  {
    return argument;
  }

  protected void setArgument(String argument)
  {
    this.argument = argument;
    changedParams();
  }

  public void setParameterValue(String name, String value)
  {
    try {
      params.add(name).setValueISOLatin1(value);
      changedParams();
    } catch (ProtocolParseException ignore) { }
  }

  public String getParameterValue(String name)
  {
    NameValue.List list = params.get(name);
    String value = null;
    if (list != null)
    {
      // Params uses setAllowMultiple(false), so the first value is the only one.
      value = list.first().getValueISOLatin1();
    }
    return value;
  }

  /**
   * Clears the cached value, like setParameterValue.
   */
  public void removeParameter(String name)
  {
    params.remove(name);
    changedParams();
  }

  /**
   * Stores the first token as the argument and returns null, so it is not added as a parameter.
   */
  protected NameValue getFirstParam(String id)
  {
    setArgument(id);
    return null;
  }

//---------------------------------------------------------------------------
// private helper stuff

  protected static class Params extends NVPairs
  {
    Params(HeaderField parent)
    {
      super(false, true);

      setNameValueDelimiter(paramNVDelim, outputParamNVDelim);
      setPairDelimiter(paramDelim, outputParamDelim);
      setAllowMultiple(false);
      setOutputEmptyValues(false);

      valueCodec.addSpecialChars(parent.fieldSpecials);
      setCodecs(null,valueCodec);

      setQuotingCodec(valueCodec);

      this.parent = parent;
    }

    public void setSpecialsOnlyEscaped(boolean value)
    {
      valueCodec.setSpecialsOnlyEscaped(value);
    }

    /**
     * While parsing, the first pair read is treated as the field's argument; the flag is reset
     * afterwards so add() called later makes normal parameters.
     */
    public void parse(UtilInputStream input)
      throws IOException, ProtocolParseException
    {
      firstPair = true;
      super.parse(input);
      firstPair = false;
    }

    // the first pair parsed is the field's argument rather than a parameter
    public NameValue add(String name)
    {
      NameValue nv = null;

      if (firstPair)
      {
        firstPair = false;
        nv = parent.getFirstParam(name);
      }
      else
      {
        nv = super.add(name);
      }

      return nv;
    }

    // attributes
    private boolean firstPair = false;
    private HeaderField parent;
    private QuotingCodec valueCodec = new QuotingCodec(paramQuoteChars,
                                                       paramEscape);
  }

//---------------------------------------------------------------------------
// attributes

  protected Params params;
  protected String argument;
  private char[] fieldSpecials = paramSpecials;

//---------------------------------------------------------------------------
// statics in use by this class

  protected static int[] paramNVDelim = { Delimiter.WHITESPACE_ZEROORMORE, '=', Delimiter.WHITESPACE_ZEROORMORE };
  protected static byte[] outputParamNVDelim = { '=' };
  /**
   * Parameters may be separated by ';' or by ','.
   */
  protected static int[] paramDelim =
    { Delimiter.WHITESPACE_ZEROORMORE, Delimiter.OR | ';', Delimiter.OR | ',', Delimiter.WHITESPACE_ZEROORMORE };
  /**
   * Parameters are written with "; " between them, for example: form-data; name="a".
   */
  protected static byte[] outputParamDelim = { ';', ' ' };
  // most everything else is a special:
  protected static char[] paramSpecials =
    { '(', ')', '<', '>', '@', ',', ';', ':', '\\', '"',
      '.', '[', ']',  '\t', ' ' }; // extra space char

  protected static char[] paramQuoteChars = { '"' };
  protected static char paramEscape = '\\';

} // class HeaderField
