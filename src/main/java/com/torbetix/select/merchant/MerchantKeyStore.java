/*
 * Local key store for merchants; each constructor sets storeTag, either from an account id through
 * Select or from a given key store tag.
 */
package com.torbetix.select.merchant;

import com.torbetix.protocols.crypto.CryptoException;
import com.torbetix.protocols.crypto.KeyStore;
import com.torbetix.select.LocalKeyStore;
import com.torbetix.select.Select;
import com.torbetix.select.SelectException;


public class MerchantKeyStore extends LocalKeyStore {
  
public static String RCS_REVISION = "$Revision: 1.8 $";
  
  public MerchantKeyStore (long acId) throws SelectException{
    storeTag = Select.getMerchantKeyStoreName (acId);
  }

  /**
   * The tag's source is checked before storeTag is assigned, so a throwing check stores nothing.
   */
  public MerchantKeyStore (String keyStoreTag) throws SelectException, CryptoException {
    Select.checkMerchantKeyStoreName (KeyStore.getKeyTagSource (keyStoreTag));
    storeTag = KeyStore.getKeyTagSource (keyStoreTag);
  }

}
