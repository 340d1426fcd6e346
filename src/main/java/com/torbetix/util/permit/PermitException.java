package com.torbetix.util.permit;

import com.torbetix.core.BaseException;

/**
 * A PermitException, typically thrown by classes that manage
 * permits
 *
 */
public class PermitException extends BaseException {
  /** CVS revision string */
  public  static  String        RCS_REVISION  = "$Revision: 1.5 $";
  
  /**
   * Construct an exception
   */
  public PermitException () {
    // This is the root of the permit exceptions: ProtectedValuesException, NotFoundException and
    // NotPermittedException all extend it.
    super();
  }

  /**
   * Construct an exception from another exception
   * @param  exception Exception causing the error
   */
  public PermitException ( Exception exception ) {
    // The given exception is passed to BaseException as the cause.
    super( exception );
  }

  /**
   * Construct an exception with a message
   * @param  err String identifying the error
   */
  public PermitException ( String err ) {
    // The constructor builds an exception with a message only.
    super( err );
  }

  /**
   * Construct an exception from another exception
   * @param  err Exception causing the error
   * @param  msg String identifying the error
   */
  public PermitException ( Exception err, String msg ) {
    // Passport.makePermit uses this to wrap reflection failures with the class name.
    super( err, msg );
  }
}
