package com.torbetix.servlet;

import com.torbetix.util.LogEntry;
import com.torbetix.util.Logger;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base servlet that wraps each container request and response in TorbeTix objects and hands them
 * to doRequest. It answers getServletConfig with itself, so init must have run before any
 * ServletConfig method is called.
 */
public abstract class TorbeTixServlet extends HttpServlet implements ServletConfig
{
	public static String RCS_REVISION = "$Revision: 1.13 $";
	
	public static int LOG_NormalLevel = 5;
	public static int LOG_DetailLevel = 10;
	public static int LOG_ProtocolLevel = 100;

	//
	// Attributes
	//
	private Logger logger = null;
	/**
	 * Used for the per-request log entry; setLoggingLevel changes it for every later request on
	 * this servlet instance.
	 */
	private int logLevel = LOG_NormalLevel;

	//
	// Accessors
	//
	public void setLogger(Logger newLogger)
	{
		logger = newLogger;
	}
	public void setLoggingLevel(int level)
	{
		logLevel = level;
	}

	//
	// Behaviours
	//

	/**
	 * Overrides service() to log the request and defer to handleRequest()
	 */
	protected void service(
		HttpServletRequest	req,
		HttpServletResponse	resp)
	throws ServletException,IOException
	{
		LogEntry logEntry = null;
		
		/* Set up log entry */
		if(logger != null)
		{
			// With no logger set, logEntry stays null and every later logging step in the request
			// and response wrappers is skipped.
			logEntry = logger.logEvent(logLevel, "WPServlet", "Servicing...");
		}
		
		/* Code for different request types is elsewhere */
		handleRequest(req, resp, logEntry);
		
		// "Done." is appended only when handleRequest returns normally; an exception leaves the
		// entry without it.
		if(logEntry != null)
		{
			logEntry.addMore("Done.");
		}
	}

	/**
	 * Does basic processing for incoming and outgoing objects then defers to
	 * abstract doRequest method to handle the HTTP request.
	 */
	protected void handleRequest(HttpServletRequest req, HttpServletResponse resp, LogEntry logEntry)
	throws ServletException, IOException
	{
			/* Construct request object */
		TorbeTixServletRequest wpServletReq = new TorbeTixServletRequest(req, logEntry);
		// Must run before doRequest, since parameters, headers and the POST body are only filled
		// in here.
		wpServletReq.parseIncoming(); // makes visible head,body and params

			/* Construct response object */
		TorbeTixServletResponse wpServletResp = new TorbeTixServletResponse(resp, logEntry);

			/* Handle request */
		doRequest(wpServletReq, wpServletResp);

		// Called only after doRequest returns; if doRequest throws, responseDone is skipped.
		wpServletResp.responseDone();
			/* Free up resources. */
		wpServletReq = null;
		wpServletResp = null;
	}

	/**
	 * Override this method with the code necessary for a particular servlet.
	 * This is the method called by handleRequest.
	 */
	protected abstract void doRequest(TorbeTixServletRequest wpServletReq, TorbeTixServletResponse wpServletResp)
	throws ServletException, IOException;

	/**
	 * Config passed to init, to which the ServletConfig methods delegate
	 */
	private ServletConfig config;
  
	public void init(ServletConfig config) throws ServletException
	{
		// Stored before super.init so the delegating ServletConfig methods below already work
		// during the superclass initialisation.
		this.config = config;
		super.init(config);
	}
	
	/**
	 * This servlet acts as its own ServletConfig
	 * @see ServletConfig
	 */
	public ServletConfig	getServletConfig()
	{
		// Returns this instead of the container's config, so calls go through the delegating
		// methods below.
		return this;
	}
	  
	/**
	 * {@link ServletConfig} invoker
	 * @see ServletConfig
	 */
	public ServletContext getServletContext()
	{
		// Throws NullPointerException if called before init has stored the config.
		return config.getServletContext();
	}
  
	/**
	 * {@link ServletConfig} invoker
	 * @see ServletConfig
	 */
	public Enumeration getInitParameterNames()
	{
		return config.getInitParameterNames();
	}
  
	/**
	 * {@link ServletConfig} invoker
	 * @see ServletConfig
	 */
	public String getInitParameter(String name)
	{
		return config.getInitParameter(name);
	}

	/**
	 * {@link ServletConfig} invoker
	 * @see ServletConfig
	 */
	public String getServletName()
	{
		return config.getServletName();
	}

	/**
	 * Converts a language returned in the HTTPHeader to
	 * a Locale.  If an unrecognized Locale is received,
	 * this will return the best it can (ie: en => new Locale("en", "EN")
	 *
	 * Utility function for servlets, so that they don't have to each do:
	 * getLocaleFromLanguage()
	 */
	public static Locale getLocaleFromLanguage(String language)
	{
		String lang, country;
		// A null language throws NullPointerException here, so callers such as getLocale check for
		// null first.
		int dashIndex = language.indexOf("-"), country_start = dashIndex + 1; 

		// With no dash the language doubles as the country, e.g. "fr" gives Locale("fr", "FR").
		if(dashIndex == -1)
		{
			lang = language;
			country = language.toUpperCase();
		}
		else
		{
			// Splits at the first dash only, e.g. "en-us" gives Locale("en", "US") and
			// "zh-hant-tw" gives country "HANT-TW".
			lang = language.substring(0, dashIndex);
			country = language.substring(country_start).toUpperCase();
		}

		return new Locale(lang, country);
	}
}
