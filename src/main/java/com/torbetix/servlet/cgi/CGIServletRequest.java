package com.torbetix.servlet.cgi;

import com.torbetix.core.ArgumentException;
import com.torbetix.protocols.NameValue;
import com.torbetix.protocols.ProtocolParseException;
import com.torbetix.protocols.http.HTTPURL;
import com.torbetix.protocols.http.URLParameters;
import com.torbetix.protocols.mime.ContentType;
import com.torbetix.servlet.TorbeTixServletInputStream;
import com.torbetix.util.List;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;
import java.security.Principal;

import javax.servlet.RequestDispatcher;

import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * This class provides an implementation of HttpServletRequest. This
 * implementation binds to a server using the CGI binding as specified by
 * <em>The WWW Common Gateway Interface Version 1.1</em>. The information
 * that an HttpServletRequest would expect is passed to the TorbeTix CGI server
 * adapter using a set of CGI environment variables which are trapped by the
 * constructor of this class.
 *
 */
public class CGIServletRequest implements HttpServletRequest {

  /**
   * The RCS revision of the file this class is based on
   */
  public static String RCS_REVISION = "$Revision: 1.5 $";

  /**
   * The collection of CGI environment variables
   */
  private CGIEnv env;

  /**
   * The stream providing request body data
   */
  private InputStream input;

  /**
   * Access to the body using getInputStream
   */
  private ServletInputStream inStream;

  /**
   * Access to the body using a BufferedReader
   */
  private BufferedReader bufStream;

  /**
   * A reference of the ServletContext. Mainly used for doing virtual-to-
   * real path mappings
   */
  private ServletContext context;

  /**
   * The collection of parameters parsed from the query string
   */
  private URLParameters params = new URLParameters();

  /**
   * The attributes set on this request
   */
  private Hashtable attributes = new Hashtable();

  /** 
   * The constructor is usually called from the protocol adapter, since it
   * makes only sense to use this class within the Torbetix Servlet Engine
   * @param context The ServletContext
   * @param env The collection of CGI environment variables for this request
   * @param input The stream providing access to the data frmo STDIN
   */
  CGIServletRequest(ServletContext context, CGIEnv env, InputStream input) {
    // Body wrappers start null; getInputStream and getReader use that null state to decide which
    // of the two has been claimed.
    String qs;
    // Init wrappers for stdin
    this.input = input;
    inStream   = null;
    bufStream  = null;

    // Trap the environment variables
    this.env = env;

    // Save a reference to the context
    this.context = context;

    // Populate parameter list
    if ((qs = env.getEnv("QUERY_STRING")) != null)
      try {
        // The query string is decoded as ISO-8859-1 so every byte maps to one char and back
        // unchanged; any parse failure is swallowed, leaving params with whatever had been parsed
        // so far.
        params.parse(qs.getBytes("ISO-8859-1"));
      }
      catch (UnsupportedEncodingException e) {
      }
      catch (ProtocolParseException e) {
      }
      catch (ArgumentException e) {
      }
  }

  /** 
   * Returns the length (in bytes) of the body of the message.
   *
   * @return The length of the body, or 0 if the length is unknown or invalid
   */
  public int getContentLength() {
    int ret = 0;
    String len;

    // A missing or non-numeric CONTENT_LENGTH both give 0, so callers cannot tell "empty body"
    // from "unknown length".
    if ((len = env.getEnv("CONTENT_LENGTH")) != null) {
      try {
        ret = Integer.parseInt(len);
      }
      catch (NumberFormatException e) {
      }
    }
    return ret;
  }

  /** 
   * Returns the MIME type of the body of the message. 
   *
   * @return The MIME type, or null if unknown
   */
  public String getContentType() {
    return env.getEnv("CONTENT_TYPE");
  }

  /** 
   * Retrieves the body of the message as binary data using a 
   *  TorbeTixServletInputStream.  Either this method or getReader may be called 
   *  to read the body, not both.
   *
   * @exception IllegalStateException If getReader has already been called
   * @return The input stream for reading the body of the message
   * @see javax.servlet.ServletInputStream
   */
  public synchronized ServletInputStream getInputStream() throws IOException {
    // The reader and the stream share one underlying input, so once a reader exists the binary
    // stream is refused.
    if (bufStream != null)
      throw new IllegalStateException("getReader already called");
    // The same stream object is returned on every call, so repeated calls do not lose bytes
    // already buffered.
    if (inStream == null)
      inStream = new TorbeTixServletInputStream(input);
    return inStream;
  }

  /** 
   * Retrieves the body of the message as character data using a 
   *  BufferedReader.  The reader translates the character data
   *  according to the character encoding used in the body.
   *  Either this method or getInputStream may be called to read the
   *  body, not both.
   *
   * @exception IllegalStateException If getInputStream has already been called
   * @return The input stream for reading the body of the message
   * @see javax.servlet.ServletInputStream
   */
  public BufferedReader getReader() throws IOException {
    if (bufStream == null) {
      // Mirror of the check in getInputStream; a second getReader call returns the existing reader
      // instead of throwing.
      if (inStream != null)
        throw new IllegalStateException("getInputStream already called");
      // Uses the body charset from CONTENT_TYPE, falling back to ISO-8859-1; an unknown charset
      // name surfaces here as UnsupportedEncodingException.
      bufStream = new BufferedReader(new InputStreamReader(input,
                                                           getCharacterEncoding()));
    }

    return bufStream;
  }

  /** 
   * Returns the character encoding used in the body of the message.
   *
   * @return The character encoding in the message body if present, "ISO-8859-1"
   *         otherwise
   */
  public String getCharacterEncoding() {
    String ret = null;

    // Try to get application specified character set
    String ct = env.getEnv("CONTENT_TYPE");
    // Any failure parsing the content type is ignored and treated as "no charset given".
    if (ct != null) {
      ContentType c = new ContentType();
      try {
        c.setValue(ct);
        ret = c.getParameterValue("charset");
      }
      catch(Exception e) {
      }
    }

    // If no character set specified, use ISO-8859-1 as default
    if (ret == null)
      ret = "ISO-8859-1";

    return ret;
  }

  /** 
   * Returns the protocol and version of the request. For example, if 
   * the request was made using HTTP/1.0, the version would 
   * be "HTTP/1.0."
   *
   * @return The protocol and version of the request
   */
  public String getProtocol() {
    return env.getEnv("SERVER_PROTOCOL");
  }

  /** 
   * <p>Returns the name of the scheme used to make this request such
   * as "http" or "https".
   * </p>
   * <p>In the TorbeTix CGI binding, the scheme is determined as follows:
   * <ol><li>The HTTPS environment variable is used, i.e. SSL is compiled 
   *         into the server</li>
   *     <li>The port field is used: All requests with port 443 are assumed to
   *         be HTTPS requests</li>
   *     <li>"http" is assumed</li>
   * </ol>
   * </p>
   *
   * @return The scheme used in the request
   */
  public String getScheme() {
    String ret = "http";
    String https = null;

    // Either check alone switches to https; a server on port 443 is reported as https even when
    // HTTPS is unset or "off".
    if (((https = env.getEnv("HTTPS")) != null) && (https.equals("on")))
      ret = "https";
    if (getServerPort() == HTTPURL.SECURE_DefaultPort)
      ret = "https";

    return ret;
  }

  /** 
   * Returns the host name of the server to which the request was sent,
   * taken from the SERVER_NAME CGI environment variable.
   *
   * @return The host name of the server
   */
  public String getServerName() {
    return env.getEnv("SERVER_NAME");
  }

  /** 
   * Returns the port number to which the request was sent,
   * taken from the SERVER_PORT CGI environment variable.
   *
   * @return The server port, or -1 if it is missing or invalid
   */
  public int getServerPort() {
    int ret = -1;
    try {
      // A missing SERVER_PORT gives null to parseInt, which throws NumberFormatException, so
      // absent and malformed ports both yield -1.
      ret = Integer.parseInt(env.getEnv("SERVER_PORT"));
    }
    catch(NumberFormatException e) {
    }
    return ret;
  }

  /** 
   * Returns the Internet Protocol (IP) address of the client 
   * that sent the request.
   *
   * @return The IP address of the remote client
   */
  public String getRemoteAddr() {
    return env.getEnv("REMOTE_ADDR");
  }

  /** 
   * Returns the fully qualified name of the client that sent the request.
   *
   * @return The fully qualified name of the remote client
   */
  public String getRemoteHost() {
    return env.getEnv("REMOTE_HOST");
  }

  /** 
   * @deprecated
   */
  public String getRealPath(String path) {
    return context.getRealPath(path);
  }

  /** 
   * Returns the value of a request parameter as a String,
   * or null if the parameter does not exist. 
   *
   * <p> You should only use this method when you are sure the parameter has only
   * one value. If the parameter might have more than one value, use
   * getParameterValues().
   *
   * <p> If you use this method with a multi-valued parameter,
   * the value returned is equal to the first value in the array
   * returned by getParameterValues.
   *
   * @param      name    the name of the parameter
   *
   * @return           the single value of the parameter
   *
   * @see              #getParameterValues
   *
   */
  public String getParameter(String name) {
    return params.getValue(name);
  }

  /** 
   * Returns an array of String objects containing all of the values the given
   * request parameter has, or null if the parameter does not exist.
   * 
   * <p> If the parameter has a single value, the array has a length
   * of 1.
   *
   * @param      name    the name of the parameter 
   *
   * @return             the value of the parameter
   *
   * @see                #getParameter
   *
   */
  public String[] getParameterValues(String name) {
    NameValue.List values = params.get(name);
    String ret[] = null;

    // An empty value list is reported as null, the same as an unknown name, never as a zero-length
    // array.
    if (values != null && values.size() > 0) {
      List.Iterator it = new List.Iterator();
      NameValue nv;
      int i = 0;

      ret = new String[values.size()];
      // Values are copied in list order, so ret[0] matches what getParameter returns for a
      // multi-valued name.
      while ((nv = values.next(it)) != null) {
        ret[i++] = nv.getValueISOLatin1();
      }
    }

    return ret;
  }

  /** 
   * Returns an Enumeration of String objects containing the names
   * of the parameters contained in this request.If the request has
   * no parameters, the method returns an empty Enumeration.
   *
   * @return an Enumeration of String objects, each String containing the name of 
   *        a request parameter 
   */
  public Enumeration getParameterNames() {
    return params.getNames();
  }

  /** 
   * Returns the named attribute set on this request, or null.
   */
  public Object getAttribute(String name) {
    return attributes.get(name);
  }

  public Enumeration getAttributeNames() {
    return attributes.keys();
  }

  public void setAttribute(String name, Object value) {
    attributes.put(name, value);
  }

  public void removeAttribute(String name) {
    attributes.remove(name);
  }

  /** 
   * Cookies are not supported by this binding.
   *
   * @return always an empty array
   */
  public Cookie[] getCookies() {
    return new Cookie[0];
  }

  /** 
   * Returns the name of the HTTP method with which this 
   * request was made, for example, GET, POST, or PUT.
   *
   * @return The HTTP method with which this request was made
   */
  public String getMethod() {
    return env.getEnv("REQUEST_METHOD");
  }

  /** 
   * Returns the request URI, built from the servlet path followed by
   * the extra path information, if any.
   *
   * @return The servlet path plus path info
   */
  public String getRequestURI() {
    String si = getServletPath();
    String pi = getPathInfo();
    // Without PATH_INFO the URI is just SCRIPT_NAME; if SCRIPT_NAME is null and PATH_INFO is set,
    // the result begins with "null".
    if (pi != null)
      si += pi;
    return si;
  }

  /** 
   * Returns the part of this request's URL that calls 
   * the servlet, taken from the SCRIPT_NAME CGI environment variable.
   *
   * @return The part of this request's URL that calls the servlet
   */
  public String getServletPath() {
    return env.getEnv("SCRIPT_NAME");
  }

  /** 
   * Returns any extra path information associated with 
   * the URL. The extra path information follows the 
   * servlet path but precedes the query string.
   *
   * @return Any extra path information associated with the URL,
   *         or null if no such information was specified in the
   *         request.
   */
  public String getPathInfo() {
    return env.getEnv("PATH_INFO");
  }

  /** 
   * Translates the virtual path information to the 
   * real path on the file system. If the extra path information
   * after the servlet name is /a/b/c.html, this method returns
   * the real path to the file a/b/c.html on disk.
   *
   * @return The path to the file corresponding to the virtual path,
   *         or null if there is no path info
   */
  public String getPathTranslated() {
    String ret = null;
    String pi = getPathInfo();

    // Path mapping goes through the context, so the result depends entirely on the context's
    // getRealPath.
    if (pi != null)
      ret = getRealPath(pi);

    return ret;
  }

  /** 
   * Returns the query string that is contained in the 
   * request URL after the path. This method returns 
   * null if the URL does not have a query string.
   *
   * @return The query string that is contained in the request URL,
   *         or null if there is no query string
   */
  public String getQueryString() {
    return env.getEnv("QUERY_STRING");
  }

  /** 
   * Returns the name of the user making this request, 
   * if security has been established, or null if not.
   *
   * @return The name of the user making the request,
   *         or null if it is not known
   */
  public String getRemoteUser() {
    return env.getEnv("REMOTE_USER");
  }

  /**
   * Returns the authentication scheme of this request.
   * This corresponds to the AUTH_TYPE CGI environment variable.
   *
   * @return The authentication scheme of this request
   * @see HttpServletRequest
   */
  public String getAuthType() {
    return env.getEnv("AUTH_TYPE");
  }

  /** 
   * Returns the value of the specified request header as a String.
   * If the request did not include a header of the specified name,
   * this method returns null.
   *
   * @param name The name of the header to look for
   * @return The value of the header, or null if none
   */
  public String getHeader(String name) {
    return env.getHeaderEnv(name);
  }
	
  /** 
   * Returns the value of the specified request header as an
   * int. If the request does not have a header of the
   * specified name, this method returns -1. If the header
   * can't be converted to an int, this method throws 
   * a NumberFormatException.
   *
   * @param name The name of the header to look for
   * @exception NumberFormatException if the header can't be converted to an int
   * @return The value of the header converted to an int, or -1 if none
   */
  public int getIntHeader(String name) {
    int ret = -1;

    String h = getHeader(name);
    // A present but non-numeric header propagates NumberFormatException to the caller, while a
    // missing header gives -1.
    if (h != null)
      ret = Integer.parseInt(h);
	
		return ret;
  }

  /** 
   * Returns the value of the specified request header as a
   * long value that represents a Date object. Use this 
   * method with headers that contain dates, such as 
   * "If-Modified-Since".
   *
   * <p>The date is returned as 
   * the number of milliseconds since January 1, 1970 GMT.
   *
   * <p>If the request did not have a header of the specified name,
   * this method returns -1. If the header can't be converted 
   * to a date, the method throws an IllegalArgumentException.
   *
   * @param name the name of the header requested
   * @return a long value representing the date specified in the
   *         header expressed as the number of milliseconds
   *         since January 1, 1970 GMT, or -1 if the named header
   *         was not included with the reqest
   * @exception IllegalArgumentException If the header value cannot be
   *                                     converted to a date
   */
  public long getDateHeader(String name) {
    long ret	= -1;
    String h	= getHeader(name);

    if (h == null)
      ret = -1;
    else {
      // Three date layouts are tried in turn; only when all three fail is IllegalArgumentException
      // thrown carrying the raw header value.
      DateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
      try {
        ret = format.parse(h).getTime();
      }
      catch (ParseException e1) {
        // Second attempt uses the dashed day-month-two-digit-year layout, e.g. "Sunday, 06-Nov-94
        // 08:49:37 GMT".
        format = new SimpleDateFormat("EEEEEE, dd-MMM-yy HH:mm:ss zzz", Locale.US);
        try {
          ret = format.parse(h).getTime();
        }
        catch (ParseException e2) {
          // Last attempt uses the layout without a zone, e.g. "Sun Nov 6 08:49:37 1994", which is
          // parsed in the JVM's default time zone.
          format = new SimpleDateFormat("EEE MMMM d HH:mm:ss yyyy", Locale.US);
          try {
            ret = format.parse(h).getTime();
          }
          catch (ParseException e3) {
            throw new IllegalArgumentException(h);
          }
        }
      }
    }

    return ret;
  }

  /** 
   * Returns an enumeration of all the header names this 
   * request contains.
   *
   * @return enumeration of all the header names sent with this request
   */
  public Enumeration getHeaderNames() {
    return env.getHeaderNames();
  }

  /** 
   * <b>Unimplemented Method</b>
   *
   * Sessions are not supported by this binding.
   *
   * @return always null
   */
  public HttpSession getSession(boolean create) {
    return null;
  }

  /** 
   * Sessions are not supported by this binding.
   *
   * @return always null
   */
  public String getRequestedSessionId() {
    return null;
  }

  /** 
   * Sessions are not supported by this binding.
   * @return always false
   */
  public boolean isRequestedSessionIdValid() {
    return false;
  }

  /** 
   * Sessions are not supported by this binding.
   * @return always false
   */
  public boolean isRequestedSessionIdFromCookie() {
    return false;
  }

  /** 
   * Sessions are not supported by this binding.
   * @return always false
   */
  public boolean isRequestedSessionIdFromUrl() {
    return false;
  }

  /** 
   * Sessions are not supported by this binding.
   * @return always false
   */
  public boolean isRequestedSessionIdFromURL() {
    return false;
  }

  /** 
   * Sessions are not supported by this binding.
   * @return always null
   */
  public HttpSession getSession() {
    return getSession(true);
  }

  /** 
   * The CGI binding runs one program for the whole server: the context path is empty.
   */
  public String getContextPath() {
    return "";
  }

  /** 
   * Returns the values of the named header: CGI passes at most one.
   */
  public Enumeration getHeaders(String name) {
    Vector values = new Vector();
    String h = getHeader(name);

    if (h != null)
      values.addElement(h);
    return values.elements();
  }

  /** 
   * Accept-Language is not read by this binding.
   * @return always the server's default locale
   */
  public Locale getLocale() {
    return Locale.getDefault();
  }

  public Enumeration getLocales() {
    Vector locales = new Vector();

    locales.addElement(getLocale());
    return locales.elements();
  }

  /** 
   * Dispatching is not supported by this binding.
   * @return always null
   */
  public RequestDispatcher getRequestDispatcher(String path) {
    return null;
  }

  /** 
   * Returns the user the web server authenticated (REMOTE_USER), or null.
   */
  public Principal getUserPrincipal() {
    final String user = getRemoteUser();

    if (user == null)
      return null;
    return new Principal() {
      public String getName() {
        return user;
      }
    };
  }

  /** 
   * Roles are not supported by this binding.
   * @return always false
   */
  public boolean isUserInRole(String role) {
    return false;
  }

  /** 
   * Returns true if the request came over HTTPS (see getScheme).
   */
  public boolean isSecure() {
    return "https".equals(getScheme());
  }
}
