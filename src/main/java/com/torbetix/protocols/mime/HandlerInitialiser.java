package com.torbetix.protocols.mime;

public interface HandlerInitialiser
{
  // symbolic version info
  public static String RCS_REVISION = "$Revision: 1.4 $";

  /**
   * Called on every new Part created by Handlers, before it is returned.
   */
  public void doInitialisation(Part handler_instance);
} // interface HandlerInitialiser
