package com.torbetix.protocols.http;

import com.torbetix.io.UtilInputStream;
import com.torbetix.protocols.NameValue;
import com.torbetix.protocols.ProtocolParseException;
import com.torbetix.protocols.mime.MIMEException;
import com.torbetix.protocols.mime.MIMEParseException;
import com.torbetix.protocols.mime.TextPart;
import com.torbetix.util.StringList;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Handles content received in a Post from a Web browser following a 'submit'.
 * Used by the HTML FORM Tag.
 */

public class FormData
        extends
            TextPart
{

/** Version control header */
public static String RCS_REVISION = "$Revision: 1.8 $";
    
/**
 * Replaced wholesale by the second constructor; clearParameters and parsing act on whichever
 * instance is current.
 */
private URLParameters     parameters;

private static String CONTENTTYPE_FormData = "application/x-www-form-urlencoded";


public
FormData()
{
    // Passes true to TextPart; the content type is set right after.
    super(true);
    parameters = new URLParameters();

    try {
        // Must run after super so contentType exists.
        contentType.setType(CONTENTTYPE_FormData);
    } catch (MIMEParseException e) {
        // do nothing (this can't fail since the content type
        // is correctly formed)
    }
}

public
FormData(URLParameters parameters)
{
    // Runs the default constructor first so the content type is set, then discards its empty
    // parameter list for the one supplied.
    this();
    this.parameters = parameters;
}

public static StringList getHandledContentTypes()
{
    StringList contentTypes;

    contentTypes = new StringList();
    contentTypes.append(CONTENTTYPE_FormData);
    // also accept the variant without the "x-" prefix
    contentTypes.append("application/www-form-urlencoded");

    return contentTypes;
}

public NameValue addParameter(String name)
{
    return parameters.add(name);
}

public NameValue.List getParameterValues(String name)
{
    return parameters.get(name);
}

public boolean removeParameter(String name)
{
    NameValue.List p;

    p = parameters.remove(name);

    return (p == null) ? false : true;
}

public void clearParameters()
{
    parameters.clear();
}

public URLParameters getParameters()
{
    return parameters;
}

protected void parseInternal(UtilInputStream prb)
        throws
            MIMEException,
            MIMEParseException,
            IOException
{
    // Cleared first so repeated parses do not accumulate parameters from earlier bodies.
    parameters.clear();
    try {
        parameters.parse(prb);
    } catch (ProtocolParseException e) {
        // ProtocolParseException is wrapped so callers only see MIME exception types.
        throw new MIMEParseException(e, "failed to parse");
    }
}

protected void produceInternal(OutputStream os)
        throws
            MIMEException,
            IOException
{
    parameters.output(os);
}

} // class FormData
