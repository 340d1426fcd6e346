/*
 * Extends the MIME header set with HTTP-specific handling: getNewNameValueInstance makes Cookie,
 * Set-Cookie and Accept-Language headers into their typed field classes, matching names
 * case-insensitively, and add reuses an existing Cookie or Accept-Language field instead of
 * creating another. The getters then cast or filter those typed fields.
 */
package com.torbetix.protocols.http;

import com.torbetix.protocols.NameValue;
import com.torbetix.protocols.mime.MIMEHeaders;
import com.torbetix.util.List;

public class HTTPHeaders
        extends
            MIMEHeaders
{

/** Version control header */
public static String RCS_REVISION = "$Revision: 1.7 $";
public static final String SET_Cookie         = "Set-Cookie";
public static final String COOKIE             = "Cookie";
public static final String ACCEPT_Language  = "Accept-Language";



public HTTPHeaders()
{
}

/**
 * Returns the Cookie header field received in a Request.
 */
public CookieField getCookies()
{
    return (CookieField) getFirst(COOKIE);
}

/**
 * Returns the Set-Cookie header fields received in a Response, or null if there are none.
 */
public SetCookieField.List getSetCookieRequests()
{
    SetCookieField.List result;
    NameValue.List cookieHeaders;

    result = null;

    // Only entries that are SetCookieField instances are kept; an empty result becomes null so
    // callers test one case.
    cookieHeaders = get(SET_Cookie);
    if (cookieHeaders != null) {
        List.Iterator iterator;
        NameValue cookie;

        iterator = cookieHeaders.getIterator();
        result = new SetCookieField.List();
        while ((cookie = cookieHeaders.next(iterator)) != null) {
            if (cookie instanceof SetCookieField) {
                result.append((SetCookieField) cookie);
            }
        }

        if (result.size() == 0) {
            result = null;
        }
    }

    return result;
}

public AcceptLanguageField getAcceptableLanguages()
{
    return (AcceptLanguageField) getFirst(ACCEPT_Language);
}

public NameValue add(String name)
{
    NameValue value;

    value = null;
    if (name != null) {
        String hashName;

        hashName = name.toLowerCase();
        // For these two names a repeated header goes to the first existing field, so its values
        // accumulate in one object; Set-Cookie is not merged and each gets its own field.
        if (hashName.equals(COOKIE.toLowerCase()) || hashName.equals(ACCEPT_Language.toLowerCase())) {
            NameValue.List list;

            list = get(name);
            if (list != null) {
                value = list.first();
            }
        }
    }
    if (value == null) {
        value = super.add(name);
    }

    return value;
}

protected NameValue getNewNameValueInstance(String name)
{
    NameValue value;

    value = null;
    String hashName = getHashName(name);
    // Each name is compared with the lowercased constant, so "accept-language" and
    // "Accept-Language" both give an AcceptLanguageField; other names use the parent's factory.
    if (hashName.equals(COOKIE.toLowerCase())) {
        value = new CookieField(name);
    }
    if (hashName.equals(SET_Cookie.toLowerCase())) {
        value = new SetCookieField(name);
    }
    if (hashName.equals(ACCEPT_Language.toLowerCase())) {
        value = new AcceptLanguageField(name);
    }
    if (value == null) {
        value = super.getNewNameValueInstance(name);
    }

    return value;
}

} // class HTTPHeaders
