/*
 * Stand-in for the payment server's key store generator, which only the payment server holds.
 * SelectToken loads it by name to read purchase tokens; the payment server stand-in
 * (PaymentServerStandIn) uses it for the server's side of every callback.
 * The local store is the server's own key pair store (tag "wcc"), the remote store holds a
 * merchant's public keys (tag "merc<installation>"). Both live under the directory named by the
 * select property wcc.keystore (basedir applied), apart from the merchant's own key store.
 */
package com.torbetix.select.wcc;

import com.torbetix.protocols.crypto.CryptoException;
import com.torbetix.protocols.crypto.KeyStoreGenerator;
import com.torbetix.select.LocalKeyStore;
import com.torbetix.select.RemoteKeyStore;
import com.torbetix.select.Select;
import com.torbetix.select.SelectException;

public class KeyStoreGeneratorWCC implements KeyStoreGenerator
{
  /** Kept apart from the merchant's stores in KeyStore's shared cache. */
  private static final String storeProduct = "wcc";

  public com.torbetix.protocols.crypto.LocalKeyStore getLocalStore() throws CryptoException
  {
    return new ServerStore();
  }

  public com.torbetix.protocols.crypto.RemoteKeyStore getRemoteStore(String tag) throws CryptoException
  {
    return new MerchantPublicStore(tag);
  }

  private static String serverStoreRoot()
  {
    try
    {
      return Select.getPropertyPathAsDir("wcc.keystore");
    }
    catch (SelectException ex)
    {
      return null;
    }
  }

  /** The server's own key pairs. */
  public static class ServerStore extends LocalKeyStore
  {
    public ServerStore()
    {
      storeProd = storeProduct;
      storeTag = Select.getWCCKeyStoreName();
    }

    protected String getStoreRoot()
    {
      return serverStoreRoot();
    }
  }

  /** A merchant's public keys, as the merchant sent them. */
  public static class MerchantPublicStore extends RemoteKeyStore
  {
    public MerchantPublicStore(String tag) throws CryptoException
    {
      storeProd = storeProduct;
      storeTag = getKeyTagSource(tag);
      try
      {
        Select.checkMerchantKeyStoreName(storeTag);
      }
      catch (SelectException ex)
      {
        throw new CryptoException(ex, "Not a merchant key tag");
      }
    }

    protected String getStoreRoot()
    {
      return serverStoreRoot();
    }
  }
}
