package com.torbetix.protocols.mime;

/**
 *
 * represents the mime content-disposition header field
 *
 */
public class ContentDisposition extends HeaderField
{
  // symbolic version info
  public static String RCS_REVISION = "$Revision: 1.8 $";

  // standard MIME disposition types
  public static final String TYPE_Inline = "inline";
  public static final String TYPE_Attachment = "attachment";
  /**
   * Disposition type that multipart/form-data parts carry.
   */
  public static final String TYPE_FormData = "form-data";

  public static final String PARAM_Filename = "filename";

  // non-standard MIME parameters
  public static final String PARAM_CreationDate = "creation-date";
  public static final String PARAM_ModificationDate = "modification-date";
  public static final String PARAM_ReadDate = "read-date";

  // HTML FORM PROTOCOL parameters
  public static final String PARAM_Size = "size";
  /**
   * Form field name that MultipartFormData uses as the parameter or upload key.
   */
  public static final String PARAM_Name = "name";

  public ContentDisposition()
  {
    super("Content-Disposition");

    // Limits escaping of parameter values to the special characters, so names and filenames keep
    // their other characters.
    params.setSpecialsOnlyEscaped(true);
  }

  public String getType()
  {
    return getArgument();
  }

  public void setType(String type)
  {
    if (type != null)
      setArgument( type );
  }

  /**
   * Null when the header has no name parameter; MultipartFormData then files the part under a null
   * key.
   */
  public String getDispositionName()
  {
    return getParameterValue(PARAM_Name);
  }

  /**
   * An empty filename="" gives "", not null, and MultipartFormData treats the two differently.
   */
  public String getFilename()
  {
    return getParameterValue(PARAM_Filename);
  }

  public void setFilename(String filename)
  {
    setParameterValue(PARAM_Filename, filename);
  }

  public String getCreationDate()
  {
    return getParameterValue(PARAM_CreationDate);
  }

  public String getModificationDate()
  {
    return getParameterValue(PARAM_ModificationDate);
  }

  public String getReadDate()
  {
    return getParameterValue(PARAM_ReadDate);
  }

/*
  FORM FIELDS
  -----------

    In general, the "Content-Disposition: form-data" header has a
    disposition type "form-data", and disposition parameters "name",
    and "filename".  From a form containing an input field of TYPE="FILE"
    named "user", the user selects two files, "file1" and "file2", to
    be sent with the form results.  The "body" part of this block would
    look like:

    Content-Type: multipart/mixed; boundary=AaB03x1

    --AaB03x1
    Content-Disposition: form-data; name="field1"
 
    Joe Blow
    --AaB03x1
    Content-Disposition: form-data; name="pics"
    Content-type: multipart/mixed; boundary=BbC04y1

    --BbC04y1
    Content-Disposition: attachment; filename="file1.txt"

    ... contents of file1.txt ...
    --BbC04y1
    Content-Disposition: attachment; filename="file2.gif"
    Content-type: image/gif
    Content-Disposition: attachment; filename="file2.gif"

    ...contents of file2.gif...
    --BbC04y1--
    --AaB03x1--

*/


} // class ContentDisposition
