package com.torbetix.protocols.crypto;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;

/** Local key storage class.
@version $Revision: 1.5 $ **/
public abstract class LocalKeyStore extends KeyStore {

	public static String RCS_REVISION = "$Revision: 1.5 $";

	/**
	 * Supplied by the subclass, which fixes the algorithm and size of new pairs.
	 */
	protected abstract KeyPairGenerator getKeyPairGenerator() throws CryptoException;

	/** get the private key from the store. **/
	public PrivateKey getPrivateKey(String tag) throws CryptoException {
		 return castToPrivateKey(getKey(true,tag));
	}

	/** get the public key from the store.
	@param tag java.lang.String tag to identify KeyStore instance
	@return PublicKey
	@throws CryptoException **/
	public PublicKey getPublicKey(String tag) throws CryptoException {
		return castToPublicKey(getKey(false,tag));
	}

	/** create a new KeyPair.
	@return java.lang.String - KeyStore tag **/
	public String createNewPair() throws CryptoException {
		KeyPairGenerator keyGen = null;
		KeyPair keyPair = null;
		// The revision is bumped before generation, so if generation or a key write fails, the
		// revision points at a pair that is missing or incomplete.
		int revision = incRevision();
		// set new revision might be better after key pair created?
		// try to get generator
		keyGen = getKeyPairGenerator();
		// Generate the pair of keys
		keyPair = keyGen.generateKeyPair();
		// The private key is written first. Both keys share the revision, so one tag finds either
		// key.
		setKey(true,revision,keyPair.getPrivate());
		setKey(false,revision,keyPair.getPublic());
		return getKeyTag(revision);
	}
} // LocalKeyStore class
