/*
 * STAND-IN for a third-party JCE provider (see RSAProvider): the base of its keys.
 */
package standin.crypto;

import java.security.Key;

/** A key of the stand-in provider, holding the JDK key that does the work. **/
abstract class RSAKey implements Key {

	/** the JDK's own key **/
	final Key key;

	RSAKey(Key key) {
		this.key = key;
	}

	/** the JDK key inside a key of this provider, or the key itself **/
	static Key unwrap(Key key) {
		return key instanceof RSAKey ? ((RSAKey) key).key : key;
	}

	public String getAlgorithm() {
		return key.getAlgorithm();
	}

	public String getFormat() {
		return key.getFormat();
	}

	public byte[] getEncoded() {
		return key.getEncoded();
	}
}
