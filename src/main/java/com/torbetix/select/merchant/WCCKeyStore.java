/*
 * Remote key store named by Select's WCC store name; the keyTag constructor also passes the tag's
 * source part to Select.checkWCCKeyStoreName, which can throw SelectException.
 */
package com.torbetix.select.merchant;

import com.torbetix.protocols.crypto.CryptoException;
import com.torbetix.protocols.crypto.KeyStore;
import com.torbetix.select.RemoteKeyStore;
import com.torbetix.select.Select;
import com.torbetix.select.SelectException;

public class WCCKeyStore extends RemoteKeyStore {
	public static String RCS_REVISION = "$Revision: 1.6 $";
	public WCCKeyStore()
	{
		storeTag=Select.getWCCKeyStoreName();
	}
	public WCCKeyStore(String keyTag)
			throws SelectException, CryptoException
	{
		this();
		String shortTag=KeyStore.getKeyTagSource(keyTag);
		Select.checkWCCKeyStoreName(shortTag);
	}
}
