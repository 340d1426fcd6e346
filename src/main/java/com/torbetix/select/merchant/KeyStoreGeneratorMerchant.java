/*
 * Supplies key stores for Select protocol work. The local store is the merchant's own
 * MerchantKeyStore for the installation ID given at construction, and the remote store is a
 * WCCKeyStore chosen by key tag. Each call builds a new store and wraps a SelectException from its
 * constructor in a CryptoException.
 */
package com.torbetix.select.merchant;

import com.torbetix.protocols.crypto.CryptoException;
import com.torbetix.protocols.crypto.KeyStoreGenerator;
import com.torbetix.protocols.crypto.LocalKeyStore;
import com.torbetix.protocols.crypto.RemoteKeyStore;
import com.torbetix.select.SelectException;

public class KeyStoreGeneratorMerchant implements KeyStoreGenerator
{
  public static String RCS_REVISION = "$Revision: 1.7 $";

  private long installationID;

  /**
   * The ID is not checked here; a bad ID only shows when getLocalStore builds the store.
   */
  public KeyStoreGeneratorMerchant(long instID)
  {
    this.installationID = instID;
  }

  public LocalKeyStore getLocalStore() throws CryptoException
  {
    LocalKeyStore keyStore = null;

    try
    {
      keyStore = new MerchantKeyStore(installationID);
    }
    catch(SelectException ex)
    {
      throw new CryptoException(ex,"Failed to find key store for merchant");
    }

    return keyStore;
  }

  public MerchantKeyStore getMerchantStore() throws CryptoException
  {
    // The cast always holds because getLocalStore only returns a MerchantKeyStore.
    return (MerchantKeyStore)getLocalStore();
  }


  public RemoteKeyStore getRemoteStore(String keyTag) throws CryptoException
  {
    RemoteKeyStore keyStore = null;

    try
    {
      keyStore = new WCCKeyStore(keyTag);
    }
    catch(SelectException ex)
    {
      throw new CryptoException(ex,"Select key store identification failed");
    }

    return keyStore;
  }

  public WCCKeyStore getWCCStore(String keyTag) throws CryptoException
  {
    // The cast always holds because getRemoteStore only returns a WCCKeyStore.
    return (WCCKeyStore)getRemoteStore(keyTag);
  }
}
