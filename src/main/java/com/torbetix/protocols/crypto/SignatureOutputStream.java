package com.torbetix.protocols.crypto;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

/**
 * A SignatureOutputStream is used to add a layer of signing or verification onto an
 * existing outputStream. All the data written out this stream is
 * forwarded to the underlying Signature. It is intended to allow data to
 * be signed on a block-chaining system where the infornation could also be
 * encrypted. This still leaves the integrity of the data intact.
 */

public class SignatureOutputStream extends FilterOutputStream  {

	/** Standard RCS ID.
	*/
	public static String RCS_REVISION = "$Revision: 1.6 $";


	/** The Signature controlling this stream.
	 */
	private Signature signature;

	/***************************************************************
	 * Create a {@link SignatureOutputStream} which will work on the 
	 * {@link OutputStream}.
	 *
	 * @param  os The {@link OutputStream} to pass through.
	 * @param  sig The {@link Signature} to use
	 */
	public SignatureOutputStream(OutputStream os, Signature sig) {
			super(os);		
			signature = sig;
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
	 * Write a byte to the stream (and pass it on to the
	 * {@link Signature}).
	 */
	public void write (int outch) throws IOException {
		// The byte is written before it is signed; if the write fails, the signature never sees
		// it.
		out.write(outch);
		try {
			// Only the low 8 bits are signed, matching what the underlying stream writes.
			signature.update((byte)outch);
		} catch (SignatureException e) {
			throw new CryptoIOException (e, "signature not initialised");
		}
	}


	/**************************************************************
	 * The array version of write. All data passed down the stream
	 * is also passed to the {@link Signature}.
	 *
	 * @param buf the data to write
	 * @param offset the offset in buffer
	 * @param len the len to write
	 */ 
	public void write (byte[] buf, int offset, int len) throws IOException {
		// Writes the whole range at once, not byte by byte as FilterOutputStream would.
		out.write (buf, offset, len);
		try {
			signature.update(buf, offset, len);
		} catch (SignatureException e) {
			throw new CryptoIOException (e, "signature not initialised");
		}
	}

	/**
	 * Convenience method to write a whole array
	 */
	public void write (byte[] buf) throws IOException {
		// Goes through the ranged write so that the signature also gets the data.
		write (buf, 0, buf.length);
	}


	/***************************************************************
	 * Return the signature in 8-bit bytes.
	 */
	public byte[] sign () throws SignatureException {
		// Covers every byte written so far; Signature resets itself afterwards.
		return signature.sign();
	}

		
	/***************************************************************
	 * Verify the signature. Should call this when all the data has
	 * been written through.
	 *
	 * @param item [IN] The signature bytes to check.
	 * @returns <tt>true</tt> if all passed, false in any other case.
	 */
	public boolean verify (byte[] item) throws SignatureException{
		// Checks only the bytes written up to this point.
		return signature.verify(item);
	}
}
