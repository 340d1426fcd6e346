package com.torbetix.util.permit;

/**
 * An ProtectedValuesException, typically thrown by classes that manage
 * protected values
 *
 */
public class  ProtectedValuesException  extends PermitException {
  /** CVS revision string */
  public  static  String        RCS_REVISION  = "$Revision: 1.5 $";

  /**
   * Construct an exception
   */
  public ProtectedValuesException () {
    // This is an intermediate type, so handlers can catch NotFoundException and
    // NotPermittedException together.
    super();
  }

  /**
   * Construct an exception from another exception
   * @param  exception Exception causing the error
   */
  public ProtectedValuesException ( Exception exception ) {
    // The given exception is passed to PermitException as the cause.
    super( exception );
  }

  /**
   * Construct an exception with a message
   * @param  err String identifying the error
   */
  public ProtectedValuesException ( String err ) {
    // The constructor builds an exception with a message only.
    super( err );
  }

  /**
   * Construct an exception from another exception
   * @param  err Exception causing the error
   * @param  msg String identifying the error
   */
  public ProtectedValuesException ( Exception err, String msg ) {
    // The constructor carries both the cause and a message.
    super( err, msg );
  }

}
