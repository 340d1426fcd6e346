/*
 * Covers the crypto package with an RSA provider registered for the class. Local key stores make,
 * save and reload key pairs, and remote stores keep public keys under numbered tags. Signing and
 * verifying go through stream wrappers, and one test checks the MD5 digest of the package's own
 * provider. All stores write under one static temporary root that lasts for the whole class, so
 * stores with the same tag see each other's files. One 512-bit key pair is made once and shared by
 * the tests that do not use a store.
 */
package com.torbetix.protocols.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.util.HexFormat;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.crypto.RSAProvider;

class CryptoTest {

    /** The provider name the kit's settings give, as the kit asks for it. */
    static final String PROVIDER = "StandInRSA";

    @TempDir
    static Path root;

    static KeyPair pair;

    /**
     * The provider must be registered before any getInstance call that names it. It is therefore
     * added once before all tests, and the shared pair is generated from it.
     */
    @BeforeAll
    static void addProvider() throws Exception {
        Security.addProvider(new RSAProvider());
        pair = generator().generateKeyPair();
    }

    static KeyPairGenerator generator() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", PROVIDER);
        generator.initialize(512);
        return generator;
    }

    static LocalKeyStore localStore(String product, String tag) {
        // The anonymous subclass points the store at the temporary root and supplies this
        // provider's generator. storeProd and storeTag are set directly after construction, before
        // any store method runs.
        LocalKeyStore store = new LocalKeyStore() {
            protected String getStoreRoot() {
                return root.toString();
            }

            protected KeyPairGenerator getKeyPairGenerator() throws CryptoException {
                try {
                    return generator();
                } catch (GeneralSecurityException e) {
                    throw new CryptoException(e, "no generator");
                }
            }
        };
        store.storeProd = product;
        store.storeTag = tag;
        return store;
    }

    /**
     * A remote store needs only its root redirected, because the public keys it holds are handed
     * to it through addPublicKey.
     */
    static RemoteKeyStore remoteStore(String product, String tag) {
        RemoteKeyStore store = new RemoteKeyStore() {
            protected String getStoreRoot() {
                return root.toString();
            }
        };
        store.storeProd = product;
        store.storeTag = tag;
        return store;
    }

    /**
     * Writes the first byte alone and the rest as one block, so both write paths of
     * SignatureOutputStream feed the signature. sign() is called after close.
     */
    static byte[] sign(PrivateKey key, byte[] data) throws Exception {
        SignatureOutputStream out = new SignatureOutputStream(new ByteArrayOutputStream(),
                Signature.getInstance("MD5/RSA/PKCS#1", PROVIDER));
        out.initSign(key);
        out.write(data[0]);
        out.write(data, 1, data.length - 1);
        out.close();
        return out.sign();
    }

    /**
     * Reads one byte and then the rest, so both the single-byte and the block read paths update
     * the verifier before verify is called.
     */
    static boolean verifies(PublicKey key, byte[] data, byte[] signature) throws Exception {
        SignatureInputStream in = new SignatureInputStream(new ByteArrayInputStream(data),
                Signature.getInstance("MD5/RSA/PKCS#1", PROVIDER));
        in.initVerify(key);
        in.read();
        in.readAllBytes();
        return in.verify(signature);
    }

    @Test
    void localStoreKeysAreReadBackFromTheirFiles() throws Exception {
        LocalKeyStore maker = localStore("maker", "merchant");
        // A fresh store numbers its first pair after its tag, giving "merchant-1".
        String tag = maker.createNewPair();
        assertEquals("merchant-1", tag);

        // Another product name has no cache entries, so this store reads the files alone.
        LocalKeyStore reader = localStore("reader", "merchant");
        assertEquals(tag, reader.getCurrentKeyTag());
        PublicKey pub = reader.getPublicKey(tag);
        // Getting a different object shows the reader built its key from the file. Signatures from
        // either store's private key must verify against it.
        assertNotSame(maker.getPublicKey(tag), pub);
        byte[] data = "instId=1&amount=9.99".getBytes("ISO-8859-1");
        assertTrue(verifies(pub, data, sign(reader.getPrivateKey(tag), data)));
        assertTrue(verifies(pub, data, sign(maker.getPrivateKey(tag), data)));
    }

    @Test
    void remoteStoreKeepsTheNewestRevisionAndRefusesOtherTags() throws Exception {
        RemoteKeyStore store = remoteStore("maker", "wcc");
        // With no keys added yet, asking for the current tag throws NoKeysException.
        assertThrows(NoKeysException.class, store::getCurrentKeyTag);
        store.addPublicKey(pair.getPublic(), "wcc-3");
        store.addPublicKey(pair.getPublic(), "wcc-2");
        // Revision 3 is added before revision 2, yet 3 stays current, so the current tag is the
        // highest revision, not the last one added.
        assertEquals("wcc-3", store.getCurrentKeyTag());
        // A tag with another prefix and the revision 0 are both refused. wcc-1 was never added, so
        // getting it fails.
        assertThrows(CryptoException.class, () -> store.addPublicKey(pair.getPublic(), "other-4"));
        assertThrows(CryptoException.class, () -> store.addPublicKey(pair.getPublic(), "wcc-0"));
        assertThrows(CryptoException.class, () -> store.getPublicKey("wcc-1"));

        RemoteKeyStore reader = remoteStore("reader", "wcc");
        // A store under another product name finds both revisions in the files, with the highest
        // one current.
        assertEquals("wcc-3", reader.getCurrentKeyTag());
        assertArrayEquals(pair.getPublic().getEncoded(), reader.getPublicKey("wcc-2").getEncoded());
    }

    @Test
    void signatureStreamsVerifyAndCatchAChangedByte() throws Exception {
        byte[] data = "transId=42&cartId=abc&amount=12.50".getBytes("ISO-8859-1");
        byte[] signature = sign(pair.getPrivate(), data);
        assertTrue(verifies(pair.getPublic(), data, signature));
        // Flipping the low bit of a single byte must make verification fail.
        data[7] ^= 1;
        assertFalse(verifies(pair.getPublic(), data, signature));
    }

    @Test
    void md5ThroughTorbeTixProviderGivesTheKnownDigest() throws Exception {
        Security.addProvider(new TorbeTixProvider());
        MessageDigest md5 = MessageDigest.getInstance("MD5", "TorbeTix");
        byte[] input = "1234567890".repeat(8).getBytes("ISO-8859-1");
        // The 80-byte input is the ten digits repeated eight times. Its 16-byte digest is compared
        // as lowercase hex.
        assertEquals("57edf4a22be3c955ac49da2e2107b67a", HexFormat.of().formatHex(md5.digest(input)));
    }
}
