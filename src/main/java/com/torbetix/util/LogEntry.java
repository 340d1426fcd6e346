/*
 * Contract for a single log entry that takes further detail text, warnings, errors and exceptions,
 * some tagged with a line number, and hands out streams for longer details under a banner.
 */
package com.torbetix.util;

import java.io.OutputStream;
import java.io.PrintWriter;

public interface LogEntry {

  public String RCS_REVISION = "$Revision: 1.5 $";

  public boolean isActive();

  public void addMore(String data);
    
  public void addMore(int line,String data);

  public void addWarning(String data);

  public void addWarning(int line,String data);

  public void addError(String data);

  public void addException(Exception e);

  public OutputStream getDetailsOutputStream(int line,String banner);

  public PrintWriter getDetailsPrintWriter(int line,String banner);

}
