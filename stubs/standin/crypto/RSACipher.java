/*
 * STAND-IN for a third-party JCE provider (see RSAProvider): its cipher "RSA/ECB/PKCS#7".
 */
package standin.crypto;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * RSA over data of any length: the data is cut into blocks, each put through the JDK's one-block
 * RSA cipher with PKCS#1 v1.5 padding. Input is gathered by update and put through at doFinal,
 * which is where CipherInputStream and CipherOutputStream report a failure.
 */
public class RSACipher extends CipherSpi {

	/** PKCS#1 v1.5 padding takes 11 bytes of each block **/
	private static final int PADDING = 11;

	/** the JDK's one-block cipher **/
	private final Cipher block;
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	private boolean encrypt;
	/** bytes of an encrypted block, the modulus length of the key **/
	private int blockLength;

	public RSACipher() throws GeneralSecurityException {
		block = Cipher.getInstance("RSA/ECB/PKCS1Padding");
	}

	/** The mode and padding are fixed by the name this cipher is registered under. **/
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		throw new NoSuchAlgorithmException("Mode is fixed: " + mode);
	}

	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		throw new NoSuchPaddingException("Padding is fixed: " + padding);
	}

	protected int engineGetBlockSize() {
		return encrypt ? blockLength - PADDING : blockLength;
	}

	protected int engineGetOutputSize(int inputLen) {
		int in = engineGetBlockSize();
		int blocks = (pending.size() + inputLen + in - 1) / in;
		return blocks * (encrypt ? blockLength : blockLength - PADDING);
	}

	protected byte[] engineGetIV() {
		return null;
	}

	protected AlgorithmParameters engineGetParameters() {
		return null;
	}

	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		block.init(opmode, RSAKey.unwrap(key), random);
		encrypt = opmode == Cipher.ENCRYPT_MODE;
		blockLength = block.getOutputSize(0);
		pending.reset();
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException {
		engineInit(opmode, key, random);
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
			throws InvalidKeyException {
		engineInit(opmode, key, random);
	}

	protected byte[] engineUpdate(byte[] input, int offset, int len) {
		if (len > 0) {
			pending.write(input, offset, len);
		}
		return new byte[0];
	}

	protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outOffset) {
		engineUpdate(input, offset, len);
		return 0;
	}

	protected byte[] engineDoFinal(byte[] input, int offset, int len)
			throws IllegalBlockSizeException, BadPaddingException {
		engineUpdate(input, offset, len);
		byte[] data = pending.toByteArray();
		pending.reset();
		int in = engineGetBlockSize();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < data.length; i += in) {
			out.writeBytes(block.doFinal(data, i, Math.min(in, data.length - i)));
		}
		return out.toByteArray();
	}

	protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outOffset)
			throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		if (output.length - outOffset < engineGetOutputSize(len)) {
			throw new ShortBufferException("Need " + engineGetOutputSize(len) + " bytes");
		}
		byte[] result = engineDoFinal(input, offset, len);
		System.arraycopy(result, 0, output, outOffset, result.length);
		return result.length;
	}
}
