/*
 * Carries a set of URL-style name/value parameters as a MIME text part that is signed and then
 * encrypted. produceInternal writes the parameters through a signature stream into a Base64 inner
 * data value and adds the Base64 signature as sig. It then encrypts that inner pair set with the
 * peer's public key into an outer Base64 data value, emitted alongside sign and enc key tags in
 * clear. parseInternal reverses these steps: it reads the tags, decrypts with the local private
 * key, refills the parameters and verifies the signature with the peer's public key. A
 * KeyStoreGenerator must be set before either runs, and the accessors forward to the held
 * URLParameters.
 */
package com.torbetix.select;

import com.torbetix.core.ArgumentException;
import com.torbetix.io.UtilInputStream;
import com.torbetix.protocols.Base64Codec;
import com.torbetix.protocols.Codec;
import com.torbetix.protocols.DecodingInputStream;
import com.torbetix.protocols.EncodingOutputStream;
import com.torbetix.protocols.NVPairs;
import com.torbetix.protocols.NameValue;
import com.torbetix.protocols.ProtocolCodecException;
import com.torbetix.protocols.ProtocolIOException;
import com.torbetix.protocols.ProtocolParseException;
import com.torbetix.protocols.crypto.CryptoException;
import com.torbetix.protocols.crypto.KeyStoreGenerator;
import com.torbetix.protocols.crypto.SignatureInputStream;
import com.torbetix.protocols.crypto.SignatureOutputStream;
import com.torbetix.protocols.http.URLParameters;
import com.torbetix.protocols.mime.MIMEException;
import com.torbetix.protocols.mime.MIMEParseException;
import com.torbetix.protocols.mime.TextPart;
import com.torbetix.util.StringList;

import java.io.IOException;
import java.io.OutputStream;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import java.security.KeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

public
class SelectProtocol extends TextPart {
    /**
     * Plaintext parameters. Never null after construction, and cleared and refilled by each parse.
     */
    private URLParameters parameters;
    /**
     * Source of the local and remote key stores; checkState requires it before parsing or
     * producing.
     */
    private KeyStoreGenerator keyStoreGen;

    // Set for production; read from protocol for parsing
    private String remoteKeyTag;
    /**
     * The two tags swap roles between the sides. The sender writes its localKeyTag as sign and its
     * remoteKeyTag as enc. The receiver reads sign into remoteKeyTag to find the verifying public
     * key, and enc into localKeyTag to find its decrypting private key.
     */
    private String localKeyTag;

    /**
     * The single content type this part sets on itself and reports as handled.
     */
    private static String CONTENTTYPE_SelectData =
        "application/x-torbetix-select-data";

    public static String RCS_REVISION = "$Revision: 1.18 $";

    //------------------------------
    public SelectProtocol()
    {
        // With no parameters given, an empty URLParameters is created. A key store generator must
        // still be set before parse or produce.
        this((URLParameters) null);
    }

    //------------------------------
    /**
    * this(null.setKeyStoreGenerator(key));
    */
    public SelectProtocol(KeyStoreGenerator keyGen)
        throws ArgumentException
    {
        this((URLParameters) null);
        this.setKeyStoreGenerator(keyGen);
    }

    //------------------------------
    public SelectProtocol(URLParameters parms)
    {
        super(true);
        parameters = parms;
        if (parameters == null)
            parameters = new URLParameters();

        try {
            // Any parse exception from setting this fixed content type is ignored, so construction
            // never throws.
            contentType.setValue(CONTENTTYPE_SelectData);
        }
        catch (MIMEParseException ig) {}
        catch (ProtocolParseException ig) {}
    } // SelectProtocol

    //------------------------------
    /**
    * this(parms.setKeyStoreGenerator(key));
    */
    public SelectProtocol(URLParameters parms, KeyStoreGenerator keyGen)
        throws ArgumentException
    {
        this(parms);
        this.setKeyStoreGenerator(keyGen);
    }

    //------------------------------
    public void setKeyStoreGenerator(KeyStoreGenerator keyGen)
        throws ArgumentException
    {
        // Rejecting null here means checkState only fails when no generator was ever set.
        if (keyGen == null)
            throw new ArgumentException("null key store generator");
        keyStoreGen = keyGen;
    } // setKeyStoreGenerator

    //------------------------------
    public KeyStoreGenerator getKeyStoreGenerator()
    {
        return keyStoreGen;
    } // getKeyStoreGenerator

    //------------------------------
    public static StringList getHandledContentTypes()
    {
        // A fresh list on each call, holding just the Select data type.
        StringList list = new StringList();
        list.append(SelectProtocol.CONTENTTYPE_SelectData);

        return list;
    } // getHandledContentTypes

    //------------------------------
    public void setRemoteKeyTag(String tag)
    {
        remoteKeyTag = tag;
    } // setRemoteKeyTag

    //------------------------------
    public String getRemoteKeyTag()
    {
        return remoteKeyTag;
    } // getRemoteKeyTag

    //------------------------------
    public void setLocalKeyTag(String tag)
    {
        localKeyTag = tag;
    } // setLocalKeyTag

    //------------------------------
    public String getLocalKeyTag()
    {
        return localKeyTag;
    } // getLocalKeyTag

    //------------------------------
    /**
    * @see URLParameters#add
    */
    public NameValue addParameter(String name)
    {
        return parameters.add(name);
    }

    //------------------------------
    /**
    * @see URLParameters#hasValue
    */
    public boolean hasParameter(String name)
    {
        return parameters.hasValue(name);
    }

    //------------------------------
    /**
    * @see URLParameters#addValue
    */
    public void addParameterValue(String name, String value)
    {
        parameters.addValue(name, value);
    }

    //------------------------------
    /**
    * @see URLParameters#addLongValue
    */
    public void addLongParameterValue(String name, long value)
    {
        parameters.addLongValue(name, value);
    }

    //------------------------------
    /**
    * @see URLParameters#addIntValue
    */
    public void addIntParameterValue(String name, int value)
    {
        parameters.addIntValue(name, value);
    }

    //------------------------------
    public void addDoubleParameterValue(String name, double value)
    {
        // Stored in its Java string form, so 0.1 becomes 0.1 and 1e10 becomes 1.0E10;
        // getDoubleParameterValue parses either back.
        parameters.addValue(name, String.valueOf(value));
    }

    //------------------------------
    /**
    * @see URLParameters#add
    * @see NameValue#setValueBytes
    */
    public void addParameterValuesBytes(String name, byte[] v)
    {
        // Uses add, where setParameterValueBytes uses set. The ProtocolParseException from
        // setValueBytes is ignored.
        NameValue nv = parameters.add(name);
        try {
            nv.setValueBytes(v);
        }
        catch (ProtocolParseException pe) {
            // This exception should never be thrown
        }
    }

    //------------------------------
    /**
    * @see URLParameters#set
    */
    public NameValue setParameter(String name)
    {
        return parameters.set(name);
    }

    //------------------------------
    /**
    * @see URLParameters#setValue
    */
    public void setParameterValue(String name, String v)
    {
        parameters.setValue(name, v);
    }

    //------------------------------
    /**
    * @see URLParameters#setIntValue
    */
    public void setIntParameterValue(String name, int v)
    {
        parameters.setIntValue(name, v);
    }

    //------------------------------
    /**
    * @see URLParameters#setLongValue
    */
    public void setLongParameterValue(String name, long v)
    {
        parameters.setLongValue(name, v);
    }

    //------------------------------
    public void setDoubleParameterValue(String name, double value)
    {
        parameters.setValue(name, String.valueOf(value));
    }

    //------------------------------
    /**
    * @see URLParameters#set
    * @see NameValue#setValueBytes
    */
    public void setParameterValueBytes(String name, byte[] v)
    {
        NameValue nv = parameters.set(name);
        try {
            nv.setValueBytes(v);
        }
        catch (ProtocolParseException pe) {
            // This exception should never be thrown
        }
    }

    //------------------------------
    /**
    * @see URLParameters#get
    */
    public NameValue.List getParameterValues(String name)
    {
        return parameters.get(name);
    }

    //------------------------------
    /**
    * @see URLParameters#getValue
    */
    public String getParameterValue(String name)
    {
        return parameters.getValue(name);
    }

    //------------------------------
    /**
    * @see URLParameters#getIntValue
    */
    public int getIntParameterValue(String name)
        throws NumberFormatException
    {
        return parameters.getIntValue(name);
    }

    //------------------------------
    /**
    * @see URLParameters#getLongValue
    */
    public long getLongParameterValue(String name)
        throws NumberFormatException
    {
        return parameters.getLongValue(name);
    }

    //------------------------------
    /**
    * @exception NumberFormatException Thrown if no value, or value cannot be
    * parsed into a double
    */
    public double getDoubleParameterValue(String name)
        throws NumberFormatException
    {
        // Null means no value. A present but malformed value such as abc also throws
        // NumberFormatException from Double.valueOf, while 2.5 returns 2.5.
        String s = parameters.getValue(name);
        if (s == null)
            throw new NumberFormatException("Value not set");
        else
            return Double.valueOf(s).doubleValue();
    }

    //------------------------------
    /**
    * @see URLParameters#getFirst
    * @see NameValue#getValueBytes
    */
    public byte[] getParameterValueBytes(String name)
    {
        byte[] ret = null;
        // Only the first value for the name is read; returns null when getFirst finds none.
        NameValue nv = parameters.getFirst(name);

        if (nv != null) {
            ret = nv.getValueBytes();
        }

        return ret;
    }

    //------------------------------
    /**
    * @see URLParameters#getNames
    */
    public StringList getParameterNames()
    {
        return parameters.getNames();
    }

    //------------------------------
    /**
    * @see URLParameters#remove
    */
    public boolean removeParameter(String name)
    {
        // True only when remove returns non-null.
        if (parameters.remove(name) == null) {
            return false;
        }

        return true;
    }

    //------------------------------
    /**
    * @see URLParameters#clear
    */
    public void clearParameters()
    {
        parameters.clear();
    }

    //------------------------------
    /**
    * Returns actual URLParameters object
    *
    * Useful although potential side effects e.g. parameter clear on parse
    */
    public URLParameters getParameters()
    {
        return parameters;
    }

    //------------------------------
    protected void parseInternal(UtilInputStream stream)
        throws MIMEException, MIMEParseException, java.io.IOException
    {
        // Fails with MIMEException before touching the parameters if no generator is set. The
        // clear then discards values from any earlier parse or set by the caller.
        checkState();
        parameters.clear();

        try {
            URLParameters topParms = new URLParameters();
            NVPairs pairs = new URLParameters();
            Codec codec = new Base64Codec();

            Cipher cipher = Select.getCipher();
            Signature sig = Select.getSignature();
            DecodingInputStream decodedStream;
            CipherInputStream cipherStream;
            NameValue nv;

            // Parse top level parameters in clear
            topParms.parse(stream);
            // The peer's signing tag and this side's decryption tag both come from the clear outer
            // layer. If either is missing, the data is rejected.
            remoteKeyTag = topParms.getValue("sign");
            localKeyTag = topParms.getValue("enc");
            if (remoteKeyTag == null || localKeyTag == null)
                throw new MIMEParseException("incorrect parameters at top level");

            com.torbetix.protocols.crypto.LocalKeyStore localStore =
                keyStoreGen.getLocalStore();
            com.torbetix.protocols.crypto.RemoteKeyStore remoteStore =
                keyStoreGen.getRemoteStore(remoteKeyTag);

            // The catch clauses below map CryptoException to a parse error about key identifiers,
            // and KeyException to a key failure.
            PrivateKey priv = localStore.getPrivateKey(localKeyTag);
            PublicKey pub = remoteStore.getPublicKey(remoteKeyTag);

            // Decode encoded parameter blob; then decrypt
            cipher.init(Cipher.DECRYPT_MODE, priv);
            // Only the first outer data value is used. It is read as a stream, Base64-decoded,
            // then deciphered with the private key, and the result is parsed as the inner pairs
            // holding data and sig.
            nv = topParms.get("data").first();
            cipherStream = new CipherInputStream(
                new DecodingInputStream(
                    nv.getValueInputStream(), codec),
                cipher);

            UtilInputStream uis = new UtilInputStream(cipherStream);

            pairs.parse(uis);

            parameters.clear();

            // Get underlying stream, decode data parameter for
            // signature verification
            sig.initVerify(pub);
            // The inner data value is Base64-decoded and read through the signature stream. The
            // bytes parameters.parse consumes are therefore the same unencoded bytes fed to the
            // verifier, so verify can only run after that parse has read the whole stream.
            nv = pairs.get("data").first();
            decodedStream = new DecodingInputStream(
                nv.getValueInputStream(), codec);
            SignatureInputStream sigStream = new SignatureInputStream(
                decodedStream, sig);

            uis = new UtilInputStream(sigStream);
            parameters.parse(uis);

            // The sig value is Base64 text; decoding gives the raw signature bytes. A false verify
            // result becomes a MIMEParseException.
            byte[] sigBytes = codec.decode(
                pairs.get("sig").first().getValueBytes());
            if (!sig.verify(sigBytes)) {
                throw new MIMEParseException(
                    "Select signature not verified");
            }
        }
        catch (CryptoException ce) {
            throw new MIMEParseException(ce, "Invalid key identifiers " +
                                               "in protocol");
        }
        catch (KeyException ke) {
            throw new MIMEException(ke, "Select Key failure");
        }
        catch (ProtocolIOException pioe) {
            throw new MIMEParseException(pioe, "Decrypting Select data " +
                                               "failed");
        }
        catch (ProtocolCodecException pce) {
            throw new MIMEException(pce, "Invalid decoding codec");
        }
        catch (ProtocolParseException ppe) {
            throw new MIMEParseException(ppe, "failed to parse Select " +
                    "protocol");
        }
        catch (NullPointerException npe) {
            // Any NullPointerException in the steps above is reported as data not in Select
            // format.
            throw new MIMEParseException(npe, "Not Select format data");
        }
        catch (SelectException se) {
            throw new MIMEException(se, "failed to parse Select protocol");
        }
        catch (SignatureException ve) {
            throw new MIMEParseException(ve, "Select signature " +
                                              "verification failure");
        }
    }

    //------------------------------
    protected void produceInternal(OutputStream stream)
        throws MIMEException, java.io.IOException
    {
        // checkState runs first, then a missing remote tag fails before any key store is fetched.
        checkState();

        try {
            Cipher cipher = Select.getCipher();
            Signature sig = Select.getSignature();

            NVPairs pairs = new URLParameters();
            URLParameters topParms = new URLParameters();

            Base64Codec codec = new Base64Codec();

            if (remoteKeyTag == null)
                throw new MIMEException("Remote KeyTag not set");

            com.torbetix.protocols.crypto.RemoteKeyStore remoteStore =
                keyStoreGen.getRemoteStore(remoteKeyTag);
            com.torbetix.protocols.crypto.LocalKeyStore localStore =
                keyStoreGen.getLocalStore();

            // An unset local tag is filled from the local store's current tag and kept in the
            // field, so later produce calls reuse it and getLocalKeyTag reports it.
            if (localKeyTag == null) {
                localKeyTag = localStore.getCurrentKeyTag();
            }

            PublicKey pub = remoteStore.getPublicKey(remoteKeyTag);
            PrivateKey priv = localStore.getPrivateKey(localKeyTag);

            // Sign, then encrypt. The signature stream sits on the unencoded side of the Base64
            // encoder for the inner data value, matching the parse side, which places it after the
            // decoder.
            SignatureOutputStream signOut
                = new SignatureOutputStream(new EncodingOutputStream(
                        pairs.add("data").getValueOutputStream(), codec), sig);

            // initSign must come before the parameters are written so the signature sees every
            // byte.
            signOut.initSign(priv);

            parameters.output(signOut);

            // Closing before sign() flushes the encoder, so the inner data value is complete.
            signOut.close();

            OutputStream sigStream = new EncodingOutputStream(
                pairs.add("sig").getValueOutputStream(), codec);
            // The signature goes Base64-encoded into sig; closing the encoder completes that
            // value.
            sigStream.write(signOut.sign());
            sigStream.close();

            // The peer's public key encrypts, so the receiver decrypts with the private key its
            // own store holds under the enc tag.
            cipher.init(Cipher.ENCRYPT_MODE, pub);

            CipherOutputStream cipherOut = new CipherOutputStream(
                new EncodingOutputStream(topParms.add("data")
                    .getValueOutputStream(), codec), cipher);

            pairs.output(cipherOut);

            // Closing the cipher stream writes the cipher's final output into the outer data value
            // before anything is sent.
            cipherOut.close();

            // The outer set is written only after every inner value is complete and both tags are
            // added.
            topParms.addValue("sign", localKeyTag);
            topParms.addValue("enc", remoteKeyTag);
            // Send top level parameters
            topParms.output(stream);

        }
        catch(SignatureException ve) {
            // Each checked crypto or key-store failure during production is rewrapped as a
            // MIMEException with the same message, keeping the original as its cause.
            throw new MIMEException(ve, "Select encoding failure");
        }
        catch(KeyException ke) {
            throw new MIMEException(ke, "Select encoding failure");
        }
        catch(SelectException se) {
            throw new MIMEException(se, "Select encoding failure");
        }
        catch(CryptoException ce) {
            throw new MIMEException(ce, "Select encoding failure");
        }
    }

    //------------------------------
    private void checkState()
        throws MIMEException
    {
        // Guards both parse and produce, since each fetches key stores from the generator.
        if (keyStoreGen == null)
            throw new MIMEException("No KeyStoreGenerator set");
    } // checkState
}
