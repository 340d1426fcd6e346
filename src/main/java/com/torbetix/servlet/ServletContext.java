package com.torbetix.servlet;

import com.torbetix.core.ArgumentException;
import com.torbetix.protocols.Codec;
import com.torbetix.protocols.EncodingOutputStream;
import com.torbetix.protocols.http.HTTPURL;
import com.torbetix.protocols.http.URLParameters;
import com.torbetix.protocols.mime.Part;
import com.torbetix.util.Debug;
import com.torbetix.util.List;
import com.torbetix.util.StringList;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.http.HttpSession;

/**
 * Used by workflow components to access the contextual information
 * about the request and the response and to store information for later use.
 */

public class ServletContext {

  public static String RCS_REVISION = "$Revision: 1.28 $";
  
  protected TorbeTixServletRequest  req;
  protected TorbeTixServletResponse resp;

  /** modified by setResponseContentType() */
  private String   contentType;

  /** modified by setResponseContent() and watcherOutputSent() */
  private boolean  hasOutput = false;

  /** modified by close() */
  private boolean  noOutputWarningDone = false;

  /**
   * Set by getResponseOutputStream: if a codec is set then a codec output
   * stream is put on the response. The writer returned by
   * getResponseWriter is put on the stream from getResponseOutputStream.
   */
  private OutputStream    respOut;
  private EncodingOutputStream codecOut;
  private PrintWriter     printWriter;

  /** modified by setCodec() */
  private Codec           codec;

  /** modified by setOpcode() */
  private Opcode          opcode;

  /** modified by init() and clearSession() */
  protected HttpSession   session;

  private static final String LASTREQUEST       = "LFlastrequest";
  private static final String LASTREQUESTPARAMS = "LFlastrequestparams";
  private static final String LASTREQOUTPUT     = "LFlastreqoutput";
  private static final String LASTREQEXPIRY     = "LFlastreqexpiry";

  private static final long   LASTREQEXPIRY_DEFAULTAGE = 60000;

  /**
   * Wraps the stream handed to callers so that any write of at least one byte marks the owning
   * context as having output. Close and flush go straight to the wrapped stream.
   */
  private static class WatchingOutputStream extends OutputStream
  {
    private ServletContext owner;

    OutputStream piggy;
    boolean      outputSent;

    private WatchingOutputStream(ServletContext owner, OutputStream piggy)
    {
      this.owner = owner;
      outputSent = false;
      this.piggy = piggy;
    }

    public void write(byte[] data) throws IOException
    {
      // The write goes through first, so the context is only marked after the wrapped stream
      // accepts the data without throwing.
      piggy.write(data);
      if (data != null && data.length > 0)
        owner.watcherOutputSent();
    }

    public void write(byte[] data, int off, int len) throws IOException
    {
      piggy.write(data, off, len);

      // The bytes are counted only for a range that lies inside the array and is not empty. For
      // example, off=2 and len=3 on a 5-byte array counts as output, while len=0 does not.
      if (data != null && off >= 0 && len > 0 && off+len <= data.length)
        owner.watcherOutputSent();
    }

    public void write(int data) throws IOException
    {
      piggy.write(data);
      // A single-byte write always counts as output.
      owner.watcherOutputSent();
    }

    public void close() throws IOException  { piggy.close();     }
    public void flush() throws IOException  { piggy.flush();     }
  }


  /**
   * Binds the context to the request and response, creating the session
   * if there isn't one yet.
   */

  public void init(TorbeTixServletRequest req, TorbeTixServletResponse resp)
  {
    // The request and response are replaced on every call. The session is looked up only the first
    // time, so a context reused across requests keeps its first session until clearSession().
    this.req  = req;
    this.resp = resp;
    if (session == null)
    {
      session = req.getSession(true);
      session.getId();
      if (session.isNew())
      {
        req.getRequestedSessionId();
      }
    }
    // Runs after the fields are set, so subclasses can rely on req, resp and session in init().
    init();
  }

  /**
   * Can be overriden to provide custom initialisation.
   * Called at the end of every init(req, resp) call, so use this to reset
   * items that should be re-set each request.
   */
  protected void init()
  {
  }


  /**
   * Sets the type of content to output to the client. If no type is set
   * then text/html is used.
   *
   * <p>If multiple calls to this method are made then the last one in
   * effect wins. 
   *
   * @param type the type of content to output
   */
  public void setResponseContentType(String type)
  {
    Debug.println(2, "Setting output content type to "+type);
    if (contentType != null)
      Debug.println(2, "(Warning: previously set to "+contentType+")");
    contentType = type;
  }

  void setOpcode(Opcode opcode)
  {
    this.opcode = opcode;
  }

  public Opcode getOpcode()
  {
    return opcode;
  }

  /**
   * Returns the content that will be written into the servlet response
   * or null if nothing is set.
   */
  public Part getResponseContent()
  {
    return resp.getContent();
  }

  /**
   * Sets the content that will be written into the response stream. This
   * sets the total content that will be written into the response stream.
   * It can be used instead of streaming or writing characters out by
   * calling getResponseOutputStream or getResponseWriter.
   *
   * @param rc the response content
   * @see Part
   * @see #getResponseOutputStream
   * @see #getResponseWriter
   * @see #setResponseCharacterEncoding
   * @see #setResponseContentType
   */
  public void setResponseContent(Part rc)
  {
    resp.setContent(rc);
    hasOutput = true;
  }

  public void setResponseCharacterEncoding(String setValue)
  {
    resp.setCharacterEncoding(setValue);
  }

  public String getResponseCharacterEncoding()
  {
    return resp.getCharacterEncoding();
  }

  public void setResponseLanguage(String setValue)
  {
    resp.setLanguage(setValue);
  }

  public String getResponseLanguage()
  {
    return resp.getLanguage();
  }

  public String getResponseHeader(String name)
  {
    return resp.getHeader(name);
  }


  /**
   * Returns the context sync object, if the session has been started that's
   * the session object, otherwise it's just an object.
   *
   * @return the sync object
   */
  public Object getSync()
  {
    // Before a session exists, each call returns a new object. Callers synchronising on it then
    // share no lock.
    if (session != null)
      return session;
    return new Object();
  }


  /**
   * Stores the response content in the session so a repeated request
   * can replay it.
   */

  private void saveOutput()
  {
    // Stores whatever content the response holds at close time. This is the value
    // repeatLastOutput() replays.
    putObject(LASTREQOUTPUT, resp.getContent());
  }


  /**
   * Returns true if the current request is a repeat of recent requests.
   * The current request is a repeat if it's request URI matches the last
   * request URI and the current set of parameters matches the saved set -
   * no parameter values must have changed.
   *
   * @return true if the current request appears to be a repeat
   */
  public boolean isRepeated()
  {
    String lastRequest   = (String)getObject(LASTREQUEST);
    String currRequest   = req.getRequestURI();
    URLParameters lastParams = (URLParameters)getObject(LASTREQUESTPARAMS);
    URLParameters currParams = req.getAllParameters();

    // The listed headers are added to the current parameter set under the header names. They are
    // then compared and saved together with the real parameters, so a changed header value
    // prevents a match.
    StringList chkHeaders = getCheckRepeatHeaders();
    if (chkHeaders != null)
    {
      String h;
      for (List.Iterator hi=chkHeaders.getIterator();
            (h=chkHeaders.next(hi)) != null; )
      {
        // This writes into the object returned by the request, and that same object is stored as
        // LASTREQUESTPARAMS below.
        currParams.addValue(h, getRequestHeader(h));
      }
    }

    if (Debug.ifDebug(2))
    {
      Debug.println(2, "Checking for repeated request:");
      Debug.println(2, "Original: "+lastRequest+
                                (lastParams!=null ? "?"+lastParams.produce() : ""));
      Debug.println(2, "New: "+currRequest+
                                (currParams!=null ? "?"+currParams.produce() : ""));
    }

    // A request counts as a repeat only when all of these hold: a previous URI was saved and
    // equals this one, previous parameters were saved, output from the previous request was saved
    // by close(), the validity window has not passed, and the parameters (including any check
    // headers added above) compare equal. The conditions short-circuit in this order, so the
    // expiry value is read only once the saved output is known to be present.
    if (lastRequest                         != null &&
        currRequest.equals(lastRequest)            &&
        lastParams                          != null &&
        getObject(LASTREQOUTPUT)            != null &&
        System.currentTimeMillis()          <=
        ((Long)getObject(LASTREQEXPIRY)).longValue() &&
        currParams.equals(lastParams, true))
    {
      Debug.println("Detected repeated request!");
      return true;
    }
    // Not a repeat, so this request becomes the new reference. Old output is dropped so it can
    // never be replayed against the new URI or parameters, and the window restarts at the default
    // age.
    putObject(LASTREQUEST, currRequest);
    putObject(LASTREQUESTPARAMS, currParams);
    removeObject(LASTREQOUTPUT);
    // With the default of 60000 ms, a request at time T can be replayed until T + 60 s.
    setRequestRepeatValidity(LASTREQEXPIRY_DEFAULTAGE);
    return false;
  }

  /**
   * For use by isRepeated() to determine whether the same request
   * URL and paramaters constitute a repeated request or not. The values of
   * the listed headers are added to the compared parameters. The default
   * implementation returns null so that no additional checks are performed.
   *
   * @return the list of headers to check
   */
  public StringList getCheckRepeatHeaders()
  {
    return null;
  }

  /**
   * To be called when a repeated request has been detected by calls to
   * isRepeated. The previously saved output is set as the response content
   * and the output is closed.
   *
   * @throws TorbeTixServletException if no output was saved
   */
  public void repeatLastOutput() throws TorbeTixServletException
  {
    // Output is only saved by close() while a response stream was open. After isRepeated() returns
    // false the saved output is removed, so this throws until a later close().
    Part lastOutput = (Part)getObject(LASTREQOUTPUT);
    if (lastOutput == null)
      throw new TorbeTixServletException("Attempt to repeat output when no "+
          "output saved");
    Debug.println("Replaying repeated request");
    // setResponseContent also marks the context as having output, so close() does not log the
    // empty-page warning for a replay.
    setResponseContent(lastOutput);
    close();
  }
  
  public void setRequestRepeatValidity(long millis)
  {
    putObject(LASTREQEXPIRY, new Long(System.currentTimeMillis()+millis));
  }


  /**
   * Sets the codec used to encode the data written to the response
   * output stream.
   *
   * <p>If the codec is changed while a codec stream is in use, the writer
   * and the codec stream are flushed and discarded, so the next call to
   * getResponseOutputStream or getResponseWriter uses the new codec.
   * Errors while flushing are ignored.
   *
   * @param codec the codec to use for String/bytestream conversion
   * @see #getResponseOutputStream
   * @see #getResponseWriter
   * @see #close
   */
  public void setCodec(Codec codec) throws TorbeTixServletException
  {
    // The old streams are dropped only when a different codec replaces an existing one that has an
    // open codec stream. Setting the same codec, or setting the first one, keeps the current
    // streams.
    if (codec != this.codec &&
        this.codec != null  &&
        codecOut  != null)
    {
      if (printWriter != null)
      {
        // The writer sits on top of the codec stream, so it must be flushed first. Otherwise its
        // buffered characters would never reach the old codec.
        printWriter.flush();
        printWriter = null;
      }

      try
      {
        codecOut.flush();
      }
      catch (IOException e) {}
      codecOut = null;
    }

    this.codec = codec;
  }

  /**
   * Returns a writer for writing text data to the HTTP response. Text data
   * is encoded with the response character encoding. If that encoding is
   * unsupported, an ISO-8859-1 writer is kept for later calls and an
   * exception is thrown.
   *
   * <p>If multiple calls to this method are made during one request then
   * the same writer is returned.
   *
   * <p>The output is buffered, so to flush output to the output stream call
   * {@link #close} at the end of output to the response stream.
   *
   * @return a character based writer for the response output
   * @throws TorbeTixServletException if a problem occured attempting to
   * create or return the writer
   * @see #close
   * @see #setResponseContentType
   * @see #setResponseCharacterEncoding
   */
  public PrintWriter getResponseWriter() throws TorbeTixServletException
  {
    if (printWriter == null)
    {
      try
      {
        // The writer is cached for the rest of the request, so a character encoding set after the
        // first call has no effect on it.
        printWriter = new PrintWriter(
                        new OutputStreamWriter(getResponseOutputStream(),
                                               resp.getCharacterEncoding()));
      }
      catch (Exception e)
      {
        try
        {
          // The fallback writer is kept so later calls return it, but this call still throws with
          // the original cause.
          printWriter = new PrintWriter(
                          new OutputStreamWriter(getResponseOutputStream(),
                                                 "ISO-8859-1"));
        }
        catch (Exception e2){}
        throw new TorbeTixServletException(e, "Cannot create response writer");
      }
    }
    return printWriter;
  }

  /**
   * Returns a stream to write output directly to. On first use the response
   * content type is set (text/html if none was set). If a codec is set the
   * data is passed through a codec stream. The returned stream is wrapped so
   * that writing to it marks the context as having output.
   *
   * <p>The output is buffered, so to flush output to the user agent call
   * {@link #close} at the end of output to the output stream.
   *
   * @return the output stream, or null if there is no response
   * @throws TorbeTixServletException if a problem occured attempting to
   * create or return the stream
   * @see #close
   * @see #setResponseContentType
   * @see #setCodec
   */

  public OutputStream getResponseOutputStream() throws TorbeTixServletException
  {

    // The content type has to be set before the servlet stream is obtained. The servlet API
    // ignores content type changes once the output has started, so setResponseContentType after
    // the first call is too late.
    if (respOut == null && resp != null)
    {
      resp.setContentType(contentType == null ? "text/html" : contentType);
      try
      {
        respOut = resp.getOutputStream();
      }
      catch (IOException e) {
        throw new TorbeTixServletException(e, "Can't get output stream");
      }
    }

    OutputStream out = respOut;
    // A single codec stream is shared by every call until setCodec() or close() discards it. Each
    // call still returns a new watching wrapper around it.
    if (respOut != null && codec != null)
    {
      if (codecOut == null)
        codecOut = new EncodingOutputStream(respOut, codec);
      out = codecOut;
    }

    // A null result happens only when no response has been bound.
    return(out != null ? new WatchingOutputStream(this, out) : null);
  }


  /**
   * Allows you to restart the response, so any data previously
   * output using a stream or writer is ignored.
   *
   * @throws TorbeTixServletException if a problem occured attempting to reset the stream
   */

  public void restartResponse() throws TorbeTixServletException
  {
    resp.reset();
  }


  /**
   * Flushes and closes the servlet output stream if it was opened, and
   * saves the response content for repeated requests. Errors while closing
   * are ignored. Warns once if no output was ever written and no redirect
   * was set.
   */
  public void close()
  {
    if (respOut != null)
    {
      try
      {
        // The writer buffer is pushed through the codec stream before the servlet stream is
        // closed. Closing first would lose the buffered text.
        flushStreams();
        printWriter = null;
        codecOut = null;

        respOut.close();
      }
      catch (IOException e) {}
      // Cleared even when closing failed, so the next getResponseOutputStream starts a fresh
      // stream.
      respOut = null;

      saveOutput();
    }

    // A redirect (Location header) legitimately has no body. The warning is logged at most once
    // per context.
    if (!hasOutput         &&
        !noOutputWarningDone &&
        !resp.containsHeader("Location"))
    {
      Debug.println("Warning: closed HTTP output stream without "+
                    "ever writing to it. Page is empty.");
      noOutputWarningDone = true;
    }
  }

  private void flushStreams() throws IOException
  {
    if (respOut != null)
    {
      // Only the top-most layer is flushed. The writer flushes into the codec stream or the
      // response stream beneath it.
      if (printWriter != null)
      {
        printWriter.flush();
      }
      else if (codecOut != null)
      {
        codecOut.flush();
      }
      respOut.flush();
    }
  }


  /**
   * Flushes the output streams and indicates whether any output has been
   * written or set as response content.
   *
   * @return true if output has been written, false otherwise
   */
  public boolean hasOutput()
  {
    try
    {
      // Buffered writer data reaches the watching wrapper only when flushed. Without the flush,
      // text written through getResponseWriter could still report false here.
      flushStreams();
    }
    catch (IOException e) {}
    return hasOutput;
  }


  private void watcherOutputSent()
  {
    hasOutput = true;
  }


  /**
   * Sets the Location header so the browser is forwarded (redirected)
   * to the URL defined in the supplied HTTPURL object.
   *
   * @param fwd the HTTPURL forwarding the browser to (may be browser relative)
   */
  public void setRedirect(HTTPURL fwd)
  {
    resp.setStatus(TorbeTixServletResponse.SC_MOVED_TEMPORARILY);
    resp.setHeader("Location", fwd.produce());
  }

  /**
   * Instead of actually redirecting, issue an HTTP refresh header so
   * the specified URL gets loaded after the specified number
   * of seconds.
   */
  public void setRefresh(int secs, HTTPURL fwd)
  {
    resp.setRefresh(secs, fwd.produce());
  }


  /**
   * Returns the server location of the servlet being executed, without
   * the query string. This object can be used as a redirect target.
   *
   * @see HTTPURL
   * @see #setRedirect
   * @param absolute true for an absolute URL, false for the path only
   * @return the location of this servlet as an HTTPURL, or null if it
   *         can't be parsed
   */
  public HTTPURL getServletLocation(boolean absolute)
  {
    HTTPURL location = new HTTPURL();
    try
    {
      location.parse(makeUrl(null, absolute));
    }
    catch (ArgumentException e)
    {
      location = null;
    }
    return location;
  }


  /**
   * Returns the servlet path part of the servlet request.
   *
   * @return the servlet path part of the servlet request
   */
  public String getServletPath()
  {
    return(req.getServletPath());
  }


  /**
   * Creates a URL from the given path. If abs is true the scheme, server
   * name and (non default) port are put in front of the path.
   *
   * @param path the path to add to the URI, pass null to re-use the current
   *             request URI without its query string
   * @param abs true to create an absolute URL
   */
  public String makeUrl(String path, boolean abs)
  {
    String url = null;

    if (path == null)
    {
      path = req.getRequestURI();
      int qm;
      if ((qm = path.indexOf('?')) >= 0)
      {
        path = path.substring(0, qm);
      }
    }

    if (abs)
    {
      String prot = req.getScheme();
      String host = getServerName();
      String port = "";
      int portNum = req.getServerPort();
      if (!(prot.equals("http") && portNum == HTTPURL.NORMAL_DefaultPort) &&
          !(prot.equals("https") && portNum == HTTPURL.SECURE_DefaultPort))
      {
        port = ":"+portNum;
      }

      // The host comes from the Host header where present, so the URL matches the name the client
      // used.
      url = prot+"://"+host+port+path;
    }
    else
    {
      url = path;
    }

    return url;
  }


  /**
   * Uses the HOST header to obtain the value of the server name.
   * If HOST isn't present then the server name supplied by the servlet
   * engine is used.
   *
   * @return the name of the server
   */
  public String getServerName()
  {
    String host = null;
    String cHost = req.getHeader("Host");
    int colon;
    // A port in the Host header is removed, so "shop.example:8080" gives "shop.example". The port
    // is added separately from the server port.
    if (cHost != null && (colon = cHost.indexOf(":")) != -1)
      cHost = cHost.substring(0, colon);

    // An absent or empty Host header falls back to the name reported by the servlet engine.
    if (cHost == null || cHost.length() == 0)
      host = req.getServerName();
    else
      host = cHost;

    return host;
  }


  public String getRequestUri()        { return makeUrl(null, false);      }
  public String getRequestUrl()        { return makeUrl(null, true);       }
  public String getHostPrefix()        { return makeUrl("", true);         }


  /**
   * Returns the extra path info of the request.
   *
   * @return the path info
   */
  public String getRequestPathInfo()
  {
    return req.getPathInfo();
  }


  /**
   * Returns true if the HTTP request has the parameter set, or false otherwise.
   *
   * @param name the name of the parameter to test
   * @return true if the parameter is set
   */
  public boolean hasRequestParameter(String name)   { return req.hasParameter(name);     }
  
  /**
   * Returns the value of a GET or POST request parameter. The default returns
   * for cases where the request parameter isn't set is null.
   *
   * @param name the name of the parameter to return
   * @return the value, or null if not set
   */
  public String      getRequestParameter(String name)      { return req.getParameter(name);           }

  public String getRequestParameterTrim(String name)
  {
    String param = getRequestParameter(name);
    return(param == null ? null : param.trim());
  }

  /**
   * Returns a string array of the values assocaites with this parameter
   */
  public String[]    getRequestParameters(String name)     { return req.getParameterValues(name);     }
  public Enumeration getRequestParameterNames()            { return req.getParameterNames();          }
  
  /**
   * Returns all the request parameters.
   */
  public URLParameters getAllRequestParameters()            { return req.getAllParameters();          }


  /**
   * Checks a request parameter performing any required processing.
   *
   * @param name the name of the request parameter
   * @param nullOK return value if value not set (or empty) is null if true,
   *               empty string otherwise
   * @param maxLen max length of value, if > 0 then truncates value to this length
   */

  public String getRequestParameterChecked(String name,
                                           boolean nullOK,
                                           int maxLen)
  {
    String value =  getRequestParameter(name);
    // An empty value is treated like an absent one. Truncation applies only when maxLen > 0, so
    // "abcdef" with maxLen 4 gives "abcd".
    if (value != null && value.length() != 0)
    {
      return
        maxLen <= 0 || value.length() <= maxLen ?
          value : value.substring(0, maxLen);
    }
    else
    {
      return(nullOK ? null : "");
    }
  }


  /**
   * Returns a string parameter, guaranteeing the return of a string.
   * The return value will be an empty string if the parameter is
   * not set, but not null. This version has no maximum length.
   *
   * @param name the name of the request parameter
   * @return the String parameter value, empty if not set
   *
   * @see #getRequestParameterChecked
   */

  public String getRequestParameterString(String name)
  {
    return getRequestParameterChecked(name, false, 0);
  }

  /**
   * Same as getRequestParameterString, but trims the value.
   * @see #getRequestParameterString
   */
  public String getRequestParameterStringTrim(String name)
  {
    // Never null, because getRequestParameterString returns "" for a missing parameter.
    return(getRequestParameterString(name).trim());
  }

  /**
   * Returns a string parameter value, returning null if the value isn't
   * set or empty. This version has no maximum length.
   *
   * @param name the name of the request parameter
   * @return the String parameter value or null
   *
   * @see #getRequestParameterChecked
   */

  public String getRequestParameterNull(String name)
  {
    return getRequestParameterChecked(name, true, 0);
  }


  /**
   * Same as getRequestParameterNull, but trims the value.
   * @see #getRequestParameterNull
   */
  public String getRequestParameterNullTrim(String name)
  {
    // A value of only whitespace trims to "" and is returned as null.
    String v = getRequestParameterStringTrim(name);
    return(v.length() > 0 ? v : null);
  }


  /**
   * Returns the requested parameter as an integer, or the passed-in default
   * value if the parameter wasn't set.
   *
   * @param name the name of the request parameter
   * @param defaultValue the default value to return if the parameter isn't set
   * @return the integer value of the request value or the passed in default
   */

  public int getRequestParameterInt(String name, int defaultValue)
  {
    int value = defaultValue;
    // Both an unset value and an unparsable value fall back to the default. For example, "12x"
    // returns defaultValue.
    Integer result = getRequestParameterInteger(name);
    if (result != null)
    {
      value = result.intValue();
    }
    return value;
  }


  /**
   * Returns the requested parameter as an Integer, or null if the parameter
   * wasn't set.
   *
   * @param name the name of the request parameter
   * @return the Integer value of the request value or null if not set
   */

  public Integer getRequestParameterInteger(String name)
  {
    Integer result = null;
    String value = getRequestParameterNullTrim(name);
    if (value != null)
    {
      try
      {
        // The value is trimmed first, so " 42 " parses to 42. Overflow beyond int range gives
        // null.
        result = new Integer(value);
      }
      catch (NumberFormatException e) {}
    }
    return result;
  }


  /**
   * Returns an array of request parameters corresponding to the Integer
   * representation of multiple occurring cgi parameters. If there are no such
   * parmeters then null is returned. If parameters occur that don't
   * parse as Integers, then the corresponding element in the array
   * will be null.
   *
   * @param name the name of the request parameter
   * @return an array with Integer values, or null if the parameters weren't set
   */

  public Integer[] getRequestParameterIntegers(String name)
  {
    Integer[] result = null;
    String[] values = getRequestParameters(name);
    if (values != null)
    {
      result = new Integer[values.length];
      for (int i=0; i < values.length; i++)
      {
        try
        {
          // Unlike the single-value form, these values are not trimmed, so " 7" gives a null
          // element.
          if (values[i] != null)
            result[i] = new Integer(values[i]);
          else
            result[i] = null;
        }
        catch (NumberFormatException e)
        {
          result[i] = null;
        }
      }
    }
    return result;
  }


  /**
   * Returns the requested parameter as a long, or the passed-in default
   * value if the parameter wasn't set.
   *
   * @param name the name of the request parameter
   * @param defaultValue the default value to return if the parameter isn't set
   * @return the Long value of the request value or the passed in default
   */

  public long getRequestParameterLong(String name, long defaultValue)
  {
    long value = defaultValue;
    Long result = getRequestParameterLong(name);
    if (result != null)
    {
      value = result.longValue();
    }
    return value;
  }


  /**
   * Returns the requested parameter as an Long, or null if the parameter
   * wasn't set.
   *
   * @param name the name of the request parameter
   * @return the Long value of the request value or null if not set
   */

  public Long getRequestParameterLong(String name)
  {
    Long result = null;
    String value = getRequestParameterNullTrim(name);
    if (value != null)
    {
      try
      {
        result = new Long(value);
      }
      catch (NumberFormatException e) {}
    }
    return result;
  }


  /**
   * Returns true if the trimmed value of the specified parameter is equal
   * to the value specified in the check param, or false otherwise.
   *
   * @param name name of parameter to test
   * @param check the expected value of the parameter, case matters
   *
   * @return true if the parameter is set and has the same value as the check param
   *
   * @see #getRequestParameterNullTrim
   */
  public boolean getRequestParameterBoolean(String name, String check)
  {
    // The value is trimmed before the comparison, so " yes " matches "yes". A null check never
    // matches.
    String value = getRequestParameterNullTrim(name);
    if (value != null && value.equals(check))
      return true;
    else
      return false;
  }


  public Float getRequestParameterFloat(String name)
  {
    Float result = null;
    String value = getRequestParameterNullTrim(name);
    if (value != null)
    {
      try
      {
        result = new Float(value);
      }
      catch (NumberFormatException e) {}
    }
    return result;
  }


  public float getRequestParameterFloat(String name, float defaultValue)
  {
    float value = defaultValue;
    Float result = getRequestParameterFloat(name);
    if (result != null)
    {
      value = result.floatValue();
    }
    return value;
  }


  public Double getRequestParameterDouble(String name)
  {
    Double result = null;
    String value = getRequestParameterNullTrim(name);
    if (value != null)
    {
      try
      {
        result = new Double(value);
      }
      catch (NumberFormatException e) {}
    }
    return result;
  }


  public double getRequestParameterDouble(String name, double defaultValue)
  {
    double value = defaultValue;
    Double result = getRequestParameterDouble(name);
    if (result != null)
    {
      value = result.doubleValue();
    }
    return value;
  }


  /**
   * These formats are tried in order and the first that parses wins. Formats with more fields come
   * first so a full timestamp is not cut short by a shorter pattern, which would silently drop the
   * time.
   */
  private static final SimpleDateFormat dateFormats[] =
  {
    new SimpleDateFormat("dd:MM:yyyy:HH:mm:ss"),
    new SimpleDateFormat("dd:MM:yyyy:HH:mm"),
    new SimpleDateFormat("dd:MM:yyyy"),

    new SimpleDateFormat("dd-MMM-yy HH:mm:ss"),
    new SimpleDateFormat("dd/MMM/yy HH:mm:ss"),
    new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss"),
    new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss"),

    new SimpleDateFormat("dd-MMM-yy HH:mm"),
    new SimpleDateFormat("dd/MMM/yy HH:mm"),
    new SimpleDateFormat("dd-MMM-yyyy HH:mm"),
    new SimpleDateFormat("dd/MMM/yyyy HH:mm"),

    new SimpleDateFormat("dd/MMM/yyyy HH:mm"),

    new SimpleDateFormat("dd-MMM-yy"),
    new SimpleDateFormat("dd/MMM/yy"),
    new SimpleDateFormat("dd-MMM-yyyy"),
    new SimpleDateFormat("dd/MMM/yyyy")
  };


  public Date getRequestParameterDate(String name)
  {
    Date result = null;
    String strValue = null;
    strValue = getRequestParameterNullTrim(name);

    // if a string style date wasn't specified try and pick up a a dated
    // set of parameters
    if (strValue == null)
    {
      Integer day, month, year, hour, minute, second;
      day = getRequestParameterInteger(name+".day");
      month = getRequestParameterInteger(name+".month");
      year = getRequestParameterInteger(name+".year");
      hour = getRequestParameterInteger(name+".hour");
      minute = getRequestParameterInteger(name+".min");
      second = getRequestParameterInteger(name+".second");

      // if date is specified they must have at least a month and year
      if (month != null && year != null)
      {
        if (day == null) day = new Integer(1);
        // The separate fields are joined into the colon form of the first three formats. For
        // example, month 3 and year 2001 with no day give "1:3:2001".
        strValue = "" + day + ":" + month + ":" + year;
      }

      // Hour and minute are appended even when no month and year were found. That string does not
      // match any format, so the result is null.
      if (hour != null && minute != null)
      {
        strValue += ":" + hour + ":" + minute;
        if (second != null)
          strValue += ":" + second;
      }
    }


    if (strValue != null)
    {
      for (int i=0; i < dateFormats.length && result == null; i++)
      {
        try
        {
          // SimpleDateFormat is not thread safe and these instances are shared statically, so each
          // parse uses its own clone.
          result = ((SimpleDateFormat)dateFormats[i].clone()).parse(strValue);
        }
        catch (ParseException e)
        {
          // not matching this format, try the next one
        }
      }
    }


    return result;
  }


  /**
   * Removes a request parameter with the given name. This can be used
   * when eg redirecting to various pages and we don't want the pages to
   * have old values set.
   *
   * @param name the name of the request parameter to remove
   */

  public void removeRequestParameter(String name) { req.removeParameter(name);     }


  /**
   * Sets or resets a given user string parameter. This is useful for splashing
   * in modified values from constructed requests.
   *
   * @param name the name of the parameter
   * @param value the new value for the parameter
   */

  public void setRequestParameter(String name, String value)
  {
    req.setParameter(name, value);
  }


  /**
   * Sets the integer value of the given request parameter.
   *
   * @param name the name of the parameter to set
   * @param value the integer value of the parameter
   */
  public void setRequestParameterInteger(String name, int value)
  {
    setRequestParameter(name, String.valueOf(value));
  }


  /**
   * Returns the parts uploaded with the request.
   *
   * @return a list of all the parts in the upload data
   */

  public Part.List getUploadedContent() { return req.getUploadedContent(); }
  public boolean hasUploadedContent()   { return req.hasUploadedContent();  }


  /**
   * Returns the uploaded part for the supplied formfield name.
   *
   * @param name the name of the formfield for the upload field
   * @return the part with the specified formfield name
   *
   */

  public Part getUploadedContent(String name) { return req.getUploadedContent(name); }

  public boolean hasUploadedContent(String name)
  {
    return req.hasUploadedContent(name);
  }


  /**
   * Returns the value of the request header with the supplied name.
   *
   * @param name the name of the header to return.
   */

  public String getRequestHeader(String name)
  {
    return req.getHeader(name);
  }


  /**
   * Returns the name of the host at the other end of the connection
   */

  public String getRemoteHost()   { return req.getRemoteHost();   }


  /**
   * Returns the ip address of the humming box at the other end of the
   * connection
   */

  public String getRemoteAddr()   { return req.getRemoteAddr();   }


  /**
   * Returns either the remote host or the address, depending whether
   * the remote host is set or not.
   *
   * @return the remote host or address as used in the request
   */

  public String getRemoteHostOrAddr() { return req.getRemoteHostOrAddr(); }


  /**
   * Returns the remote host and address, eg
   * www.host.example(203.0.113.11).
   *
   * @return the remote host and address
   */

  public String getRemoteHostAndAddr()    { return req.getRemoteHostAndAddr(); }


  /**
   * Returns the first, or default language of the request as set in the
   * HTTP request. If a request happens to contain many Accept-Language
   * statements it's probably easier to use a call to
   * getRequestLanguages() to get all of them at once.
   *
   * @return the first language from the request languages
   */

  public String getRequestLanguage()   { return req.getLanguage();  }

  /**
   * Returns the languages specifed in the request.
   *
   * @return a list of languages
   */

  public StringList getRequestLanguages()
  {
    return req.getLanguages();
  }


  /**
   * Clears out the session allocated to the context by creating a new one,
   * so all information stored in the old session is forgotten.
   */
  public void clearSession()
  {
    // The old session is invalidated first, so the one returned by getSession(true) is new with a
    // new id.
    session.invalidate();
    session = req.getSession(true);
  }


  /**
   * Invalidates the session thus forcing the creation of a new session id
   * for the next request.
   */
  public void invalidateSession()
  {
    // A new session takes the place of the invalidated one, so later session access through this
    // context (such as saving the output in close) still works.
    session.invalidate();
    session = req.getSession(true);
  }

  public boolean       isNewSession()     { return session.isNew();                   }
  public String        getSessionId()     { return session.getId();                   }
  public HttpSession   getSessionFromId(String id) { return session.getSessionContext().getSession(id); }

  /**
   * Returns an object stored in the session, or null if not present.
   *
   * @param name the name of the object to return
   */
  public Object getObject(String name)                              { return xferObject(name, null, false); }

  /**
   * Stores an object
   *
   * @param name the name of the data to be stored
   * @param value the object to be stored against that name
   */
  public void   putObject(String name, Object value)                {        xferObject(name, value, true);  }

  /**
   * The long is stored as its decimal string, which is the form getObjectAsInt parses.
   */
  public void   setObject(String name, long value)                  { setObject(name, String.valueOf(value)); }
  
  public void   setObject(String name, Object value)                {        xferObject(name, value, true);  }

  public void   removeObject(String name)                           {        xferObject(name, null, true);   }

  public Object xferObject(String name, Object value, boolean store){ return xferObject(name, value, store, false); }

  public Object xferObject(String name, Object value, boolean store, boolean nullIfEmpty)
  {
    Object result = null;

    // A null name returns the session itself and never stores anything.
    if (name == null)
    {
      // null session name means simply return the session
      result = session;
    }
    else
    {
      // if empty strings are to be treated as null, an empty string value
      // either retrieves the existing value or removes it when storing

      if (nullIfEmpty && value instanceof String && value.equals(""))
        value = null;

      result = session.getValue(name);
      // Stores when a value is given or store is true. A null value with store true removes the
      // entry. The method returns the new value after a store, and the previous value after a
      // lookup.
      if (value != null || store)
      {
        if (value == null)
        {
          session.removeValue(name);
        }
        else
          session.putValue(name, value);

        if (Debug.ifDebug(4))
        {
          Debug.println(4, "Storing session object \""+name+"\"="+
                              (value == null ? "null" : value.toString()));
        }
        result = value;
      }
    }
    return result;
  }

  public void printSessionSummary()
  {
    Object en[];

    en = session.getValueNames();

    Object val = null;
    Class  valClass = null;

    String typeName = "";
    String valName = "";
    int      sz, i;
    String keyPadding = "                   ";  // padding for the key column
    String typePadding =
      "                                            ";

    Debug.println(
    "-------------------------------------------------------------------------");
    Debug.println(
    " Session Key          Object is instance of                         Size ");
    Debug.println(
    "-------------------------------------------------------------------------");
    for (i=0, sz = en.length; i < sz; i++)
    {
      val = session.getValue((String)en[i]);
      // This assumes every value under a listed name is non-null.
      valClass = val.getClass();
      typeName = valClass.getName();

      Method mSize = null;
      String sSize = "-";
      try
      {
        // A public no-argument size() method is used when the stored class has one. Otherwise the
        // size column shows "-".
        mSize = valClass.getMethod("size", null);
      }
      catch (Exception e) {}

      if (mSize != null)
      {
        try
        {
          Object args[]={};
          sSize = ((Integer)mSize.invoke(val, args)).toString();
        }
        catch (Exception e)
        {
          Debug.println("Found size method but had problem invoking it");
          e.printStackTrace();
        }
      }

      valName = (String)en[i];
      // The key is padded to 19 characters and the type to 44, so the columns line up under the
      // header. Longer names are printed in full and push the columns out.
      if (keyPadding.length() > valName.length())
        valName = valName + keyPadding.substring(0, keyPadding.length()-valName.length());

      if (typePadding.length() > typeName.length())
        typeName = typeName + typePadding.substring(0,
                                                    typePadding.length()-typeName.length());

      Debug.println(" "+valName+"  "+typeName+"  "+sSize);
    }
    Debug.println(
    "-------------------------------------------------------------------------");
  }


  public String getObjectAsString(String name) throws TorbeTixServletException
  {
    Object obj = getObject(name);
    return(obj == null ? "null" : obj.toString());
  }


  /**
   * Returns a session object parsed as an int. The return value if the
   * object can't be parsed is the default value.
   *
   * @return the int value of the session object or the default value
   */
  public int getObjectAsInt(String n, int d)
  {
    int ret = 0;
    try
    {
      // Anything that is not a String holding a decimal int, including a missing entry, gives the
      // default.
      ret = Integer.parseInt((String)getObject(n));
    }
    catch (Exception e)
    {
      ret = d;
    }
    return ret;
  }

}
