package com.torbetix.util.permit;

/**
 * An NotPermittedException, typically thrown by classes that manage
 * protected values
 *
 */
public class  NotPermittedException      extends ProtectedValuesException {
  /** CVS revision string */
  public  static  String        RCS_REVISION  = "$Revision: 1.4 $";

  /**
   * Construct an exception
   */
  public NotPermittedException () {
    // Being a ProtectedValuesException, this is also a PermitException, so handlers for
    // PermitException receive it too.
    super();
  }

  /**
   * Construct an exception from another exception
   * @param  exception Exception causing the error
   */
  public NotPermittedException ( Exception exception ) {
    // The given exception is passed to the superclass as the cause.
    super( exception );
  }

  /**
   * Construct an exception with a message
   * @param  err String identifying the error
   */
  public NotPermittedException ( String err ) {
    // ProtectedValues uses this for a key type mismatch and for a refused operation.
    super( err );
  }

  /**
   * Construct an exception from another exception
   * @param  err Exception causing the error
   * @param  msg String identifying the error
   */
  public NotPermittedException ( Exception err, String msg ) {
    // The constructor carries both the cause and a message.
    super( err, msg );
  }

}
