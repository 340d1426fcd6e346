package com.torbetix.protocols.http;

import com.torbetix.core.ArgumentException;
import com.torbetix.util.Debug;
import com.torbetix.util.List;

/**
 * Represents a store of Cookies.
 * The Cookie Store is a cache/store of cookies. It is currently kept
 * in memory. As such the Cookie Store will primarily deal with Session Cookies.
 * <p>
 * Tasks of the Cookie Store are to allow cookies to be cached and to add any such cached
 * cookies to a request.
 * <p>
 * Uses
 * When an Agent constructs an HTTP Request the ONLY time cookies are obtained from
 * the CookieStore to add to the request is in the call to 'addTo(..)'.
 * <p>
 * Any cookies received in response to the request are added to the CookieStore in the
 * call to 'setFrom(..)'. Once the cookies are added they will be used for any future
 * HTTP requests.
 */
public class CookieStore
{
    
    /** Version control header */
    public static String RCS_REVISION = "$Revision: 1.7 $";

    /**
     * Ordered so that, for a given cookie name, more specific entries sit before less specific
     * ones.
     */
    SetCookieField.List store;


public CookieStore()
{
    super();
    store = new SetCookieField.List();
}

/**
 * Adds the cookies set in the specified response to the store.
 * Cookies without a domain get the specified host, cookies without
 * a path get "/". Cookies whose domain does not match the host are ignored.
 */
public void setFrom(HTTPResponse resp, String host)
{
    SetCookieField.List set;
    SetCookieField cookie;
    List.Iterator iter;

    set = resp.getSetCookieRequests();
    if ((set != null) && (set.size() > 0)) {
        /* set domain values if some aren't set */
        String defDomain = host;
        iter = set.getIterator();
        while ((cookie = set.next(iter)) != null) {
            if (cookie.getDomain() == null) {
                if (defDomain == null) {
                    Debug.println("CookieStore: ignoring " + cookie.getCookieName() + ", no domain");
                    continue;
                }
                cookie.setDomain(defDomain);
            } else if ((host == null) || !domainMatches(stripPort(host), stripPort(cookie.getDomain()))
                    || (!stripPort(host).equalsIgnoreCase(stripPort(cookie.getDomain()))
                        && (stripPort(cookie.getDomain()).substring(1).indexOf('.') == -1))) {
                Debug.println("CookieStore: ignoring " + cookie.getCookieName() + ", " + cookie.getDomain());
                continue;
            }
            if (cookie.getPath() == null) {
                cookie.setPath("/");
            }
            Debug.println("CookieStore: adding " + cookie.getCookieName() + ", " + cookie.getPath() + ", " + cookie.getDomain());
            this.addToStore(cookie);
        }
    }
}
/**
 * Add the specified cookie to the store.
 * <p>
 * A cookie with the same name, domain and path as a stored one replaces
 * that cookie's value and secure flag. A cookie that is more specific than
 * a stored cookie of the same name (longer path, explicit port, or a domain
 * ending with the stored domain) is inserted before it, so the most specific
 * cookies come first. Otherwise the cookie is appended.
 */
synchronized
private void addToStore(SetCookieField add)
{
    SetCookieField compare;
    List.Iterator iter;
    String domainA;
    String domainB;
    String pathA;
    String pathB;
    boolean addCookie;

    addCookie = false;
    iter = store.getIterator();
    // Restarted explicitly so the scan always begins at the head of the store.
    iter.restart();
    while ((compare = store.next(iter)) != null) {
        // if goes through complete list and still addCookie is false then
        // must add at end of list
        if (compare.getCookieName().equals(add.getCookieName())) {
            domainA = compare.getDomain();
            pathA = compare.getPath();
            domainB = add.getDomain();
            pathB = add.getPath();
            // Domain and path are assumed non-null here; setFrom guarantees this for every cookie
            // it adds.
            if (domainA.equals(domainB)) {
                if (pathA.equals(pathB)) {
                    Debug.println("addToStore: Cookie present");
                    addCookie = true;
                    // cookie already exists, replace it.
                    try {
                        compare.setCookieValue(add.getCookieValue());
                        compare.setSecureOnly(add.isSecureOnly());
                    } catch (ArgumentException ae) {
                    }
                    break;
                } else if (pathB.startsWith(pathA)) {
                    // paths don't match but pathB contains more detail so insert
                    // just before pathA
                    Debug.println("addToStore: path detail");
                    addCookie = true;
                    store.insertBefore(add, iter);
                    break;
                }
            } else if ((domainB.indexOf(":") != -1) && (domainA.indexOf(":") == -1)) {
                // domainB contains more detail than domain A
                Debug.println("addToStore: port detail");
                addCookie = true;
                store.insertBefore(add, iter);
                break;
            } else if (domainB.endsWith(domainA)) {
                Debug.println("addToStore: domain detail");
                addCookie = true;
                store.insertBefore(add, iter);
                break;
            }
        }
    }

    if (!addCookie) {
        Debug.println("addToStore: New Cookies");
        store.append(add);
    }
}
    
/**
 * Adds to the specified request every stored cookie whose domain matches the
 * request's host and port and whose path is a prefix of the request's path.
 * Secure-only cookies are added only to HTTPS requests.
 */
public void addTo(HTTPRequest request)
{
    SetCookieField cookie;
    List.Iterator iterator;
    String requestDomain;
    boolean isSecure;
    String requestPath;

    iterator = null;
    // The return value is unused; the cookie field is reached only through addCookie below.
    request.getCookies();
    iterator = store.getIterator();
    cookie = null;

    requestDomain = request.getHostAndPort();
    // the SECURE connection type is HTTPS
    isSecure = request.getConnectionType() == HTTPRequest.SECURE;
    requestPath = request.getPath();
    purgeList();
    // add domain:port to the domain (if necessary)
    if (requestDomain.indexOf(":") == -1) {
        // Both sides get an explicit port so "host" and "host:80" compare equal when the request
        // port is 80.
        requestDomain = requestDomain + ":" + String.valueOf(request.getPort());
    }
    Debug.println("Checking: " + requestDomain + ", path: " + requestPath + ", secure: " + isSecure);
    while ((cookie = store.next(iterator)) != null) {
        if (!isSecure && cookie.isSecureOnly()) {
            // don't add, can't send cookie over regular protocols
            continue;
        }
        String cookieDomain = cookie.getDomain();
        // if domain and no port then add the port from the url
        if (cookieDomain.indexOf(":") == -1) {
            cookieDomain = cookieDomain + ":" + String.valueOf(request.getPort());
        }
        // Path matching is a plain prefix test: "/app" also matches "/application".
        if (domainMatches(requestDomain, cookieDomain) && requestPath.startsWith(cookie.getPath())) {
            try {
            request.addCookie(cookie.getCookieName(), cookie.getCookieValue());
            Debug.println("CookieStore: using " + cookie.getCookieName());
            } catch (ArgumentException ae) {
            }
        }
    }
}

private void purgeList()
{
}

/**
 * Returns true if the host equals the domain or ends with it at a '.' boundary.
 * A leading '.' on the domain is ignored.
 */
private static boolean domainMatches(String host, String domain)
{
    String h = host.toLowerCase();
    String d = domain.toLowerCase();
    if (d.startsWith(".")) {
        d = d.substring(1);
    }
    if (d.length() == 0) {
        return false;
    }
    if (h.equals(d)) {
        return true;
    }
    // The boundary check prevents "badexample.com" matching "example.com"; the index is valid
    // because h is longer than d at this point.
    return h.endsWith(d) && (h.charAt(h.length() - d.length() - 1) == '.');
}

private static String stripPort(String hostAndPort)
{
    int ind = hostAndPort.indexOf(":");
    return (ind == -1) ? hostAndPort : hostAndPort.substring(0, ind);
}
    

} // CookieStore
