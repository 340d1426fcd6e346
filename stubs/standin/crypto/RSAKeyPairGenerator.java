/*
 * STAND-IN for a third-party JCE provider (see RSAProvider): its key pair generator.
 */
package standin.crypto;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;

/** Makes RSA pairs with the JDK's generator and hands them out as this provider's keys. **/
public class RSAKeyPairGenerator extends KeyPairGeneratorSpi {

	private final KeyPairGenerator generator;

	public RSAKeyPairGenerator() throws GeneralSecurityException {
		// The JDK's provider is named, so that this one is never picked again for "RSA".
		generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
	}

	public void initialize(int keysize, SecureRandom random) {
		generator.initialize(keysize, random);
	}

	public KeyPair generateKeyPair() {
		KeyPair pair = generator.generateKeyPair();
		return new KeyPair(new RSAPublicKey(pair.getPublic()), new RSAPrivateKey(pair.getPrivate()));
	}
}
