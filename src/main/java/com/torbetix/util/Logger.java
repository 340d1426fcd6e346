package com.torbetix.util;

/**
 * Logging sink. Each call returns the LogEntry it created so callers can add detail to it.
 */
public interface Logger {

  public String RCS_REVISION = "$Revision: 1.5 $";

  /**
   * Log an event entry.
   **/
  public LogEntry logEvent(int level,String title,String shortData);

  /**
   * Log an entry which is of WARNING importance.
   **/
  public LogEntry logWarning(int line,String title,String shortData);

  /**
   * Log an entry which is of ERROR importance.
   **/
  public LogEntry logError(String title,String shortData);

  /**
   * Log an entry where an exception occurred.
   **/
  public LogEntry logException(String title,Exception e);
}
