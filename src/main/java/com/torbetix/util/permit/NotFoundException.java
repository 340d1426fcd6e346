package com.torbetix.util.permit;

/**
 * An NotFoundException, typically thrown by classes that manage
 * protected values
 *
 */
public class  NotFoundException  extends ProtectedValuesException {
  /** CVS revision string */
  public  static  String        RCS_REVISION  = "$Revision: 1.4 $";

  /**
   * Construct an exception
   */
  public NotFoundException () {
    // Being a ProtectedValuesException, this is also a PermitException, so callers catching
    // PermitException receive it too.
    super();
  }

  /**
   * Construct an exception from another exception
   * @param  exception Exception causing the error
   */
  public NotFoundException ( Exception exception ) {
    // The given exception is passed to the superclass as the cause.
    super( exception );
  }

  /**
   * Construct an exception with a message
   * @param  err String identifying the error
   */
  public NotFoundException ( String err ) {
    // The message reports which lookup failed; ProtectedValues includes the key index in it.
    super( err );
  }

  /**
   * Construct an exception from another exception
   * @param  err Exception causing the error
   * @param  msg String identifying the error
   */
  public NotFoundException ( Exception err, String msg ) {
    // The constructor carries both the cause and a message.
    super( err, msg );
  }

}
