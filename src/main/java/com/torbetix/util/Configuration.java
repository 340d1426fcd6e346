package com.torbetix.util;

/**
 * The <code>Configuration</code> interface gives read-only access to a configuration source.  It is not
 * intended to be used as a generic configuration mechanism.
 */
public interface Configuration {
  /**
   * Implementations return null for an absent key instead of throwing.
   */
  public static String RCS_REVISION = "$Revision: 1.4 $";

  /**
   * Get the value of a configuration option with the name given.
   *
   * @param key the name of the configuration option who's value is wanted.
   * @return the value of the configuration item, or null if it was not found.
   */
  public String getConfigValue(String key);  
}
