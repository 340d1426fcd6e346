package com.torbetix.protocols.crypto;

/** KeyStorage object generator.
@version $Revision: 1.4 $ **/

public interface KeyStoreGenerator {

	/**
	 * Unused by the code shown; carries the revision keyword text kept for this file.
	 */
	public static String RCS_REVISION = "$Revision: 1.4 $";

	/** get secure store interface for our own keys. **/
	public LocalKeyStore getLocalStore() throws CryptoException ;
	/** get secure store interface for other entities keys. **/
	public RemoteKeyStore getRemoteStore(String provider) throws CryptoException ;

}
