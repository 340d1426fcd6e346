package com.torbetix.select;

/** Select specific subclass of RemoteKeyStore to provide product dependencies.
 */
public abstract class RemoteKeyStore extends com.torbetix.protocols.crypto.RemoteKeyStore {

    // Revision control
    public static String RCS_REVISION = "$Revision: 1.7 $";

    protected RemoteKeyStore() {
        // storeProd comes from the superclass. It is filled from Select so the store is tied to
        // this product.
        storeProd = Select.getProductName();
    }

    // get root directory of keystore from Select
    protected String getStoreRoot() {
        String retval = null;
        // A SelectException is dropped, and callers receive null when Select cannot supply the
        // location.
        try {
            retval = Select.getKeyStoreLocation();
        } catch (SelectException e) {
        }
        return retval;
    }
}
