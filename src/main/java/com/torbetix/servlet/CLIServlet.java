package com.torbetix.servlet;

import com.torbetix.protocols.http.URLParameters;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * Emulaton of the Servlet environment, useful for running Torbetix
 * servlets from Command Line Interface.<br/>
 * Use this class to simulate a Servlet environment.  Most methods won't do
 * anything (you probably don't need them).  However, <ul>
 *   <li>getSession has been implemented and that is guaranteed to be a valid
 *      session that will persist across requests, as long as you take note of
 *      the id once you create the session.</li>
 *   <li>Request headers and parameters are read from internal hash tables.</li>
 * </ul>
 * Note that the session handling means that client state works fine between
 * instances of this class: pass the id of an earlier session to the
 * <code>CLIServlet(String)</code> constructor to use that session again.
 */
public class CLIServlet
        implements HttpServletRequest, HttpServletResponse,
                    HttpSession, HttpSessionContext {

    public static String RCS_REVISION = "$Revision: 1.3 $";

    /**
     * Shared by every instance, and keyed by session ID, so a later instance
     * can rejoin a session through its ID.
     */
    private static Hashtable sessions = new Hashtable();

    /** ID of the session, the key of its table in sessions */
    private String id;

    /** Hash table containing attributes for the session
        (view through <code>HttpSession</code>) */
    private Hashtable session;
    
    /** Hash table containing contents of HTTP request headers */
    private Hashtable reqHeaders = new Hashtable();
    
    /** Hash table containing contents of HTTP request parameters */
    private Hashtable reqParams = new Hashtable();
    
    /** Hash table containing contents of HTTP response headers */
    private Hashtable respHeaders = new Hashtable();

    /** The writer most recently handed out by getWriter */
    private PrintWriter writer;

    /**
     * Only the first call to isNew on an instance returns true.
     */
    private boolean isNew = true;

    /** Seconds the session may stay unused; sessions here never expire */
    private int maxInactiveInterval = -1;
    
    /** Default constructor: if you're using this constructor (ie you're
     * not passing in a session token, which you've saved from an earlier
     * instance of the class) then you're just producing a request in a
     * generally clean way.
     */
    public CLIServlet() {
        //This will create a new session
        newSession();
    }
    
    // Methods ------------------------------------------------------------------
    
    public CLIServlet (String sessionToken) {
        // An unknown token leaves session null, so the session methods then throw
        // NullPointerException.
        this.session = (Hashtable) sessions.get (sessionToken);
        this.id = sessionToken;
    }
    
    /** Gets the <code>TorbeTixServletRequest</code> based on this
        <code>CLIServlet</code>
        @return The dummy request */
    public TorbeTixServletRequest getRequest() throws ServletException {
        TorbeTixServletRequest wpsr = new TorbeTixServletRequest (this, null);
        wpsr.parseIncoming();
        return wpsr;
    } // getRequest
    
    /** Gets the <code>TorbeTixServletResponse</code> based on this
        <code>CLIServlet</code>
        @return The dummy response */
    public TorbeTixServletResponse getResponse() {
        return new TorbeTixServletResponse (this, null);
    } // getResponse

    /** Starts a new session, and sets the session attribute to be the new
     * session.
     */
    private void newSession() {
        session = new Hashtable();
        synchronized (sessions) {
            id = String.valueOf(sessions.size() + 1);
            sessions.put (id, session);
        }
    }

    /** Sets a request parameter, read by requests built from this object */
    public void setParameter(String name, String value) {
        reqParams.put(name, value);
    }

    /** Sets a request header, read by requests built from this object */
    public void setRequestHeader(String name, String value) {
        reqHeaders.put(name, value);
    }
    
    // HttpServletRequest interface implementation -----------------------------

    /* Silly but short method bodies have been put on one line to make it
       look a bit cleaner */
    public int getContentLength() {return -1;}
    public String getContentType() {return null;}
    public String getProtocol() {return "CLI/0.0";}
    public String getScheme() {return "cli";}
    public String getServerName() {return "";}
    public int getServerPort() {return 0;};
    public String getRemoteAddr() {return "";}
    public String getRemoteHost() {return "";}
    public String getRealPath(String path) {return path;}

    public ServletInputStream getInputStream()
            throws IOException {
        return null;
    } // getInputStream
    
    public String getParameter(String name) {
        return (String) reqParams.get(name);
    } // getParameter

    public String[] getParameterValues(String name) {
        // Returns a single-element array, or null if the parameter is absent.
        String value = (String) reqParams.get(name);
        return value == null ? null : new String[] { value };
    } // getParameterValues

    public Enumeration getParameterNames() {
        return reqParams.keys();
    } // getParameterNames
    
    /**
     * This one object is request and session both: its attributes are the
     * session's values.
     */
    public Object getAttribute(String name) {
        return this.session.get(name);
    } // getAttribute

    public Enumeration getAttributeNames() {
        return this.session.keys();
    }

    public void setAttribute(String name, Object value) {
        this.session.put(name, value);
    }

    public void removeAttribute(String name) {
        this.session.remove(name);
    }

    public BufferedReader getReader()
            throws IOException {
        return null;
    } // getReader
    
    public String getCharacterEncoding() {return "iso-8859-1";};
    public Cookie[] getCookies() {return null;};

    public String getMethod() {return "CLI";}
    public String getRequestURI() {return "";};
    public String getServletPath() {return "";};
    public String getPathInfo() {return "";};
    public String getPathTranslated() {return "";};

    /** The parameters, URL-encoded */
    public String getQueryString() {
        URLParameters query = new URLParameters();
        for (Enumeration names = reqParams.keys(); names.hasMoreElements(); ) {
            String name = (String) names.nextElement();
            query.addValue(name, (String) reqParams.get(name));
        }
        return query.produce();
    }

    public String getRemoteUser() {return "";};
    public String getAuthType() {return "BASIC";};

    public String getHeader(String header) {
        return (String) reqHeaders.get(header);
    } // getHeader

    public int getIntHeader(String header) {
        // A missing header gives -1; a non-numeric one throws NumberFormatException.
        String value = getHeader(header);
        return value == null ? -1 : Integer.parseInt(value);
    } // getIntHeader

    public long getDateHeader(String header) {
        return 0;
    }  // getDateHeader

    public Enumeration getHeaderNames() {
        return reqHeaders.keys();
    } // getHeaderNames

    /**
     * The same object serves as request, response and session, so "create" has no effect.
     */
    public HttpSession getSession(boolean create) {return this;}
    public String getRequestedSessionId() {return this.getId();}
    public boolean isRequestedSessionIdValid() {return true;};
    public boolean isRequestedSessionIdFromCookie() {return true;};
    public boolean isRequestedSessionIdFromUrl() {return false;};
    public boolean isRequestedSessionIdFromURL() {return false;}
    public HttpSession getSession() {return this;}
    public String getContextPath() {return "";}
    public java.security.Principal getUserPrincipal() {return null;}
    public boolean isUserInRole(String role) {return false;}
    public boolean isSecure() {return false;}
    public javax.servlet.RequestDispatcher getRequestDispatcher(String path) {return null;}
    public Locale getLocale() {return Locale.getDefault();}

    public Enumeration getLocales() {
        Vector locales = new Vector();
        locales.addElement(getLocale());
        return locales.elements();
    }

    public Enumeration getHeaders(String header) {
        Vector values = new Vector();
        if (getHeader(header) != null)
            values.addElement(getHeader(header));
        return values.elements();
    }
    
    // HttpServletResponse interface implementation -----------------------------

    public void setContentLength(int length) {
    }
    
    public void setContentType(String type) {
    }
    
    public ServletOutputStream getOutputStream()
            throws IOException {
        // Each call wraps System.out again, so output always goes to the console.
        return new TorbeTixServletOutputStream(System.out);
    } // getOutputStream
    
    public PrintWriter getWriter()
            throws IOException {
        writer = new PrintWriter(
                    new TorbeTixServletOutputStream(System.out));
        return writer;
    } // getWriter

    public void addCookie(Cookie cookie) {
    } // addCookie
        
    public boolean containsHeader(String name) {
        // Nothing is ever put into respHeaders, because setHeader ignores its input, so this
        // always returns false.
        return respHeaders.containsKey(name);
    } // containsHeader

    public void setStatus(int sc, String sm) {
    }
    
    public void setStatus(int sc) {
    }

    public void setHeader(String name, String value) {
    }

    public void setIntHeader(String name, int value) {
    }

    public void setDateHeader(String name, long date) {
    }

    public void sendError (int sc, String msg) throws IOException {
    }

    public void sendError (int sc) throws IOException {
    }

    public void sendRedirect (String location) throws IOException {
    }
    
    public String encodeUrl(String url) {return url;}
    public String encodeRedirectUrl(String url) {return url;}
    public String encodeURL(String url) {return url;}
    public String encodeRedirectURL(String url) {return url;}

    public void addHeader(String name, String value) {
    }

    public void addIntHeader(String name, int value) {
    }

    public void addDateHeader(String name, long date) {
    }

    public void flushBuffer() throws IOException {
        if (writer != null)
            writer.flush();
        System.out.flush();
    }

    /** Output goes straight to the console: there is no buffer. */
    public int getBufferSize() {return 0;}
    public void setBufferSize(int size) {}
    public boolean isCommitted() {return false;}
    public void reset() {}
    public void setLocale(Locale locale) {}

    // HttpSession interface implementation -----------------------------
    
    public String getId() throws IllegalStateException {
        return id;
    }
    
    public HttpSessionContext getSessionContext() throws IllegalStateException {
        return this;
    }
    
    public long getCreationTime() throws IllegalStateException {
        return 0;
    }
    
    public long getLastAccessedTime() throws IllegalStateException {
        return 0;
    }

    public int getMaxInactiveInterval() {
        return maxInactiveInterval;
    }

    public void setMaxInactiveInterval(int interval) {
        maxInactiveInterval = interval;
    }
    
    public void invalidate() throws IllegalStateException {
    }
    
    public void putValue(String name, Object value) throws IllegalStateException {
        this.session.put (name, value);
    }
    
    public Object getValue(String name) throws IllegalStateException {
        return this.session.get (name);
    }
    
    public void removeValue(String name) throws IllegalStateException {
        this.session.remove (name);
    }
    
    public String[] getValueNames() throws IllegalStateException {
        return (String[]) this.session.keySet().toArray(new String[0]);
    }
    
    /** Whether this is the first time that this session's
     * token has been used or not.
     */
    public boolean isNew() throws IllegalStateException {
        boolean result = isNew;
        isNew = false;
        return result;
    }
    
    /** @deprecated (interface implementation)
     */
    public HttpSession getSession (String sessionId) {
        return sessions.containsKey (sessionId) ? new CLIServlet (sessionId) : null;
    }
    
    /** @deprecated (interface implementation)
     */
    public Enumeration getIds() {
        return sessions.keys();
    }

} // CLIServlet
