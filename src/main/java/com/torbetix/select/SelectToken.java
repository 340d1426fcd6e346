package com.torbetix.select;

import com.torbetix.core.ArgumentException;
import com.torbetix.io.UtilInputStream;
import com.torbetix.protocols.Base64Codec;
import com.torbetix.protocols.CodecOutputStream;
import com.torbetix.protocols.DecodingInputStream;
import com.torbetix.protocols.EncodingOutputStream;
import com.torbetix.protocols.NameFilter;
import com.torbetix.protocols.NameValue;
import com.torbetix.protocols.crypto.KeyStore;
import com.torbetix.protocols.crypto.KeyStoreGenerator;
import com.torbetix.protocols.http.URLParameters;
import com.torbetix.protocols.mime.MIMEException;
import com.torbetix.protocols.mime.MIMEParseException;
import com.torbetix.select.merchant.KeyStoreGeneratorMerchant;
import com.torbetix.select.merchant.WCCKeyStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Token carried in the Select protocol, Base64 encoded on the wire. Callers may only set
 * parameters that pass isNameValid; subclasses use the private setters to place the hidden ones.
 */
public class SelectToken implements SelectDefs, NameFilter
{
  public static String RCS_REVISION = "$Revision: 1.1 $";

  /**
   * Replaced wholesale on every parse, so anything set before a parse is lost.
   */
  private SelectProtocol select;
  /**
   * Shared by parse and produce; each call wraps it in a fresh decoding or encoding stream.
   */
  private Base64Codec     codec = new Base64Codec();

  //---------------------------------------------------------------------------
  // Construction
  //---------------------------------------------------------------------------

  private static final String PARAM_InstID = "IID";

  /**
   * Construct an empty token
   *
   * This has no parameters.
   * After construction the Installation Id is set but nothing else is.
   */
  public SelectToken (long instID) throws ArgumentException, SelectException
  {
    // The current key tag of this store becomes the remote key tag, so a new token is produced for
    // the WCC side's current key.
    KeyStore store = new WCCKeyStore();

    try
    {
      // The merchant generator supplies the local keys for this installation.
      KeyStoreGeneratorMerchant gen = new KeyStoreGeneratorMerchant(instID);
      select = new SelectProtocol(gen);
      select.setRemoteKeyTag(store.getCurrentKeyTag());
    }
    catch(Exception ex)
    {
      // Any failure in key store setup surfaces as one SelectException, with the cause kept.
      throw new SelectException (ex, "Failed to initialise token");
    }

    // Set after the protocol exists; the IID parameter is hidden from callers by isNameValid.
    select.setLongParameterValue(PARAM_InstID, instID);
  }

  /**
   * Construct token from a stream
   */
  public SelectToken (InputStream in) throws TokenParseException, SelectException, IOException, ArgumentException
  {
    // parse may be handed a stream that has already been read from.
    parse(in);
  }

  /**
   * Construct token from information held in a byte array
   */
  public SelectToken (byte[] data) throws TokenParseException, SelectException, ArgumentException
  {
    parse(data);
  }

  /**
   * Construct token from information held in a string
   */
  public SelectToken (String data) throws TokenParseException, SelectException, ArgumentException
  {
    parse(data);
  }

  //---------------------------------------------------------------------------
  // Access
  //---------------------------------------------------------------------------

  /**
   * NameFilter implementation to filter Select internal parameter names.
   *
   * Implements the <code>NameFilter</code> interface to define which parameter
   * names are allowed.
   */
  public boolean isNameValid (String name)
  {
    // Do not allow names starting with underscore
    if (name.charAt(0) == '_')
      return false;

    // Do not allow our installation ID parameter
    if (name.equals(PARAM_InstID))
      return false;

    return true;
  }

  // Helper to check for names
  private void checkParameterName (String name) throws ArgumentException
  {
    // Public setters call this first, so callers can never overwrite underscore or IID parameters.
    if (!isNameValid(name))
      throw new ArgumentException("Invalid parameter name " + name);
  }

  // For use in subclasses (Not parameter checking)
  protected void setPrivateParameter (String name, String value)
  {
    // Passes the name straight through, so subclasses can write hidden or underscore names.
    select.setParameterValue(name, value);
  }

  // For use in subclasses (Not parameter checking)
  protected void addPrivateParameter (String name, String value)
  {
    select.addParameterValue(name, value);
  }

  // For use in subclasses (Not parameter checking)
  protected void removePrivateParameter (String name)
  {
    select.removeParameter(name);
  }

  // For use in subclasses (Not parameter checking)
  protected void setPrivateIntParameter (String name, int value)
  {
    select.setIntParameterValue(name, value);
  }

  // For use in subclasses (Not parameter checking)
  protected void setPrivateLongParameter (String name, long value)
  {
    select.setLongParameterValue(name, value);
  }

  // For use in subclasses (Not parameter checking)
  protected void setPrivateDoubleParameter (String name, double value)
  {
    select.setDoubleParameterValue(name, value);
  }

  /**
   * Sets a parameter that will be encoded in the token.
   */
  public void setParameter (String name, String value) throws ArgumentException
  {
    checkParameterName(name);

    select.setParameterValue(name, value);
  }

  /**
   * Adds a parameter that will be encoded in the token.
   */
  public void addParameter (String name, String value) throws ArgumentException
  {
    checkParameterName(name);

    select.addParameterValue(name, value);
  }

  /**
   * Sets an integer parameter that will be encoded in the token.
   */
  public void setIntParameter (String name, int value) throws ArgumentException
  {
    checkParameterName(name);

    select.setIntParameterValue(name, value);
  }

  /**
   * Sets a long parameter that will be encoded in the token.
   */
  public void setLongParameter (String name, long value) throws ArgumentException
  {
    checkParameterName(name);

    select.setLongParameterValue(name, value);
  }

  /**
   * Sets a double parameter that will be encoded in the token.
   */
  public void setDoubleParameter (String name, double value) throws ArgumentException
  {
    checkParameterName(name);

    select.setDoubleParameterValue(name, value);
  }

  /**
   * Determines if named parameter exists in this token.
   */
  public boolean hasParameter (String name)
  {
    // Reads are not filtered, so hidden parameters such as IID can still be read by name.
    return select.hasParameter(name);
  }

  /**
   * Gets the first value of a named parameter in this token.
   */
  public String getParameter (String name)
  {
    return select.getParameterValue(name);
  }

  /**
   * Get the list of values of a named parameters.
   */
  public NameValue.List getParameterValues (String name)
  {
    return select.getParameterValues(name);
  }

  /**
   * Gets the integer value of a named parameter in this token.
   */
  public int getIntParameter (String name)
  {
    return select.getIntParameterValue(name);
  }

  /**
   * Gets the long value of a named parameter in this token.
   */
  public long getLongParameter (String name)
  {
    return select.getLongParameterValue(name);
  }

  /**
   * Gets the double value of a named parameter in this token.
   */
  public double getDoubleParameter (String name)
  {
    return select.getDoubleParameterValue(name);
  }

  /**
   * Gets the URLParameters object containing the token parameters.
   */
  public URLParameters getAllParameters ()
  {
    return select.getParameters();
  }

  /**
   * Gets the installation ID the token is associated with.
   *
   * @throws TokenParseException if the parsed Installation ID is invalid.
   */
  public long getInstallationID () throws TokenParseException
  {
    try
    {
      // Throws NumberFormatException when the value is not a number; the catch below turns that
      // into a parse error.
      return select.getLongParameterValue(PARAM_InstID);
    }
    catch(NumberFormatException ex)
    {
      throw new TokenParseException(ex, "Invalid Installation ID");
    }
  }

  //---------------------------------------------------------------------------
  // Parsing
  //---------------------------------------------------------------------------

  /**
   * Parse token content from a string.
   *
   * @exception TokenParseException is generally thrown as a wrapper for all
   *                                parsing exceptions.
   */
  public void parse (String tokenString) throws TokenParseException, SelectException, ArgumentException
  {
    try
    {
      // Latin-1 maps each char 0 to 255 to one byte, so the Base64 text converts unchanged.
      parse(tokenString.getBytes("ISO-8859-1"));
    }
    catch (UnsupportedEncodingException ex)
    {
      throw new TokenParseException ("VM doesn't support ISO Latin1 text");
    }
  }

  /**
   * Parse token from information held in a byte array
   *
   * @exception TokenParseException is generally thrown as a wrapper for all
   *                                parsing exceptions.
   */
  public void parse (byte[] data) throws TokenParseException, SelectException, ArgumentException
  {
    try
    {
      // A ByteArrayInputStream does not raise IOException on read, so the empty catch below only
      // hides IOException from other layers.
      parse (new ByteArrayInputStream(data));
    }
    catch (IOException ex)
    {
      // Should never get this
      return;
    }
  }

  /**
   * Parse token from a stream.
   *
   * @exception TokenParseException is generally thrown as a wrapper for all
   *                                parsing exceptions.
   */
  public void parse (InputStream in) throws ArgumentException, SelectException, TokenParseException, IOException
  {
    // Strips the Base64 layer before the protocol parser sees the content.
    UtilInputStream codec_in = new UtilInputStream(new DecodingInputStream(in, codec));

    try
    {
      // The WCC key store generator is created once, on first use
      if (wccKeyStoreGen == null)
      {
        // Created lazily on first use and shared by all tokens through the static field.
        wccKeyStoreGen = createKeyStoreGeneratorWCC();
      }

      // A new protocol object per parse, so no state from a previous parse carries over.
      select = new SelectProtocol(wccKeyStoreGen);
      select.parseContent(codec_in);
    }
    catch(MIMEException ex)
    {
      throw new SelectException(ex, "Failed to parse token");
    }
    catch(MIMEParseException ex)
    {
      // MIMEParseException means the content is malformed; other MIME failures map to
      // SelectException above.
      throw new TokenParseException(ex, "Token not in correct format");
    }
  }

  //---------------------------------------------------------------------------
  // Producing
  //---------------------------------------------------------------------------

  /**
   * Produces a string representation of the token.
   * This contains all visible and hidden parameters.
   */
  public String produce () throws SelectException
  {
    // Uses the platform default charset, unlike parse, which uses Latin-1; Base64 output is ASCII,
    // so both decode it the same way.
    return new String (produceBytes());
  }

  /**
   * Produces the token into a byte array.
   * This contains all visible and hidden parameters.
   */
  public byte[] produceBytes () throws SelectException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    try
    {
      produce (out);
      // IOException and ArgumentException are dropped, so a failed write can give a short or empty
      // array.
      out.close();
    }
    catch (IOException ex) { /* ignore */ }
    catch (ArgumentException ex) { /* ignore */ }

    return out.toByteArray();
  }

  /**
   * Produces a string representation of the token into the given stream.
   * This contains all visible and hidden parameters.
   */
  public void produce (OutputStream out) throws ArgumentException, SelectException, IOException
  {
    CodecOutputStream codec_out = new EncodingOutputStream (out, codec);

    try
    {
      select.produceContent(codec_out);
      // process flushes the encoder's remaining bytes, including Base64 padding; without it the
      // output is cut short.
      codec_out.process();
    }
    catch (MIMEException ex)
    {
      throw new SelectException (ex, "Failed to create token");
    }
  }

  //---------------------------------------------------------------------------
  // WCC key store generator, loaded by class name
  //---------------------------------------------------------------------------

  private static final String wccKeyStoreGenClass = "com.torbetix.select.wcc.KeyStoreGeneratorWCC";
  /**
   * Static and shared by every token, so it is loaded at most once per class loader.
   */
  private static KeyStoreGenerator wccKeyStoreGen = null;

  /**
   * The method is synchronized on the instance, but the field is static, so two tokens can still
   * both build a generator; the last one assigned wins.
   */
  private synchronized KeyStoreGenerator createKeyStoreGeneratorWCC() throws SelectException
  {
    if (wccKeyStoreGen == null)
    {
      try
      {
        // Loaded reflectively by name, so the class need not be present at compile time; without
        // it purchase tokens can't be decrypted.
        wccKeyStoreGen = (KeyStoreGenerator)Class.forName(wccKeyStoreGenClass).newInstance();
      }
      catch(Exception ex)
      {
        throw new SelectException("Failed to construct WCC KeyStore Generator - merchants cannot decrypt purchase tokens");
      }
    }

    return wccKeyStoreGen;
  }
}
