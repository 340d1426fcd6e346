package com.torbetix.util.permit;

import java.util.Hashtable;

/**
 * Objects of this class define classes of permits for a given ID
 *
 */
public   class  Passport {
  /** CVS revision string */
  public  static  String        RCS_REVISION  = "$Revision: 1.5 $";
  /**
   * The ID associated with this passport
   */
  private Object                id;
  /**
   * This is only the starting size of the table of permit lists; the Hashtable grows as more
   * permit classes are used.
   */
  private static  final int     INITIAL_CAPACITY  = 5;

  // The list of permits relating to this passport
  private Hashtable             permits;

  /**
   * Construct an instance of the class
   * @param  id Identifier of this user
   */
  public Passport ( Object id ) {
    this.id           = id;
    this.permits      = new Hashtable(INITIAL_CAPACITY);
  }

  /**
   * Get the permit for a given class if it matches an ID, creating a
   * new one if needed
   * @param  clss             Class name of the permit
   * @param  permitId         ID of the permit to be created
   * @return                  The permit
   * @exception PermitException if the permit cannot be created
   */
  public synchronized Permit getPermit ( Class clss, Object permitId )
  throws PermitException {
    // Permits are grouped by permit class, and within each class they are told apart by permit id.
    Permit.List        permitList  = (Permit.List)permits.get(clss);
    Permit             permit      = null;
    Permit.Iterator    it;

    // An empty list is stored on first use, so getPermitList returns non-null for every class
    // asked for here.
    if ( permitList == null ) {
      permitList  = new Permit.List();
      permits.put( clss, permitList );
    }

    it       = permitList.getIterator();
    // This is a linear search. It stops at the first permit whose id equals permitId, or at null
    // when the end is reached. A null permitId throws NullPointerException.
    while ( ((permit = permitList.next(it)) != null) && !permitId.equals(permit.getId()) )
      ;
      
    // Each (class, permit id) pair gets at most one permit, created lazily and then reused. The
    // method is synchronized so two threads cannot create duplicates.
    if ( permit == null ) {
      permit = makePermit( clss );
      permit.init( id, permitId );
      permitList.append( permit );
    }
    return     permit;
  }

  /**
   * Create a new permit for this passport
   * @param  clss             The class of the permit to be created
   * @return                  The new permit
   * @exception PermitException if the permit cannot be created
   */
  protected Permit makePermit( Class clss ) throws PermitException {
    try {
      // The class must be a Permit subclass with an accessible no-argument constructor. A class
      // that is not a Permit throws ClassCastException, which is not wrapped.
      return (Permit)clss.newInstance();
    } catch ( java.lang.IllegalAccessException err ) {
      throw new PermitException( err, "java.lang.IllegalAccessException when creating instance of "+clss.toString() );
    } catch ( java.lang.InstantiationException err ) {
      throw new PermitException( err, "java.lang.InstantiationException when creating instance of "+clss.toString() );
    }
  }

  /**
   * Get the permit list for a given class. This is used for iterating
   * through all the existing permits of a particular class.
   * @param  clss         Class name of the permit(s) required
   * @return              List of existing permits
   */
  public Permit.List getPermitList ( Class clss ) {
    // Returns null for a class never passed to getPermit.
    return (Permit.List)permits.get(clss);
  }

  /**
   * Get the ID of the passport
   * @return    The id for this passport
   */
  public Object getId() {
    return  id;
  }
}
