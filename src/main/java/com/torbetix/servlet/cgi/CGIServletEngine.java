/*
 * Runs one CGI request through a servlet and acts as that servlet's ServletContext. run() picks
 * the servlet name from PATH_INFO and rewrites SCRIPT_NAME and PATH_INFO to match. It then gets or
 * loads the servlet, wraps the input, output and environment in CGI request and response objects,
 * and calls service() and then responseDone(). Servlets are created from the class named under
 * "servlet.<name>.code", must extend HttpServlet, are initialised once and are cached for later
 * runs on the same engine. Attributes live in a Hashtable, while dispatchers, resources, MIME
 * types and other contexts are not supported.
 */
package com.torbetix.servlet.cgi;

import com.torbetix.servlet.TorbeTixServletException;
import com.torbetix.util.Configuration;
import com.torbetix.util.Debug;
import com.torbetix.util.StringList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

public class CGIServletEngine implements ServletContext {
    public static String RCS_REVISION = "$Revision: 1.5 $";
    /**
     * Set by each run(); getServerInfo() and getRealPath() read it, so they depend on a run having
     * started.
     */
    CGIEnv env;
    Configuration config;
    Hashtable activeServlets = new Hashtable();
    Hashtable attributes = new Hashtable();
    static Class httpServletClass; // Loaded on first use

    public
    CGIServletEngine(Configuration config) {
	if (config == null) throw new NullPointerException("Null configuration");
	this.config = config;
    }

    public void
    run(InputStream input, OutputStream output, CGIEnv env)
	throws IOException, ServletException {
	// Used whenever PATH_INFO is absent or does not begin with "/_".
	String servletName = "default";
	Servlet servlet = null;

	this.env = env;
	{
	    /* We support a nice little extension to allow several bits
	     * of functionality to be served on the one server. This is
	     * done by specifing a servlet name in the PATH_INFO of the
	     * servlet script prefixed by an underscore.
	     */
	    String pathInfo = this.env.getEnv(CGIEnv.PATH_Info);

	    if (pathInfo != null) {
		int end = -1;

		// A PATH_INFO of "/_shop/x" selects the servlet "shop". SCRIPT_NAME gains "/_shop" and
		// PATH_INFO becomes "/x" ("" for "/_shop"). Without a leading "/_", the servlet "default"
		// is used.
		if (pathInfo.indexOf("_") == 1) {
		    int indexOf = pathInfo.indexOf("/", 1);
		    if (indexOf == -1) indexOf = pathInfo.length();

		    servletName = pathInfo.substring(2, indexOf);
		    this.env.setEnv(CGIEnv.SCRIPT_Name,
				    this.env.getEnv(CGIEnv.SCRIPT_Name) + "/_" +
				    servletName);
		    this.env.setEnv(CGIEnv.PATH_Info,
				    pathInfo.substring(indexOf));
		}
	    }
	}
	this.env = env;
	servlet = getServlet(servletName);
	// getServlet() throws when the servlet cannot be loaded; this check covers a null result.
	if (servlet == null) {
	    throw new TorbeTixServletException("Cannot find servlet: " + servletName);
	}
	CGIServletRequest request = new CGIServletRequest(this, this.env,
							  input);
	CGIServletResponse response = new CGIServletResponse(this, this.env,
							    output);
	servlet.service(request, response);
	// Reached only if service() returns without throwing.
	response.responseDone();
    }

    /*------------------------------------------------------------------------
     * ServletContext
     *------------------------------------------------------------------------*/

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
     * The CGI engine serves one context only.
     */
    public ServletContext getContext(String uripath) {
	return null;
    }

    /**
     * The configuration holds init parameters per servlet only: the context has none.
     */
    public String getInitParameter(String name) {
	return null;
    }

    public Enumeration getInitParameterNames() {
	return new StringList();
    }

    public int getMajorVersion() {
	// Reports Servlet API version 2.2.
	return 2;
    }

    public int getMinorVersion() {
	return 2;
    }

    /**
     * Dispatching is not supported by the CGI engine.
     */
    public RequestDispatcher getNamedDispatcher(String name) {
	return null;
    }

    public RequestDispatcher getRequestDispatcher(String path) {
	return null;
    }

    /**
     * Resources are not supported by the CGI engine.
     */
    public URL getResource(String path) throws MalformedURLException {
	return null;
    }

    public InputStream getResourceAsStream(String path) {
	return null;
    }

    public String getMimeType(String file) {
	return null;
    }

    public String getServerInfo() {
	return env.getEnv(CGIEnv.SERVER_Software);
    }

    public String getRealPath(String path) {
	// The path is resolved under DOCUMENT_ROOT and made canonical. For example, root "/srv/www"
	// and path "/a/../b.html" give "/srv/www/b.html". If canonicalisation fails, null is returned.
	File file = new File(env.getEnv(CGIEnv.DOCUMENT_Root), path);
	String realPath = null;

	try {
	    realPath = file.getCanonicalPath();
	} catch (IOException e) { }

	return realPath;
    }

    public void log(String message) {
	Debug.println(message);
    }

    public void log(Exception e, String message) {
	log(message);
	Debug.printStackTrace(e);
    }

    public void log(String message, Throwable t) {
	log(message);
	Debug.printStackTrace(t);
    }

    public Enumeration getServletNames() {
	return activeServlets.keys();
    }

    public Enumeration getServlets() {
	return new StringList();
    }

    public Servlet getServlet(String servletName) throws ServletException {
	// An unsynchronized fast path; on a miss, the synchronized loadServlet() checks again so two
	// threads cannot both create the same servlet.
	Servlet servlet = (Servlet)activeServlets.get(servletName);
	if (servlet == null) {
	    servlet = loadServlet(servletName);
	}
	return servlet;
    }

    private synchronized Servlet
    loadServlet(String servletName)
	throws ServletException {
	Servlet servlet = (Servlet)activeServlets.get(servletName);

	if (servlet == null) {
	    // For example, the servlet "shop" is looked up under "servlet.shop.code".
	    String configValue = config.getConfigValue("servlet." + servletName + ".code");
	    if (configValue == null) {
		throw new TorbeTixServletException("Servlet " + servletName + " not found");
	    }
	    Class servletClass = null;

	    try {
		servletClass = Class.forName(configValue);
	    } catch (ClassNotFoundException e) {
		throw new TorbeTixServletException(e, "Cannot find servlet " +
					   "class: " + configValue);
	    }
	    // The HttpServlet class is looked up on first use and kept in the static field. Any class
	    // not derived from it is refused.
	    if (servletClass == null ||
		!(httpServletClass != null ? httpServletClass :
		  (httpServletClass =
		   classForName("javax.servlet.http.HttpServlet"))).isAssignableFrom(servletClass)) {
		throw new TorbeTixServletException("Servlet class for " + servletName + " is not " +
				   "HttpServlet derived");

	    }
	    // This local config shadows the field; this.config is the engine's configuration, which
	    // the constructor reads "initArgs" from.
	    CGIServletConfig config = new CGIServletConfig(this, servletName, this.config);
	    try {
		servlet = (Servlet)servletClass.newInstance();
		servlet.init(config);
		// Cached only after init() succeeds, so a servlet whose init() throws is tried again on
		// the next request.
		activeServlets.put(servletName, servlet);
	    } catch (IllegalAccessException e) {
		throw new TorbeTixServletException(e, "Failed to create servlet instance");
	    } catch (InstantiationException e) { /* abstract or interface */
		throw new TorbeTixServletException(e, "Failed to create servlet instance");
	    }
	}
	return servlet;
    }

    static Class classForName(String className) {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException e) {
	    // A missing servlet API class is raised as an Error, since callers cannot recover from it.
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }
}
