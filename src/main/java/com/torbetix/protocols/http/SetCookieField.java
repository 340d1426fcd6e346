package com.torbetix.protocols.http;

import com.torbetix.core.ArgumentException;
import com.torbetix.io.UtilInputStream;
import com.torbetix.protocols.NameValueIOBased;
import com.torbetix.protocols.ProtocolParseException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An HTTP response header Set-Cookie field: one cookie with its attributes,
 * <code>name=value; expires=Wed, 09 Jun 2021 10:18:14 GMT; path=/; domain=host; secure</code>.
 * A Set-Cookie field is never split on commas, since the Expires date holds one.
 */
public class SetCookieField extends NameValueIOBased
{
/** Version control header */
public static String RCS_REVISION = "$Revision: 1.1 $";

private String cookieName;
private String cookieValue;
private String expires;
private String domain;
private String path;
private boolean secureOnly;

public SetCookieField(String name)
{
    super(name);
}

public String getCookieName()
{
    return cookieName;
}

public String getCookieValue()
{
    return cookieValue;
}

/**
 * Set the value of the cookie.
 * @throws ArgumentException if the value would break the header
 */
public void setCookieValue(String cookieValue)
            throws
                ArgumentException
{
    // This is the same value rule as CookieField.addCookie. The message uses the current
    // cookieName, which may still be null.
    if (cookieValue == null || CookieField.hasBadChar(cookieValue, ";, \t\r\n")) {
        throw new ArgumentException("SetCookieField: invalid value for cookie " + cookieName);
    }
    this.cookieValue = cookieValue;
    this.value = null;
}

public String getDomain()
{
    return domain;
}

public void setDomain(String domain)
{
    this.domain = domain;
    this.value = null;
}

public String getPath()
{
    return path;
}

public void setPath(String path)
{
    this.path = path;
    this.value = null;
}

public boolean isSecureOnly()
{
    return secureOnly;
}

public void setSecureOnly(boolean secureOnly)
{
    this.secureOnly = secureOnly;
    this.value = null;
}

/**
 * Parse the specified header value: the cookie's name and value, then its attributes.
 * Attributes other than expires, path, domain and secure are ignored.
 */
public void parseValue(UtilInputStream in)
            throws
                ProtocolParseException
{
    // Splits only on ';', so the comma inside an Expires date stays within its attribute. split
    // always returns at least one element, so parts[0] exists even for empty input.
    String[] parts = CookieField.readAll(in).split(";");
    int eq = parts[0].indexOf('=');

    // -1 means there is no '=' and 0 means an empty name such as "=v". An empty header also ends
    // here.
    if (eq <= 0) {
        throw new ProtocolParseException("Set-Cookie without a cookie name: " + parts[0]);
    }
    cookieName = parts[0].substring(0, eq).trim();
    cookieValue = parts[0].substring(eq + 1).trim();
    for (int i = 1; i < parts.length; i++) {
        String attr = parts[i].trim();
        String attrValue = null;

        // An attribute without '=', such as "secure", keeps a null value. A bare "path" therefore
        // sets path to null.
        eq = attr.indexOf('=');
        if (eq != -1) {
            attrValue = attr.substring(eq + 1).trim();
            attr = attr.substring(0, eq).trim();
        }
        // Attribute names match in any case, so "Expires" and "EXPIRES" both count.
        if (attr.equalsIgnoreCase("expires")) {
            expires = attrValue;
        } else if (attr.equalsIgnoreCase("path")) {
            path = attrValue;
        } else if (attr.equalsIgnoreCase("domain")) {
            domain = attrValue;
        } else if (attr.equalsIgnoreCase("secure")) {
            secureOnly = true;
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
    StringBuffer out = new StringBuffer();

    // Attributes are always written in the order expires, path, domain, secure, whatever order
    // they were parsed in, and null ones are left out. For example, name "id", value "7" and path
    // "/" give "id=7; path=/".
    out.append(cookieName).append('=').append(cookieValue);
    if (expires != null) {
        out.append("; expires=").append(expires);
    }
    if (path != null) {
        out.append("; path=").append(path);
    }
    if (domain != null) {
        out.append("; domain=").append(domain);
    }
    if (secureOnly) {
        out.append("; secure");
    }
    os.write(out.toString().getBytes("ISO-8859-1"));
}

/**
 * A list of Set-Cookie fields.
 */
public static class List
        extends
            com.torbetix.util.List
{
public List()
{
}

public void append(SetCookieField cookie)
{
    appendItem(cookie);
}

public SetCookieField next(Iterator iter)
{
    return (SetCookieField) nextItem(iter);
}

public Iterator getIterator()
{
    return new Iterator();
}

/**
 * Insert the cookie before the one the iterator last returned.
 */
public void insertBefore(SetCookieField cookie, Iterator iter)
{
    insertItemBefore(cookie, iter);
}

} // class List

} // class SetCookieField
