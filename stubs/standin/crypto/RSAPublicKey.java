/*
 * STAND-IN for a third-party JCE provider (see RSAProvider): its public key.
 */
package standin.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

/** An RSA public key, rebuilt from its encoded (X.509) bytes by the stream constructor. **/
public class RSAPublicKey extends RSAKey implements PublicKey {

	public RSAPublicKey(InputStream encoded) throws IOException, GeneralSecurityException {
		super(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded.readAllBytes())));
	}

	RSAPublicKey(PublicKey key) {
		super(key);
	}
}
