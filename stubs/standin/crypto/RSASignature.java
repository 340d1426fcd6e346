/*
 * STAND-IN for a third-party JCE provider (see RSAProvider): its signature "MD5/RSA/PKCS#1".
 */
package standin.crypto;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;

/** MD5 with RSA, PKCS#1 v1.5, done by the JDK's MD5withRSA. **/
public class RSASignature extends SignatureSpi {

	private final Signature signature;

	public RSASignature() throws GeneralSecurityException {
		signature = Signature.getInstance("MD5withRSA");
	}

	protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
		signature.initVerify((PublicKey) RSAKey.unwrap(key));
	}

	protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
		signature.initSign((PrivateKey) RSAKey.unwrap(key));
	}

	protected void engineUpdate(byte b) throws SignatureException {
		signature.update(b);
	}

	protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
		signature.update(b, off, len);
	}

	protected byte[] engineSign() throws SignatureException {
		return signature.sign();
	}

	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		return signature.verify(sigBytes);
	}

	protected void engineSetParameter(String param, Object value) {
		throw new InvalidParameterException("No parameters: " + param);
	}

	protected Object engineGetParameter(String param) {
		throw new InvalidParameterException("No parameters: " + param);
	}
}
