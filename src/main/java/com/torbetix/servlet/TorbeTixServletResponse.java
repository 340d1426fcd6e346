/*
 * Buffers a servlet's whole response (status, headers and a body written into a MIME Part) and
 * hands it to the wrapped HttpServletResponse only when responseDone() is called. Bytes from
 * getOutputStream() and getWriter() go into the content part, header calls go into an HTTPHeaders
 * table, and the status and message sit in fields. responseDone() flushes the writer, closes the
 * stream and merges the part's headers into the table. It then copies the status and the first
 * value of each header to the wrapped response and writes an optional refresh META tag followed by
 * the part's content. sendError() goes straight to the wrapped response and turns off the buffered
 * send.
 */
package com.torbetix.servlet;

import com.torbetix.core.ArgumentException;
import com.torbetix.io.TeeOutputStream;
import com.torbetix.protocols.NameValue;
import com.torbetix.protocols.ProtocolParseException;
import com.torbetix.protocols.http.HTTPHeaders;
import com.torbetix.protocols.mime.ContentType;
import com.torbetix.protocols.mime.HeaderField;
import com.torbetix.protocols.mime.MIMEException;
import com.torbetix.protocols.mime.Part;
import com.torbetix.protocols.mime.TextPart;
import com.torbetix.util.List;
import com.torbetix.util.LogEntry;
import com.torbetix.util.StringList;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class TorbeTixServletResponse implements HttpServletResponse {
    public static String RCS_REVISION = "$Revision: 1.23 $";
    /**
     * Receives cookies, URL encoding and errors at once; status, headers and body reach it only in
     * responseDone().
     */
    private HttpServletResponse response;
    /**
     * Defaults to an empty text part, so a writer can be had before setContent() is ever called.
     */
    private Part content = new TextPart();
    private HTTPHeaders headers = new HTTPHeaders();
    private int status = SC_OK;
    private String statusMsg;
    /**
     * Cleared by sendError() so that responseDone() does not write a buffered body after the error
     * has already been sent.
     */
    private boolean sendContent = true;
    /**
     * The stream and writer are created lazily and set back to null by setContent(), so the next
     * call binds them to the new part.
     */
    private TorbeTixServletOutputStream contentOut;
    private PrintWriter writer;
    /**
     * Holds the refresh value only while useIERefreshBodge is on; responseDone() builds the META
     * tag from it.
     */
    private String refreshHdr;
    private boolean useIERefreshBodge = true;
    private String outputLang;
    protected LogEntry logEntry;
    /**
     * These defaults apply unless setLoggingLevels() overrides them.
     */
    private int normalLogLevel = TorbeTixServlet.LOG_NormalLevel;
    private int detailLogLevel = TorbeTixServlet.LOG_DetailLevel;
    private int protocolLogLevel = TorbeTixServlet.LOG_ProtocolLevel;

    public TorbeTixServletResponse(HttpServletResponse response,
			     LogEntry logEntry) {
	// Goes through setLanguage(), so outputLang is never null after construction.
	setLocale(Locale.getDefault());
	this.response = response;
	this.logEntry = logEntry;
    }

    public void setLoggingLevels(int normalLogLevel, int detailLogLevel, int protocolLogLevel) {
	// A negative argument, such as -1, leaves that level unchanged, so a caller can change just
	// one of the three.
	if (normalLogLevel > -1) this.normalLogLevel = normalLogLevel;
	if (detailLogLevel > -1) this.detailLogLevel = detailLogLevel;
	if (protocolLogLevel > -1) this.protocolLogLevel = protocolLogLevel;
    }

    public void setContent(Part content) {
	// A null part is ignored. A stream or writer already handed out keeps writing to the old part.
	if (content != null) {
	    this.content = content;
	    contentOut = null;
	    writer = null;
	}
    }

    public Part getContent() {
	return content;
    }

    public synchronized ServletOutputStream getOutputStream()
	throws IOException {
	// Synchronized so two threads making the first call cannot create two wrappers over the same
	// part.
	if (contentOut == null)
	    contentOut = new TorbeTixServletOutputStream(content.getOutputStream());
	return contentOut;
    }

    public String getCharacterEncoding() {
	String encoding = null;

	// Non-text parts report null. A text part with no charset parameter reports ISO-8859-1.
	if (content instanceof TextPart) {
	    encoding = content.getContentType().getParameterValue("charset");
	    if (encoding == null) encoding = "ISO-8859-1";
	}
	return encoding;
    }

    public void setCharacterEncoding(String encoding) {
	// Has no effect on non-text parts. A null encoding removes the charset parameter.
	if (content instanceof TextPart) {
	    HeaderField contentType = content.getContentType();

	    if (encoding == null) {
		contentType.removeParameter("charset");
	    } else {
		contentType.setParameterValue("charset", encoding);
	    }
	}
    }

    public Locale getLocale() {
	return TorbeTixServlet.getLocaleFromLanguage(outputLang);
    }

    public void setLocale(Locale locale) {
	String language = locale.getLanguage(), country = locale.getCountry();

	// For example, en_GB gives "en-GB", fr_FR gives just "fr" because the country equals the
	// language ignoring case, and a locale with no country gives its language alone.
	if (country != null && country.length() > 0 && !country.equalsIgnoreCase(language)) {
	    language += "-" + country;
	}
	setLanguage(language);
    }

    public void setLanguage(String outputLang) {
	// Null falls back to the default locale; setLocale() calls back here with a non-null string,
	// so there is no loop.
	if (outputLang == null) {
	    setLocale(Locale.getDefault());
	    return;
	}

	this.outputLang = outputLang;
    }

    public String getLanguage() {
	return outputLang;
    }

    public void setBufferSize(int size) {
	/* ignored */
    }

    public int getBufferSize() {
	// The body is held in the part until responseDone(), so it is reported as never filling.
	return Integer.MAX_VALUE;
    }

    public boolean isCommitted() {
	// Always false, because status, headers and body set through this object are only passed on in
	// responseDone().
	return false;
    }

    public void reset() {
	status = SC_OK;
	headers.clear();
	// The writer is flushed first so its pending characters reach the old stream before the
	// wrapper is re-pointed at the stream the part now returns.
	if (writer != null) writer.flush();
	if (contentOut != null)
	    contentOut.changeParent(content.getOutputStream());
    }

    public void flushBuffer() throws IOException {
	/* ignored */
    }

    /**
     * Every caller shares one writer per content part; responseDone() flushes it.
     */
    public synchronized PrintWriter getWriter() throws IOException {
	// The encoding is read only when the writer is first created; a later setCharacterEncoding()
	// does not change an existing writer.
	if (writer == null)
	    writer = new PrintWriter(new OutputStreamWriter(getOutputStream(),
							    getCharacterEncoding()));
	return writer;
    }

    public void addCookie(Cookie cookie) {
	response.addCookie(cookie);
    }

    public boolean containsHeader(String name) {
	if (headers.get(name) == null)
	    return false;
	else
	    return true;
    }

    public void setContentType(String type) {
	HeaderField contentType = content.getContentType();
	String charset = null;

	// Setting the type replaces the whole header, parameters included, so a text part's charset is
	// saved here and put back afterwards. For example, "text/plain; charset=UTF-8" followed by
	// setContentType("text/html") gives "text/html; charset=UTF-8".
	if (content instanceof TextPart)
	    charset = contentType.getParameterValue("charset");

	try {
	    content.setContentType(type);
	    if (charset == null) return;
	    setCharacterEncoding(charset);
	} catch (ProtocolParseException e) {
	    // Parse failures become an unchecked exception because the interface method declares no
	    // checked exception.
	    throw new IllegalStateException("Invalid header field value");
	}
    }

    /**
     * The length sent is computed from the part in responseDone(), so a value given here is not
     * used.
     */
    public void setContentLength(int length) {
	/* ignored */
    }

    public void addHeader(String name, String value) {
	try {
	    // Earlier values are kept, but responseDone() passes on only the first value of each name.
	    headers.addValue(name, value);
	} catch (ProtocolParseException e) {
	    throw new IllegalStateException("Invalid header field value");
	}
    }

    public void setHeader(String name, String value) {
	try {
	    headers.setValue(name, value);
	} catch (ProtocolParseException e) {
	    throw new IllegalStateException("Invalid header field value");
	}
    }

    public void addIntHeader(String name, int value) {
	try {
	    headers.addIntValue(name, value);
	} catch (ProtocolParseException e) {
	    throw new IllegalStateException("Invalid header field value");
	}
    }

    public void setIntHeader(String name, int value) {
	try {
	    headers.setIntValue(name, value);
	} catch (ProtocolParseException e) {
	    throw new IllegalStateException("Invalid header field value");
	}
    }

    public void addDateHeader(String name, long value) {
	try {
	    headers.addDateValue(name, value);
	} catch (ProtocolParseException e) {
	    throw new IllegalStateException("Invalid header field value");
	}
    }

    public void setDateHeader(String name, long value) {
	try {
	    headers.setDateValue(name, value);
	} catch (ProtocolParseException e) {
	    throw new IllegalStateException("Invalid header field value");
	}
    }

    public String getHeader(String name) {
	return headers.getValue(name);
    }

    public String encodeURL(String url) {
        // Both spellings delegate to the wrapped response's encodeUrl().
        return encodeUrl(url);
    }
 
    public String encodeUrl(String url) {
        return response.encodeUrl(url);
    }

    public String encodeRedirectURL(String url) {
        return encodeRedirectUrl(url);
    }

    public String encodeRedirectUrl(String url) {
        return response.encodeRedirectUrl(url);
    }

    public void setStatus(int status, String statusMsg) {
	this.status = status;
	this.statusMsg = statusMsg;
    }

    public void setStatus(int status) {
	setStatus(status, null);
    }

    public void sendError(int status, String message) throws IOException {
	// The error goes out at once through the wrapped response. responseDone() will then only log
	// the status.
	setStatus(status, message);
	response.sendError(status, message);
	sendContent = false;
    }

    public void sendError(int status) throws IOException {
	setStatus(status);
	response.sendError(status);
	sendContent = false;
    }

    /**
     * Kept here like the other headers, so responseDone() sends the redirect.
     */
    public void sendRedirect(String location) throws IOException {
	// 302 status. The Location header is stored like any other and is only sent in responseDone().
	setStatus(SC_MOVED_TEMPORARILY);
	setHeader("Location", location);
    }

    public void setUseIERefreshBodge(boolean useIERefreshBodge) {
	this.useIERefreshBodge = useIERefreshBodge;
    }

    public void setRefresh(int seconds, String url) {
	// For example, setRefresh(5, "/next") gives "5; URL=/next". The Refresh header is always set,
	// replacing any earlier one, and the value is kept for the META tag only while the bodge is
	// on.
	refreshHdr = "";
	refreshHdr += seconds;
	refreshHdr += "; URL=";
	refreshHdr += url;
	setHeader("Refresh", refreshHdr);
	if (!useIERefreshBodge) refreshHdr = null;
    }

    public void responseDone() throws ServletException, IOException {
	if (logEntry != null) {
	    logEntry.addMore(normalLogLevel, "<Servlet Res> status: " +
			      status +
			      (statusMsg != null ? ": " + statusMsg :  ""));
	}
	if (sendContent) {
	    OutputStream logStream = null;
	    OutputStream out = null;

	    if (logEntry != null) {
		// Protocol-level details of the response go to this stream, which is null when there is no
		// log entry.
		logStream = logEntry.getDetailsOutputStream(protocolLogLevel,
							    "servRes");
	    }
	    try {
		String refreshMeta = null;

		// The writer is flushed and the content stream closed first so the part's length and
		// content are complete before they are read.
		if (writer != null) writer.flush();
		if (contentOut != null) contentOut.close();
		ContentType contentType = content.getContentType();
		// The META tag is added only for text/html parts and only when setRefresh() ran with the
		// bodge on.
		if (contentType.getType().equals("text/html") &&
		    refreshHdr != null) {
		    refreshMeta = ("<META HTTP-EQUIV=Refresh " +
				   "CONTENT=\"" + refreshHdr + "\">");
		}
		/* Add the Content part's headers to the normal headers */
		content.mergeHeaders(headers);
		StringList names = headers.getNames();
		// A null message selects the one-argument setStatus(), leaving the message to the
		// container.
		if (statusMsg == null) {
		    response.setStatus(status);
		} else {
		    response.setStatus(status, statusMsg);
		}
		if (names != null) {
		    List.Iterator iterator = names.getIterator();
		    String name;

		    // setHeader() with the first value only, so extra values added with addHeader() do not
		    // reach the client.
		    while ((name = names.next(iterator)) != null) {
			NameValue value = headers.getFirst(name);

			response.setHeader(value.getName(),
					   value.getValueISOLatin1());
		    }
		    if (logStream != null)
			headers.output(logStream);
		}
		/* Set the content type and length for the actual response */
		response.setContentType(contentType.getValueISOLatin1());
		// The META tag is written as ISO-8859-1, one byte per character, so its character count
		// equals its byte count. For example, a 1000-byte part plus a 60-character tag gives 1060.
		response.setContentLength(content.getContentLength()+
					  (refreshMeta != null ?
					   refreshMeta.length() : 0));
		out = response.getOutputStream();
		// Everything written from here on is copied to the log stream as well as sent.
		if (logStream != null)
		    out = new TeeOutputStream(out, logStream, false);
		if (refreshMeta != null) {
		    // Written before the content so the tag precedes the whole HTML document.
		    out.write(refreshMeta.getBytes("ISO-8859-1"));
		}
		content.produceContent(out);
		if (logEntry != null) {
		    logEntry.addMore(normalLogLevel, "<Servlet Res> Sent " +
				     "content: " +
				     content.getContentTypeString());
		}
	    } catch (ArgumentException e) {
		if (logEntry != null) {
		    logEntry.addException(e);
		}
		throw new ServletException("Invalid output stream");
	    } catch (MIMEException e) {
		if (logEntry != null) {
		    logEntry.addException(e);
		}
		throw new ServletException("Failed to produce content output");
	    } finally {
		try {
		    // Runs even after a failure. IOExceptions here are swallowed so they cannot replace
		    // the exception already in flight.
		    if (out != null) out.flush();
		    if (logStream != null) logStream.close();
		} catch (IOException e) { /* we don't care */ }
	    }
	}
    }

    public void setSendContent(boolean sendContent) {
	this.sendContent = sendContent;
    }
}
