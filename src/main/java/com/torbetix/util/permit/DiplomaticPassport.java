package com.torbetix.util.permit;

/**
 * A passport that unconditionally gives permits
 */
public class DiplomaticPassport extends Passport {
    /** CVS revision string */
    public  static String RCS_REVISION = "$Revision: 1.4 $";

    /**
     * Constructor
     * @param  id The id for the passport
     */
    public DiplomaticPassport( Object id ) {
        // The id becomes the passport id passed to every permit this passport creates.
        super( id );
    }
    
    /**
     * Create a new permit for this passport
     * @param  clss             The class of the permit to be created
     * @return                  The new permit
     * @exception PermitException if the permit cannot be created
     */
    protected Permit makePermit( Class clss ) throws PermitException {
        // The requested class is ignored; every permit is a PermitAll, whatever type was asked
        // for.
        return new PermitAll();
    }

}
