/*
 * STAND-IN for a third-party JCE provider that cannot be had. It supplies what the merchant kit
 * asks of that provider (named in select.properties by security.providerClass and
 * security.providerName) and does the work on the JDK's own RSA, MD5withRSA and KeyFactory.
 */
package standin.crypto;

import java.security.Provider;

/** The stand-in provider, named "StandInRSA". **/
public class RSAProvider extends Provider {

	public RSAProvider() {
		super("StandInRSA", "1.0", "Stand-in for a third-party RSA provider, on the JDK's RSA");
		put("Cipher.RSA/ECB/PKCS#7", RSACipher.class.getName());
		put("Signature.MD5/RSA/PKCS#1", RSASignature.class.getName());
		put("KeyPairGenerator.RSA", RSAKeyPairGenerator.class.getName());
	}
}
