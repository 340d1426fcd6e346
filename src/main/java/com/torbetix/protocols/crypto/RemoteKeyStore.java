package com.torbetix.protocols.crypto;

import java.security.PublicKey;

public abstract class RemoteKeyStore extends KeyStore {

	/** Standard RCS ID.
	*/
	public static String RCS_REVISION = "$Revision: 1.5 $";
	
	public RemoteKeyStore () {
	}
	
	public PublicKey getPublicKey (String tag)    
			throws CryptoException {
		// false is passed to getKey and setKey for public-key entries here.
		return castToPublicKey(getKey(false, tag));	
	}

	/*
	 * Stores the key under its tag and raises the store revision
	 * if the tag carries a newer one.
	 */
	public void addPublicKey (PublicKey key, String tag) throws CryptoException {
		// A tag without a positive revision is refused before anything is stored.
		int revision = KeyStore.getKeyTagRevision(tag);
		if(revision > 0) {
			setKey(false, tag, key);
			// The store revision never decreases, so adding an older key leaves it unchanged.
			if (revision > getRevision())
				setRevision(revision);
		} else
			throw new CryptoException ("Key revision invalid");
	}
}
