/*
 * Saves the first "fileContent" value of a Select callback request as a file in the directory
 * named by the merchantUploadDir property, and replies with an integer "status" response
 * parameter. process checks that the directory exists and builds a file name from the request's
 * FILE_PREFIX, the current time and FILE_SUFFIX. It then confirms that the file's canonical path
 * stays inside that directory and copies the content across in 4096-byte chunks. A failed check or
 * any of the three caught exceptions sets status to FILE_SEND_UNSAVED.
 */
package com.torbetix.select.merchant;

import com.torbetix.protocols.NameValue;
import com.torbetix.select.Select;
import com.torbetix.select.SelectDefs;
import com.torbetix.select.SelectException;
import com.torbetix.util.Debug;
import com.torbetix.util.PropertiesIOException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileTransferHandler implements SelectProcessor, SelectDefs
{
  public static String RCS_REVISION = "$Revision: 1.7 $";

  public boolean initialise (String initString)
  {
    return true;
  }

  public void process (SelectCallbackContext ctx)
  {
    int status = Select.FILE_SEND_SUCCESS;
    NameValue fcNV = null;
    long instID = ctx.getInstallationID();

    //-------------------------------------------------------------------------
    try
    {
      NameValue.List fcNVs = ctx.getRequestParameterValueObjects("fileContent");

      // With no file content the method returns before adding any status parameter, so the
      // response then carries no status at all.
      if (fcNVs == null || (fcNV = fcNVs.first()) == null)
        return;

      MerchantInfo minfo = new MerchantInfo(instID);
      String filePath = Select.getPropertyPathAsDir("merchantUploadDir");
      File destFile = null;
      FileOutputStream outStream = null;
      BufferedOutputStream deststream = null;

      // preChecks fails on a null or empty path or one that is not an existing directory; the
      // upload is then left unread and reported unsaved.
      if (preChecks(instID, filePath))
      {
        BufferedInputStream     contentStream = new BufferedInputStream(fcNV.getValueInputStream());
        String destFileName = getFilename(minfo, ctx);

        /* create the file to write the uploaded data to */
        destFile = new File(filePath, destFileName);

        // Prefix and suffix come from the request, so a name holding ".." or separators could
        // resolve outside the upload directory; the canonical path comparison rejects such a name.
        if (isWithinDir(filePath, destFile))
        {
          outStream = new FileOutputStream(destFile);
          deststream = new BufferedOutputStream(outStream);

          /* this is the loop to write the inputstream to the file */
          byte[] buffer = new byte[4096];
          int dataindex = 0;
          // read returns the count of bytes filled or -1 at end of stream, so each write copies
          // only the bytes actually received.
          dataindex = contentStream.read(buffer, 0, 4096);

          while (dataindex != -1)
          {
            deststream.write(buffer, 0, dataindex);
            dataindex = contentStream.read(buffer, 0, 4096);
          }

          deststream.flush();
          deststream.close();
          contentStream.close();
        }
        else
        {
          contentStream.close();
          status = Select.FILE_SEND_UNSAVED;
        }
      }
      else{
        status = Select.FILE_SEND_UNSAVED;
      }

      // The status is still FILE_SEND_SUCCESS only when every check passed and the copy loop
      // finished.
      ctx.addResponseIntParameter("status",status);
    }
    catch(PropertiesIOException ex)
    {
      ex.printStackTrace();
      ctx.addResponseIntParameter("status",Select.FILE_SEND_UNSAVED);
    }
    catch(SelectException ex)
    {
      ex.printStackTrace();
      ctx.addResponseIntParameter("status",Select.FILE_SEND_UNSAVED);
    }
    catch(IOException ex)
    {
      Debug.printStackTrace(ex);
      ctx.addResponseIntParameter("status",Select.FILE_SEND_UNSAVED);
    }
  }

  private boolean preChecks(long instID, String filePath)
  {

    if((filePath == null) || (filePath.length() == 0))
      return false;

    File checkDir = new File(filePath);
    boolean result = checkDir.isDirectory() && checkDir.exists();

    return result;
  }

  private boolean isWithinDir(String dirPath, File file) throws IOException
  {
    String dir = new File(dirPath).getCanonicalPath();
    // The trailing separator stops a sibling such as "/up/dir2" from matching the prefix
    // "/up/dir".
    if (!dir.endsWith(File.separator))
      dir += File.separator;

    return file.getCanonicalPath().startsWith(dir);
  }

  private String getFilename(MerchantInfo info, SelectCallbackContext ctx)
  {
    // The timestamp has twelve digits, down to the second, so two uploads with the same prefix and
    // suffix in one second get the same name, and FileOutputStream overwrites the first.
    DateFormat df = new SimpleDateFormat("yyMMddHHmmss");
    StringBuffer buf = new StringBuffer();
    buf.append(ctx.getRequestParameter("FILE_PREFIX"));
    buf.append(df.format(new Date()));
    buf.append(ctx.getRequestParameter("FILE_SUFFIX"));

    return buf.toString();
  }
}
