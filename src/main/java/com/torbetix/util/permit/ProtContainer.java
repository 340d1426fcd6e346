package com.torbetix.util.permit;

/**
 * A container of protected items. Each operation on the container names
 * the permit class that decides it; a passport's permit of that class for
 * this container's key says whether the operation may be done.
 *
 */
public class ProtContainer {
  /** CVS revision string */
  public  static String RCS_REVISION  = "$Revision: 1.1 $";

  /**
   * Key of this container, the id of the permits asked for
   */
  protected Object  key;

  /**
   * Permit class for each operation, indexed by operation id
   */
  protected Class[] ops;

  /**
   * Number of operations supported
   */
  protected int     nOps;

  /**
   * Just for subclassing
   */
  public ProtContainer() {
  }

  /**
   * Construct a container
   * @param  key   Key for this container
   * @param  ops   Permit class of each operation
   * @param  nOps  Number of operations supported by this container
   */
  public ProtContainer( Object key, Class[] ops, int nOps ) {
    this.key  = key;
    this.ops  = ops;
    this.nOps = nOps;
  }

  /**
   * Test whether an operation may be done on an item of this container
   * @param  passport   Passport requesting the operation
   * @param  valueKey   Key of the item
   * @param  operation  Operation to be done
   * @return            True if the passport's permit allows it
   * @exception PermitException if the operation is unknown or the permit cannot be had
   */
  public boolean canDoOperation( Passport passport, ProtValueKey valueKey, int operation )
  throws PermitException {
    // The operation id must be below both nOps and ops.length, so ops is never indexed past its
    // end. With nOps 2 and three classes in ops, only 0 and 1 are accepted.
    if ( operation < 0 || operation >= nOps || operation >= ops.length )
      throw new PermitException( "Unknown operation "+operation );
    // The permit is fetched by its class and this container's key. The operation id is passed
    // again, so one permit class can decide several operations.
    return passport.getPermit( ops[operation], key ).isPermitted( valueKey, operation );
  }
}
