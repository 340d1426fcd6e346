package com.torbetix.protocols.http;

import com.torbetix.core.ArgumentException;
import com.torbetix.io.UtilInputStream;
import com.torbetix.protocols.NameValueIOBased;
import com.torbetix.protocols.ProtocolParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * An HTTP request header Cookie field: a list of cookies written as
 * <code>name=value; name2=value2</code>.
 */
public class CookieField extends NameValueIOBased
{
/** Version control header */
public static String RCS_REVISION = "$Revision: 1.1 $";

/** Cookie names and values, in the order they were added */
protected Vector names = new Vector();
protected Vector values = new Vector();

public CookieField(String name)
{
    super(name);
}

/**
 * Add a cookie to this field.
 * @throws ArgumentException if the name is empty or either part holds a
 *         character that would break the header (';', ',', '=' in the name, white space)
 */
public void addCookie(String name, String value)
            throws
                ArgumentException
{
    // A name ends at the first '=' and cookies are split on ';', so names may not hold either. An
    // empty name is refused because parseValue drops entries with eq == 0.
    if (name == null || name.length() == 0 || hasBadChar(name, ";,= \t\r\n")) {
        throw new ArgumentException("CookieField: invalid cookie name '" + name + "'");
    }
    // A value may be empty. It may hold '=', because parsing splits only at the first one: "a=b=c"
    // reads back as name "a" with value "b=c".
    if (value == null || hasBadChar(value, ";, \t\r\n")) {
        throw new ArgumentException("CookieField: invalid value for cookie " + name);
    }
    names.addElement(name);
    values.addElement(value);
    // the produced value must be made again
    this.value = null;
}

static boolean hasBadChar(String str, String bad)
{
    for (int i = 0; i < str.length(); i++) {
        if (bad.indexOf(str.charAt(i)) != -1) {
            return true;
        }
    }
    return false;
}

/**
 * Reads the rest of the stream as an ISO Latin-1 string.
 */
static String readAll(UtilInputStream in)
            throws
                ProtocolParseException
{
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte[] buffer = new byte[256];
    int count;

    try {
        while ((count = in.read(buffer)) != -1) {
            bos.write(buffer, 0, count);
        }
        // ISO-8859-1 maps each byte to one char, so any byte sequence decodes with nothing lost.
        return bos.toString("ISO-8859-1");
    } catch (IOException e) {
        throw new ProtocolParseException(e, "Failed reading cookie header");
    }
}

/**
 * Parse the specified header value.
 */
public void parseValue(UtilInputStream in)
            throws
                ProtocolParseException
{
    // Entries with no '=' or an empty name, such as "flag" or "=x", are skipped. Parsed cookies
    // are appended after any already held.
    String[] cookies = readAll(in).split(";");

    for (int i = 0; i < cookies.length; i++) {
        String cookie = cookies[i].trim();
        int eq = cookie.indexOf('=');

        if (eq > 0) {
            names.addElement(cookie.substring(0, eq).trim());
            values.addElement(cookie.substring(eq + 1).trim());
        }
    }
}

/**
 * Output to the specified stream the value for this header.
 */
public void outputValue(OutputStream os)
            throws
                IOException
{
    // With no cookies, nothing is written.
    for (int i = 0; i < names.size(); i++) {
        if (i > 0) {
            os.write("; ".getBytes("ISO-8859-1"));
        }
        os.write((names.elementAt(i) + "=" + values.elementAt(i)).getBytes("ISO-8859-1"));
    }
}

} // class CookieField
