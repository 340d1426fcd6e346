package com.torbetix.select;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

import com.torbetix.select.merchant.MerchantKeyStore;
import com.torbetix.select.merchant.WCCKeyStore;
import com.torbetix.select.wcc.KeyStoreGeneratorWCC;
import com.torbetix.select.wcc.PaymentServerStandIn;
import com.torbetix.util.ClassPathResource;

/**
 * Settings for the token tests: Select reads select.properties from java.class.path, once per
 * JVM. When none is found there, a temporary settings folder is made and put on that path.
 */
public class TokenTestSettings {

    public static synchronized void ensure() throws Exception {
        if (new ClassPathResource("select.properties").exists())
            return;
        File dir = Files.createTempDirectory("select").toFile();
        Properties p = new Properties();
        p.setProperty("basedir", dir.getPath());
        p.setProperty("keystore", "keys");
        p.setProperty("wcc.keystore", "wcckeys");
        p.setProperty("logdir", "logs");
        p.setProperty("merchantconfig", "merchant");
        p.setProperty("merchantUploadDir", "upload");
        p.setProperty("currencyconfig", ".");
        p.setProperty("purchaseURL", "http://localhost/purchase");
        p.setProperty("security.providerClass", "standin.crypto.RSAProvider");
        p.setProperty("security.providerName", "StandInRSA");
        p.setProperty("processor.mercInit.code", "com.torbetix.select.merchant.TorbeTixInitHandler");
        p.setProperty("processor.fileTransfer.code", "com.torbetix.select.merchant.FileTransferHandler");
        store(p, new File(dir, "select.properties"));
        Properties cur = new Properties();
        cur.setProperty("GBP?pattern", "#,##0.00");
        cur.setProperty("USD?pattern", "#,##0.00");
        store(cur, new File(dir, "currency.properties"));
        new File(dir, "logs").mkdirs();
        new File(dir, "merchant").mkdirs();
        System.setProperty("java.class.path", dir.getPath() + File.pathSeparator + System.getProperty("java.class.path"));
    }

    private static void store(Properties p, File f) throws Exception {
        try (OutputStream out = new FileOutputStream(f)) {
            p.store(out, null);
        }
    }

    /**
     * Gives an installation its keys and swaps the public keys with the payment server stand-in,
     * as mercInit does.
     */
    public static void installation(long instId) throws Exception {
        ensure();
        String serverTag = new PaymentServerStandIn().serverKeyTag();
        KeyStoreGeneratorWCC server = new KeyStoreGeneratorWCC();
        new WCCKeyStore().addPublicKey(server.getLocalStore().getPublicKey(serverTag), serverTag);
        MerchantKeyStore merchant = new MerchantKeyStore(instId);
        String tag = merchant.createNewPair();
        server.getRemoteStore(tag).addPublicKey(merchant.getPublicKey(tag), tag);
    }
}
