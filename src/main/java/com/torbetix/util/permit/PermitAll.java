package com.torbetix.util.permit;

/**
 * A Permit that allows all operations
 *
 */
public class PermitAll extends Permit {
    /** CVS revision string */
    public  static String RCS_REVISION = "$Revision: 1.4 $";
    /**
     * Loads nothing; this permit needs no stored permissions.
     */
    public void loadPermissions( Object passportId, Object key ) throws PermitException {
    }

    /**
     * Ignores the key and the operation and always grants access.
     */
    public boolean isPermitted( ProtValueKey key, int permit ) {
        return true;
    }
}
