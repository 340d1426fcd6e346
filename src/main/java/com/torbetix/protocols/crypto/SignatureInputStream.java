package com.torbetix.protocols.crypto;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

/**
 * A SignatureInputStream is used to add a layer of signing or verification onto an
 * existing InputStream . All the data read from this stream is
 * forwarded to the underlying SIgnature. It is intended to allow data to
 * be signed on a block-chaining system where the infornation could also be
 * encrypted. This still leaves the integrity of the data intact.
 */

public class SignatureInputStream extends FilterInputStream  {

	/** Standard RCS ID.
	*/
	public static String RCS_REVISION = "$Revision: 1.4 $";


	/** The Signature controlling this stream.
	 */
	private Signature signature;

	/***************************************************************
	 * Create a {@link SignatureInputStream} which will work on the 
	 * {@link InputStream}.
	 *
	 * @param  in The {@link InputStream} to pass through.
	 * @param  sig The {@link Signature} to use
	 */
	public SignatureInputStream(InputStream in, Signature sig) {
			super(in);		
			signature = sig;
			// Checked after the field is set, but the constructor still throws, so no instance
			// with a null signature can exist.
			if(signature == null)
			throw new NullPointerException("null signature");
	}

	/**************************************************************
	 * Initialises the verification so that signature checking can occur on 
	 * the existing stream.
	 *
	 * @param key The public half of the keypair which does the signing
	 *
	 * @exception InvalidKeyException  Thrown when the
     * key is inappropriate.
	 */ 
	public void initVerify (PublicKey key) throws InvalidKeyException {
			 signature.initVerify(key);
	}
	
	/**************************************************************
	 * Initialises the signature so that signing can take place on 
	 * the existing stream.
	 *
	 * @param key The private half of the keypair which does the signing
	 *
	 * @exception InvalidKeyException  Thrown when the
     * key is inappropriate.
	 */ 
	public void initSign (PrivateKey key) throws InvalidKeyException {
		signature.initSign(key);
	}
	
		
	/**
	 * Read a byte from the stream (and pass it on to the
	 * {@link Signature}).
	 */
	public int read () throws IOException {
		// End of stream, -1, is never passed to the signature.
		int inch = super.read();
		if (inch != -1)
			try {
			    // The cast keeps only the low 8 bits, which is the whole byte since read returns 0
			    // to 255.
			    signature.update((byte)inch);
			} catch (SignatureException e) {
			     // Signature throws SignatureException when it was not initialised with initSign
			     // or initVerify; it is rethrown as an IOException type so read keeps its
			     // signature.
			     throw new CryptoIOException (e, "signature not initialised");
			}
		return inch;

	}


	/**************************************************************
	 * Read some bytes into a buffer and pass them on to the
	 * {@link Signature}.
	 *
	 * @param input used for storage
	 * @param offset the offset in buffer
	 * @param len the len to read 
	 */ 
	public int read (byte[] input, int offset, int len) throws IOException {
		// Only the bytes actually read are signed, which may be fewer than requested.
		len = super.read(input, offset, len);
		if (len != -1) {
			try {
				signature.update(input, offset, len);
			} catch (SignatureException e) {
				throw new CryptoIOException (e, "signature not initialised");
			}
		}
		return len;
	}

	/**
	 * Convenience method to read a whole array
	 */
	public int read (byte[] input) throws IOException {
		// Sends the call through the three-argument read so that the data is always given to the
		// signature.
		return read (input, 0, input.length);
	}



	/***************************************************************
	 * Return the signature in 8-bit bytes.
	 */
	public byte[] sign () throws SignatureException {
		// Covers every byte read so far; Signature resets itself afterwards.
		return signature.sign();
	}

		
	/***************************************************************
	 * Verify the signature. Should call this when all the data has
	 * been read through.
	 *
	 * @param item [IN] The signature bytes to check.
	 * @returns <tt>true</tt> if all passed, false in any other case.
	 */
	public boolean verify (byte[] item) throws SignatureException {
		// Call only after the whole stream has been read, or the unread bytes are left out of the
		// check.
		return signature.verify(item);
	}
}
