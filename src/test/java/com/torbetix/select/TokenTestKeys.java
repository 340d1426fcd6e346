package com.torbetix.select;

import com.torbetix.select.merchant.MerchantKeyStore;
import com.torbetix.select.merchant.WCCKeyStore;
import com.torbetix.select.wcc.KeyStoreGeneratorWCC;
import com.torbetix.select.wcc.PaymentServerStandIn;

/** Keys for the token tests, under the test settings (src/test/resources/select.properties). */
public class TokenTestKeys {

    /**
     * Gives an installation its keys and swaps the public keys with the payment server stand-in,
     * as mercInit does.
     */
    public static void installation(long instId) throws Exception {
        // The tag the payment server signs under.
        String serverTag = new PaymentServerStandIn().serverKeyTag();
        KeyStoreGeneratorWCC server = new KeyStoreGeneratorWCC();
        // The merchant side learns the server's public key under the server's tag.
        new WCCKeyStore().addPublicKey(server.getLocalStore().getPublicKey(serverTag), serverTag);
        MerchantKeyStore merchant = new MerchantKeyStore(instId);
        String tag = merchant.createNewPair();
        // The server learns the merchant's new public key under its tag, so each side can verify
        // the other's signatures.
        server.getRemoteStore(tag).addPublicKey(merchant.getPublicKey(tag), tag);
    }
}
