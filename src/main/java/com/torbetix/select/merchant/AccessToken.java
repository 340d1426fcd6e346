package com.torbetix.select.merchant;

import com.torbetix.core.ArgumentException;
import com.torbetix.io.UtilInputStream;
import com.torbetix.protocols.Base64Codec;
import com.torbetix.protocols.CodecOutputStream;
import com.torbetix.protocols.DecodingInputStream;
import com.torbetix.protocols.EncodingOutputStream;
import com.torbetix.protocols.ProtocolCodecException;
import com.torbetix.protocols.ProtocolParseException;
import com.torbetix.protocols.crypto.CryptoException;
import com.torbetix.protocols.crypto.SignatureInputStream;
import com.torbetix.protocols.crypto.SignatureOutputStream;
import com.torbetix.protocols.http.URLParameters;
import com.torbetix.select.Select;
import com.torbetix.select.SelectException;
import com.torbetix.select.TokenParseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import java.security.KeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Date;

/**
 * An access token that can be en/decoded with Select.
 *
 * The SDK requires secure tokens, access tokens and timestamp tokens. These
 * classes all encapsulate the en/decoding requirements when using Select as
 * their protocol.
 */
public class AccessToken
{
  public static String RCS_REVISION = "$Revision: 1.9 $";

  /**
   * A time that is always valid for timed tokens.
   */
  public static int ALWAYS_VALID = -1;

  private URLParameters     params = new URLParameters();
  private MerchantKeyStore  keyStore;
  /**
   * -1 until init checks a positive ID.
   */
  private long              installationId = -1;

  private Base64Codec       codec = new Base64Codec();

  //---------------------------------------------------------------------------
  // Construction
  //---------------------------------------------------------------------------

  private static final String PARAM_MercID = "MID";
  private static final String PARAM_CartID = "CID";
  private static final String PARAM_Valid  = "VALD";

  /**
   * setParameter refuses these names so the merchant ID, cart ID and expiry can't be changed
   * through it.
   */
  private static final String[] INTERNAL_Params = { PARAM_MercID, PARAM_CartID, PARAM_Valid };

  /**
   * Create an access token.
   *
   * @param instId is the installation ID used as the merchant ID.
   * @param cartId is the cart id for the session during which the token is used.
   * @param expires is the token expiry timestamp.
   */
  public AccessToken (long instId, String cartId, Date expires) throws ArgumentException
  {
    // Set before init, so an invalid ID still throws from init after the parameters were written.
    params.setLongValue(PARAM_MercID, instId);
    setCartID(cartId);
    setExpiresDate(expires);
    init(instId);
  }

  /**
   * Create an access token.
   *
   * @param instId is the installation ID used as the merchant ID.
   * @param cartId is the cart id for the session during which the token is used.
   * @param validTimeMinutes is maximum lifetime of the token in minutes.
   */
  public AccessToken (long instId, String cartId, int validTimeMinutes) throws ArgumentException
  {
    params.setLongValue(PARAM_MercID, instId);
    setCartID(cartId);
    setValidTime(validTimeMinutes);
    init(instId);
  }

  /**
   * Create an access token by parsing string data.
   *
   * @param instId is the installation ID used as the merchant ID.
   * @param tokenString is the string encoded content to parse.
   */
  public AccessToken (long instId, String tokenString) throws ArgumentException, TokenParseException
  {
    // The key store must exist before parse, because decryption looks its keys up.
    init(instId);
    parse(tokenString);
  }

  /**
   * Create an access token by parsing raw binary data.
   *
   * @param instId is the installation ID used as the merchant ID.
   * @param tokenBytes is the Latin-1 bytes to parse.
   */
  public AccessToken (long instId, byte[] tokenBytes) throws ArgumentException, TokenParseException
  {
    init(instId);
    parseBytes(tokenBytes);
  }

  /**
   * Create an access token by parsing a stream.
   *
   * @param instId is the installation ID used as the merchant ID.
   * @param in is the in stream to parse.
   */
  public AccessToken (long instId, InputStream in) throws ArgumentException, TokenParseException
  {
    init(instId);
    parse(in);
  }

  // initialise state
  private void init(long instId) throws ArgumentException
  {
    // Zero and negative IDs are rejected before any key store is loaded.
    if (instId <= 0)
      throw new ArgumentException("Illegal merchant ID");

    this.installationId = instId;

    try
    {
      keyStore = new MerchantKeyStore(instId);
    }
    catch (SelectException ex)
    {
      // A missing or bad key store is reported as an argument error.
      throw new ArgumentException (ex, "Key store for merchant is not valid");
    }
  }

  //---------------------------------------------------------------------------
  // Access
  //---------------------------------------------------------------------------

  /**
   * Set a new parameter in the token.
   */
  public void setParameter (String name, String value) throws ArgumentException
  {
    for (int i = 0; i < INTERNAL_Params.length; i++)
    {
      // name.equals runs before the null check below, so a null name throws NullPointerException,
      // not ArgumentException.
      if (name.equals(INTERNAL_Params[i]))
        throw new ArgumentException("Attempt to set internal parameter value");
    }

    if (name == null || name.length() == 0)
      throw new ArgumentException("Invalid parameter name");

    params.setValue(name, value);
  }

  /**
   * Set the cart ID.
   * Note that the cart ID is always a parameter with the name <EM>CID</EM>
   */
  public void setCartID (String cartId) throws ArgumentException
  {
    if (cartId == null || cartId.length() == 0)
      throw new ArgumentException("Illegal cartId");

    params.setValue(PARAM_CartID, cartId);
  }

  /**
   * Get the cart ID.
   * Note that the cart ID is always a parameter with the name <EM>CID</EM>
   */
  public String getCartID ()
  {
    return params.getValue(PARAM_CartID);
  }

  /**
   * Set the valid time in minutes.
   * Note that the valid time time is encoded as an internal parameter with the
   * name <EM>VALD</EM> containing the GMT encoded expiry time (milliseconds
   * since standard epoch).
   */
  public void setValidTime (int minutes)
  {
    // Zero or negative minutes gives a token that never expires.
    long expires = ALWAYS_VALID; // Indefinite valid time

    if (minutes > 0)
      expires = System.currentTimeMillis() + (minutes * 60L * 1000);

    params.setLongValue(PARAM_Valid, expires);
  }

  /**
   * Sets the expiry time of the token.
   * @param expires is either a date, or null for a token that never expires.
   */
  public void setExpiresDate (Date expires)
  {
    if (expires == null)
      setValidTime(0);
    else
      params.setLongValue(PARAM_Valid, expires.getTime());
  }

  /**
   * Determine if the token is valid based on valid time set in token parse.
   */
  public boolean isValid ()
  {
    int remaining = getRemainingTime();

    // An expired or unreadable expiry gives 0, so the token is invalid.
    return remaining > 0 || remaining == ALWAYS_VALID;
  }

  /**
   * Get the remaining lifetime in minutes of the token.
   * @return ALWAYS_VALID (-1) for indefinitely valid token.
   */
  public int getRemainingTime ()
  {
    int remaining = 0;

    try
    {
      long valid = params.getLongValue(PARAM_Valid);
  
      if (valid != ALWAYS_VALID)
      {
        long inMillis = valid - System.currentTimeMillis();
  
        if (inMillis > 0)
        {
          // Partial minutes round up: 61 s gives (61+59)/60 = 2 minutes and 1 s gives 1 minute. A
          // very large remaining time can overflow the int cast.
          remaining = (int)((inMillis / 1000) + 59); // Round up to whole minute
          remaining /= 60;
        }
      }
      else 
      {
        remaining = ALWAYS_VALID;
      }
    }
    catch(NumberFormatException ex)
    {
      // ignored: an unreadable valid time counts as expired
    }

    return remaining;
  }

  /**
   * Gets the parsed value of a visible parameter.
   */
  public String getParameter (String name)
  {
    return params.getValue(name);
  }

  //---------------------------------------------------------------------------
  // Producing
  //---------------------------------------------------------------------------
  
  /**
   * Produces a string representation of the token.
   * This contains all parameters.
   */
  public String produce () throws SelectException
  {
    // Base64 output is ASCII, so the default charset decodes it unchanged.
    return new String (produceBytes());
  }

  /**
   * Produces the token into a byte array.
   * This contains all parameters.
   */
  public byte[] produceBytes () throws SelectException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    try
    {
      produce (out);
      // Write errors are swallowed, so the result may be incomplete.
      out.close();
    }
    catch (IOException ex) { /* ignore */ }
    catch (ArgumentException ex) { /* ignore */ }

    return out.toByteArray();
  }

  /**
   * Produces a string representation of the token into the given stream.
   */
  public void produce (OutputStream out) throws ArgumentException, SelectException
  {
    if (out == null)
      throw new ArgumentException("null stream");

    try
    {
      // Create the structure of the token
      URLParameters       token       = new URLParameters();
      Cipher              cipher      = Select.getCipher();
      // Encryption and signing use the keys under the current tag; that tag is sent as "enc" so
      // the parser can select the same key pair.
      String              keyAlias    = keyStore.getCurrentKeyTag();
      Signature           signature   = Select.getSignature();
      PublicKey           pkiKey      = keyStore.getPublicKey(keyAlias);
      PrivateKey          rsaSigKey   = keyStore.getPrivateKey(keyAlias);

      // Set up for receiving data
      cipher.init (Cipher.ENCRYPT_MODE, pkiKey);
      signature.initSign (rsaSigKey);
      // Signature over the plaintext, then encryption, then Base64, all into the "data" value.
      SignatureOutputStream   signOut     = new SignatureOutputStream (
                                              new CipherOutputStream (
                                                new EncodingOutputStream (
                                                  token.add("data").getValueOutputStream(), codec), cipher), signature);

      // Write the parameters, encrypted and signed
      params.output (signOut);
      // Closing flushes the final cipher block before sign() reads the finished digest.
      signOut.close();

      // Package the signature value
      CodecOutputStream coder = new EncodingOutputStream (token.add("sig").getValueOutputStream(), codec);
      coder.write (signOut.sign());
      coder.close();

      // Add the PKI key identifier
      token.addValue ("enc",keyAlias);

      // Output token
      CodecOutputStream _out = new EncodingOutputStream (out, codec);

      token.output(_out);
      _out.flush();
      // Finishes the outer Base64 encoding, including padding.
      _out.process();
    }
    catch (KeyException ex)
    {
      throw new SelectException (ex, "Key error producing token");
    }
    catch (CryptoException ex)
    {
      throw new SelectException (ex, "Crypto failed producing token");
    }
    catch (IOException ex)
    {
      throw new SelectException (ex, "Error writing output");
    }
    catch (SignatureException ex)
    {
      throw new SelectException (ex, "Failed to sign token");
    }
  }

  //---------------------------------------------------------------------------
  // Parsing
  //---------------------------------------------------------------------------

  /**
   * Parse token content from a string.
   */
  private void parse (String tokenString) throws ArgumentException, TokenParseException
  {
    if (tokenString == null)
      throw new ArgumentException("Null token");

    try
    {
      // Latin-1 keeps a one-to-one char-to-byte mapping, matching how the token was encoded.
      parseBytes (tokenString.getBytes("ISO-8859-1"));
    }
    catch (UnsupportedEncodingException ex)
    {
      throw new ArgumentException (ex, "VM doesn't support ISOLatin1");
    }
  }

  /**
   * Parse token from information held in a byte array
   */
  private void parseBytes (byte[] data) throws ArgumentException, TokenParseException
  {
    if (data == null)
      throw new ArgumentException("Null token");

    parse (new ByteArrayInputStream(data));
  }

  /**
   * Parse token from a stream.
   *
   * @exception TokenParseException is generally thrown as a wrapper for all
   *                                parsing exceptions.
   */
  private void parse (InputStream in) throws ArgumentException, TokenParseException
  {
    if (in == null)
      throw new ArgumentException("Null stream");

    try
    {
      URLParameters       token       = new URLParameters();
      Cipher              cipher      = Select.getCipher();
      Signature           signature   = Select.getSignature();
      PrivateKey          rsaKey      = null;
      String              keyAlias    = null;
      PublicKey           pkiKey      = null;

      // Parse the token and initialise for receiving data
      token.parse(new UtilInputStream(new DecodingInputStream(in, codec)));

      // Get the keys - these are determined by the alias in the token
      keyAlias  = token.getValue("enc");
      // The alias comes from the token, so a token made with an older key still parses if that key
      // is in the store.
      rsaKey    = keyStore.getPrivateKey(keyAlias);
      pkiKey    = keyStore.getPublicKey(keyAlias);

      // Set up for receiving data
      cipher.init (Cipher.DECRYPT_MODE, rsaKey);
      signature.initVerify (pkiKey);
      SignatureInputStream signIn = new SignatureInputStream (
                                      new CipherInputStream (
                                        new DecodingInputStream (token.getFirst("data").getValueInputStream(), codec), cipher), signature);

      // Read the decrypted parameters
      params.parse(new UtilInputStream(signIn));
      // Closing drains the remaining cipher output into the signature before verification.
      signIn.close();

      // Check the signature
      if (!signature.verify(codec.decode(token.getFirst("sig").getValueBytes())))
        throw new TokenParseException("Failed to check token signature");
    }
    catch (KeyException ex)
    {
      throw new TokenParseException (ex, "Failed to parse token");
    }
    catch (SelectException ex)
    {
      throw new TokenParseException (ex, "Failed to parse token");
    }
    catch (CryptoException ex)
    {
      throw new TokenParseException (ex, "Failed to parse token");
    }
    catch (IOException ex)
    {
      throw new TokenParseException (ex, "Error reading input");
    }
    catch (ProtocolParseException ex)
    {
      throw new TokenParseException (ex, "Failed to parse token");
    }
    catch (ProtocolCodecException ex)
    {
      throw new TokenParseException (ex, "Failed to parse token");
    }
    catch (SignatureException ex)
    {
      throw new TokenParseException (ex, "Failed to check token");
    }
  }
}
