/*
 * Ties the crypto LocalKeyStore to Select settings: the constructor stores Select's product name
 * in storeProd, and the store root and key pair generator come from Select.
 */
package com.torbetix.select;

import com.torbetix.protocols.crypto.CryptoException;

import java.security.KeyPairGenerator;

public abstract class LocalKeyStore extends com.torbetix.protocols.crypto.LocalKeyStore
{
	/// CVS Revision
	public static String RCS_REVISION = "$Revision: 1.8 $";
	
	protected LocalKeyStore()
	{
		super();
        storeProd = Select.getProductName();
	}
	
	protected String getStoreRoot()
	{
		String result = null;
		
		try
		{
			result = Select.getKeyStoreLocation();
		}
		catch (SelectException e)
		{
		}
		
		// If Select throws SelectException, the exception is dropped and null is returned.
		return result;
	}
	
    protected KeyPairGenerator getKeyPairGenerator() throws CryptoException {
		try
		{
			return Select.getKeyPairGenerator();
		}
		catch (SelectException e)
		{
            // Rewraps the SelectException so that callers only see CryptoException, as the method
            // declares.
            throw new CryptoException(e, "Failed to get keypair generator");
        }
    }
}
