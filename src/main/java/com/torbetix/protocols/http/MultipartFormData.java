/*
 * Splits a multipart form body into its parts and sorts each part into one of two stores, both
 * keyed by the part's Content-Disposition name. A text/plain part with no non-blank filename
 * becomes a URL parameter value, and every other part is kept whole as an upload. A part whose
 * filename parameter is present but blank is dropped. Both stores start empty, so the getters
 * return nothing until a parse has run.
 */
package com.torbetix.protocols.http;

import com.torbetix.io.UtilInputStream;
import com.torbetix.protocols.ProtocolParseException;
import com.torbetix.protocols.mime.ContentDisposition;
import com.torbetix.protocols.mime.ContentType;
import com.torbetix.protocols.mime.MIMEException;
import com.torbetix.protocols.mime.MIMEParseException;
import com.torbetix.protocols.mime.Multipart;
import com.torbetix.protocols.mime.Part;
import com.torbetix.protocols.mime.TextPart;
import com.torbetix.util.StringList;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class MultipartFormData extends Multipart
{
  // symbolic version info
  public static String RCS_REVISION = "$Revision: 1.9 $";

  public MultipartFormData()
  {
    uploads = new Hashtable();
    parameters = new URLParameters();
  }

  protected void parseInternal(UtilInputStream input)
   throws MIMEException, MIMEParseException, IOException
  {
    Part part = null;

    super.parseInternal(input);

    Part.List sub_parts = parseSubParts();

    for ( com.torbetix.util.List.Iterator parts_iter = sub_parts.getIterator();
          (part=sub_parts.next(parts_iter)) != null;  )
    {
      ContentDisposition content_disposition = part.getContentDisposition();
      ContentType content_type = part.getContentType();
      String filename = null;
      String disposition_name = null;
      boolean has_filename = false;

      // A filename of only whitespace counts as no filename, and an absent filename parameter
      // leaves has_filename false.
      if ((filename = content_disposition.getFilename()) != null)
        has_filename = filename.trim().length() > 0;

      disposition_name = content_disposition.getDispositionName();

      // The type is lowercased, so "Text/Plain" also matches, and the instanceof test guards the
      // cast below.
      if (content_type.getType().toLowerCase().equals("text/plain")
            && !has_filename && part instanceof TextPart)
      {
        TextPart text_part = (TextPart)part;
        try
        {
          // add() keeps earlier values, so a field name sent twice yields two values, and a
          // ProtocolParseException only skips storing this value.
          parameters.add(disposition_name).setValue(text_part.getText());
        }
        catch (ProtocolParseException ignore) { }
      }
      else
      {
        // For example, filename="" skips the part, while a missing filename parameter still stores
        // it as an upload.
        if (!has_filename && filename != null)
          continue; // a filename parameter is present but it is empty
        // A Hashtable keeps one entry per key, so a later part with the same name replaces an
        // earlier one, and a null name throws NullPointerException.
        uploads.put(disposition_name, part);
      }
    } // loop over parts
  }

  public URLParameters getParameters()
  {
    return parameters;
  }

  public Part getUpload(String disposition_name)
  {
    return (Part)uploads.get(disposition_name);
  }

  public boolean hasUpload(String disposition_name)
  {
    return uploads.get(disposition_name) != null;
  }

  public Part.List getUploads()
  {
    Part.List list = new Part.List();

    // Hashtable enumeration order is unspecified, so the list need not follow the order of the
    // parts in the body.
    Enumeration elements = uploads.elements();
    while (elements.hasMoreElements())
      list.append( (Part)elements.nextElement() );

    return list;
  }

  public boolean hasUploads()
  {
    return uploads.size() > 0;
  }

//---------------------------------------------------------------------------
// static methods

  public static StringList getHandledContentTypes()
  {
    StringList list = new StringList();
    list.append("multipart/form-data");
    return list;
  }

//---------------------------------------------------------------------------
// attributes

  private Hashtable uploads;
  private URLParameters parameters;

} // class MultipartFormData
