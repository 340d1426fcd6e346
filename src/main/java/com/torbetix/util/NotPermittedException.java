/*
 * Checked exception, with an optional message, signalling that an operation is not permitted.
 */
package com.torbetix.util;

public class NotPermittedException extends Exception {

  public static String RCS_REVISION = "$Revision: 1.5 $";

  public NotPermittedException() {
  }

  public NotPermittedException(String message) {
    super(message);
  }

}
