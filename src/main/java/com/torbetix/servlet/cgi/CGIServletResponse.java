package com.torbetix.servlet.cgi;

import com.torbetix.protocols.ProtocolParseException;
import com.torbetix.protocols.http.HTTPHeaders;
import com.torbetix.servlet.TorbeTixServletOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * This class provides an implementation of HttpServletResponse. This
 * implementation binds to a server using the CGI binding as specified by
 * <em>The WWW Common Gateway Interface Version 1.1</em>. The information
 * that an HttpServletResponse would expect is passed to the TorbeTix CGI server
 * adapter using a set of return headers and a body written to stdout
 *
 */
public class CGIServletResponse implements HttpServletResponse {

  /**
   * The RCS revision of the file this class is based on
   */
  public static String RCS_REVISION = "$Revision: 1.5 $";

  /**
   * The HTTP status header
   */
  private static String HTTP_Status = "Status";

  /**
   * The HTTP location header
   */
  private static String HTTP_Location = "Location";

  /**
   * The collection of CGI environment variables
   */
  private CGIEnv env;

  /**
   * The output stream for the response headers and body
   */
  private OutputStream output;

  /**
   * The buffer collecting the body before it is sent
   */
  private ByteArrayOutputStream outData;

  /**
   * The servlet context we refer to
   */
  private ServletContext context;

  /**
   * The collection of response headers, initially empty
   */
  private HTTPHeaders headers = new HTTPHeaders();

  /**
   * The servlet output stream which gets returned to the servlet container
   */
  private ServletOutputStream servOut;

  /**
   * A PrintWriter used as an abstraction for a text printing stream
   */
  private PrintWriter printOut;

  /**
   * Flagging if the response has already been sent to the output stream
   */
  private boolean responseDone  = false;

  /**
   * Informs internal routines if the real body shall be sent to the output
   * stream
   */
  private boolean sendContent = true;

  /**
   * The locale of the response, null until set
   */
  private Locale locale;

  /** 
   * The constructor is usually called from the protocol adapter, since it
   * makes only sense to use this class within the Torbetix Servlet Engine
   *
   * @param context The servlet context
   * @param env The collection of CGI environment variables
   * @param output The output stream for headers and data
   */
  CGIServletResponse(ServletContext context, CGIEnv env, OutputStream output) {
    this.env    = env;
    this.output = output;
    this.context = context;

    // Every response starts as "200 OK" so a servlet that never sets a status still emits a valid
    // Status header.
    setStatus(HttpServletResponse.SC_OK);
  }

  /** 
   * Returns a ServletOutputStream suitable for writing binary 
   * data in the response. The data is buffered until the
   * response is done.
   *
   * <p>Either this method or getWriter may be called 
   * to write the body, not both.
   *
   * @return a ServletOutputStream for writing binary data 
   * @exception IllegalStateException if the getWriter method 
   *            has been called on this response 
   * @see javax.servlet.ServletOutputStream
   */
  synchronized 
  public ServletOutputStream getOutputStream() throws IOException {
    if (printOut != null)
      throw(new IllegalStateException("getWriter already called"));
    // The body is buffered in memory in full and only written out by responseDone, so headers can
    // change until then.
    if (servOut == null) {
      outData = new ByteArrayOutputStream();
      servOut = new TorbeTixServletOutputStream(outData);
    }
		return servOut;
  }

  /** 
   * Returns a PrintWriter object that can 
   * send character text to the client. The
   * PrintWriter uses the character encoding
   * returned by getCharacterEncoding().
   * <p>Either this method or getOutputStream may be called 
   * to write the body, not both.
   *
   * @return a PrintWriter object that can return character data to the client
   * @exception IllegalStateException if the getOutputStream method
   *             has already been called for this response object
   *
   * @see #getOutputStream
   * @see #getCharacterEncoding
   *
   */
  synchronized 
  public PrintWriter getWriter() throws IOException {
		if (printOut == null) {
      // Checked before getOutputStream is called below, because after that servOut is set and the
      // writer would otherwise see its own stream.
      if (servOut != null)
        throw(new IllegalStateException("getOutputStream already called"));
      // The encoding is fixed when the writer is created, so setContentType must come first for a
      // charset to take effect.
      printOut = new PrintWriter(new OutputStreamWriter(getOutputStream(),
                                                        getCharacterEncoding()));
    }
    return printOut;
  }

  /** 
   * Returns the character encoding used for the body sent in this response,
   * taken from the charset parameter of the content type.
   * If no character encoding has been specified, ISO-8859-1 is returned.
   *
   * @return a String specifying the character encoding, for example,
   *         ISO-8859-1
   *
   * @see #setContentType
   *
   */
  public String getCharacterEncoding() {
    String ret = null;
		
		// Reads the charset from the content type currently held in the headers; defaults to
		// ISO-8859-1 when none is set.
		ret = headers.getContentType().getParameterValue("charset");
    if (ret == null)
      ret = "ISO-8859-1";

    return ret;
  }

  // Cookies are not supported; the cookie is ignored
  public void addCookie(Cookie cookie) {
  }

  /** 
   * Returns a boolean indicating whether the 
   * named response header has already been set. 
   *
   * @param name the header name
   * @return true if the named response header 
   *         has already been set;
   *	     false otherwise
   */
  public boolean containsHeader(String name) {
    if (headers.get(name) == null)
      return false;
    else
      return true;
  }

  /** 
   * Sets the content type of the response being sent to
   * the client. The content type may include the type of
   * character encoding used, for example,
   * <code>text/html; charset=Shift_JIS</code>.
   * If obtaining a <code>PrintWriter</code> from <code>getWriter()</code>,
   * you must call this method before <code>getWriter()</code>.
   *
   * @param type a String specifying the Mime type
   *		 of the content
   *
   * @see #getOutputStream
   * @see #getWriter
   *
   */
  public void setContentType(String type) {
    try {
      headers.getContentType().setValueISOLatin1(type);
    }
    catch (ProtocolParseException e) {
      // A content type that cannot be parsed is reported as IllegalStateException, which is
      // unchecked, so callers need no try block.
      throw new IllegalStateException("Invalid content-type");
    }
  }

  /** 
   * Sets the length of the content of the response
   * being sent to the client. In HTTP servlets, this method
   * sets the HTTP Content-Length header.
   * <p>This method is only implemented properly if all data
   * is buffered inside the Servlet Engine.</p>
   *
   * @param len an integer specifying the length of the
   *            content being returned to the client; sets
   *		the Content-Length header
   */
  public void setContentLength(int len) {
    headers.setContentLength(len);
  }

  /** 
   * Sets a response header with the given name
   * and value. If the header had already been set, the new value
   * overwrites the previous one.
   *
   * @param name the name of the header
   * @param value the header value
   */
  public void setHeader(String name, String value) {
    try {
      headers.setValue(name, value);
    }
    catch (ProtocolParseException e) {
      throw new IllegalStateException("Invalid format headerfield");
    }
  }

  /** 
   * Sets a response header with the given name and
   * integer value.  If the header had already been 
   * set, the new value overwrites the previous one.
   * The <code>containsHeader</code> method can be 
   * used to test for the presence of a header before
   * setting its value.
   *
   * @param name the name of the header
   * @param value an integer specifying the header value
   *
   * @see #setHeader
   */
  public void setIntHeader(String name, int value) {
    try {
      headers.setIntValue(name, value);
    }
    catch (ProtocolParseException e) {
      throw new IllegalStateException("Invalid format headerfield");
    }
  }

  /** 
   * Sets a response header with the given name and
   * date value. If the header had already been 
   * set, the new value overwrites the previous one.
   *
   * @param name the name of the header
   * @param date the date value in milliseconds since the epoch
   *
   * @see #setHeader
   */
  public void setDateHeader(String name, long date) {
    try {
      headers.setDateValue(name, date);
    }
    catch (ProtocolParseException e) {
      throw new IllegalStateException("Invalid format headerfield");
    }
  }

  /** 
   * <b>
   * Unimplemented method.
   * </b>
   * <p>
   * Session tracking is not supported, so the URL is returned unchanged.
   * </p>
   *
   * @param url the url to be encoded.
   * @return the unchanged URL
   */
  public String encodeUrl(String url) {
    return url;
  }

  /** 
   * <b>
   * Unimplemented method.
   * </b>
   * <p>
   * Session tracking is not supported, so the URL is returned unchanged.
   * </p>
   *
   * @param url the url to be encoded.
   * @return the unchanged URL
   * @see #sendRedirect
   */ 
  public String encodeRedirectUrl(String url) {
    return url;
  }

  /** 
   * Sets the status code for this response, using the standard
   * reason phrase for the code.
   *
   * @param statusCode the status code
   *
   * @see #sendError
   * @see #sendRedirect
   */
  public void setStatus(int statusCode) {
    setStatus(statusCode, lookupCode(statusCode));
  }

  /** 
   * Sets the status code and a message for this response.
   *
   * @param statusCode the status code
   * @param reason the status message, may be null
   *
   * @see #sendError
   */
  public void setStatus(int statusCode, String reason) {
    // Status header value is the code followed by the reason, e.g. 404 and "Not Found" become "404
    // Not Found"; a null reason leaves just "404".
    String sv = String.valueOf(statusCode);
    if (reason != null)
      sv += " " + reason;

    try {
      headers.setValue(HTTP_Status, sv);
    }
    catch (ProtocolParseException e) {
      throw new IllegalStateException("Setting of status failed");
    }       
  }

  /** 
   * Sends an error response to the client using the specified status 
   * code and the standard reason phrase. The body is not sent.
   *
   * @param statusCode the error status code
   *
   * @exception IOException If an I/O error has occurred.
   */
  public void sendError(int statusCode) throws IOException	{
    sendError(statusCode, lookupCode(statusCode));
  }

  /** 
   * Sends an error response to the client using the specified status
   * code and reason message. The body is not sent.
   *
   * @param statusCode the error status code
   * @param message the descriptive message
   *
   * @exception IOException If an I/O error has occurred.
   */
  public void sendError(int statusCode, String message) throws IOException {
    setStatus(statusCode, message);
    // Error responses send headers only; any body already buffered is discarded.
    sendContent = false;
    // Headers are written at once, so later header or status changes have no effect on the client.
    responseDone();
  }

  /** 
   * Sets up a temporary redirect response to the specified location.
   * The body will not be sent.
   *
   * @param location the redirect location URL
   * @exception IOException If an I/O error has occurred.
   */
  public void sendRedirect(String location) throws IOException {
    setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
    setHeader(HTTP_Location, location);
    // Unlike sendError, the redirect does not flush; headers go out when responseDone is later
    // called.
    sendContent = false;
  }

  /** 
   * This routine transmits the response data to the client
   *
   * @exception IOException if an I/O error occurs during the process
   */
  void responseDone() throws IOException {
    // The flag makes repeated calls harmless, so headers and body are written at most once.
    if (!responseDone) {
      // Text written through getWriter is still in the writer until it is flushed
      if (printOut != null)
        printOut.flush();
      // Set a flag so that data is sent only once
      responseDone = true;

      // Output headers
      headers.output(output);

      // Output data if required and any body was produced
      if (sendContent && outData != null) {
        int len = headers.getContentLength();

        // -1 means no Content-Length was set, so the whole buffer is sent as is.
        if (len == -1 || len == outData.size())
          // Normal operation: No mismatch between client and actual content
          outData.writeTo(output);
        else {
          // An error in the application made the number we set to be
          // mismatching the content length.
          len = len > outData.size() ? outData.size() : len;
          // On a mismatch only min(declared, buffered) bytes go out, e.g. declared 100 with 150
          // buffered sends 100; declared 200 with 150 buffered sends 150.
          output.write(outData.toByteArray(), 0, len);
        }
      }
    }
  }

  /** 
   * Adds a response header with the given name and value, keeping any
   * values already set.
   */
  public void addHeader(String name, String value) {
    try {
      headers.addValue(name, value);
    }
    catch (ProtocolParseException e) {
      throw new IllegalStateException("Invalid format headerfield");
    }
  }

  public void addIntHeader(String name, int value) {
    try {
      headers.addIntValue(name, value);
    }
    catch (ProtocolParseException e) {
      throw new IllegalStateException("Invalid format headerfield");
    }
  }

  public void addDateHeader(String name, long date) {
    try {
      headers.addDateValue(name, date);
    }
    catch (ProtocolParseException e) {
      throw new IllegalStateException("Invalid format headerfield");
    }
  }

  /** 
   * Session tracking is not supported, so the URL is returned unchanged.
   */
  public String encodeURL(String url) {
    return encodeUrl(url);
  }

  /** 
   * Session tracking is not supported, so the URL is returned unchanged.
   */
  public String encodeRedirectURL(String url) {
    return encodeRedirectUrl(url);
  }

  /** 
   * Sends the headers and the body written so far to the client; the
   * response is then committed.
   */
  public void flushBuffer() throws IOException {
    if (printOut != null)
      printOut.flush();
    responseDone();
  }

  /** 
   * Buffering is not controlled by this binding.
   * @return always 0
   */
  public int getBufferSize() {
    return 0;
  }

  /** 
   * The whole body is buffered until the response is done, so the size
   * asked for is not needed.
   */
  public void setBufferSize(int size) {
    if (responseDone)
      throw new IllegalStateException("Response already committed");
  }

  public boolean isCommitted() {
    return responseDone;
  }

  /** 
   * Resetting is not supported by this binding.
   */
  public void reset() {
  }

  public Locale getLocale() {
    return (locale == null) ? Locale.getDefault() : locale;
  }

  public void setLocale(Locale locale) {
    this.locale = locale;
  }

  /** 
   * Return a reason phrase for a statu/error code
   */
  public final static String lookupCode(int code) {
    String ret = null;

    switch (code) {
    case 200: ret = "OK";
      break;
    
    case 201: ret = "Created";
      break;
    
    case 202: ret = "Accepted";
      break;
    
    case 204: ret = "No Content";
      break;
    
    case 301: ret = "Moved Permanently";
      break;
    
    case 302: ret = "Moved Temporarily";
      break;

    case 304: ret = "Not Modified";
      break;
    
    case 400: ret = "Bad Request";
      break;
    
    case 401: ret = "Authorization Required";
      break;
    
    case 403: ret = "Forbidden";
      break;
    
    case 404: ret = "Not Found";
      break;
    
    case 500: ret = "Internal Server Error";
      break;
    
    case 501: ret = "Method Not Implemented";
      break;
    
    case 502: ret = "Bad Gateway";
      break;
    
    case 503: ret = "Service Temporarily Unavailable";
      break;
    
    // Unknown codes still get a non-null reason so the Status line always has text after the code.
    default:  ret = "Response";
    } // switch
    
    return ret;
  }
}
