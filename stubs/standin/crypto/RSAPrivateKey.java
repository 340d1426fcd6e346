/*
 * STAND-IN for a third-party JCE provider (see RSAProvider): its private key.
 */
package standin.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

/** An RSA private key, rebuilt from its encoded (PKCS#8) bytes by the stream constructor. **/
public class RSAPrivateKey extends RSAKey implements PrivateKey {

	public RSAPrivateKey(InputStream encoded) throws IOException, GeneralSecurityException {
		super(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded.readAllBytes())));
	}

	RSAPrivateKey(PrivateKey key) {
		super(key);
	}
}
