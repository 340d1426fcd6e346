package com.torbetix.servlet;

import com.torbetix.core.ArgumentException;
import com.torbetix.io.TeeInputStream;
import com.torbetix.io.UtilInputStream;
import com.torbetix.protocols.NameValue;
import com.torbetix.protocols.ProtocolParseException;
import com.torbetix.protocols.http.AcceptLanguageField;
import com.torbetix.protocols.http.FormData;
import com.torbetix.protocols.http.HTTPHeaders;
import com.torbetix.protocols.http.MultipartFormData;
import com.torbetix.protocols.http.URLParameters;
import com.torbetix.protocols.mime.Handlers;
import com.torbetix.protocols.mime.MIMEException;
import com.torbetix.protocols.mime.Part;
import com.torbetix.util.Debug;
import com.torbetix.util.List;
import com.torbetix.util.LogEntry;
import com.torbetix.util.ObjectList;
import com.torbetix.util.StringList;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Request wrapper that parses query, headers and POST body itself, serving parameters and headers
 * from its own parsed copies and most other calls from the wrapped request.
 */
public class TorbeTixServletRequest implements HttpServletRequest
{
	public static String RCS_REVISION = "$Revision: 1.32 $";
	
	//
	// Attributes
	//
	protected HttpServletRequest	request;
	protected URLParameters params;
	protected Handlers handlers;
	protected Part part;
	protected HTTPHeaders headers;


	/** input stream for reading data from client */
	private ServletInputStream inStream ;
	/** buffered reader on top of input stream */
	private BufferedReader bufStream;

	/** implement for get/setAttribute methods */
	private Hashtable attribs = new Hashtable();

	/** To do logging with */
	protected LogEntry logEntry = null;
	
	/**
	 * Defaults match the servlet's levels; setLoggingLevels can override each one.
	 */
	protected int normalLogLevel = TorbeTixServlet.LOG_NormalLevel;
	protected int detailLogLevel = TorbeTixServlet.LOG_DetailLevel;
	protected int protocolLogLevel = TorbeTixServlet.LOG_ProtocolLevel;

	/** Support for Serlvet API 2.1  The allows backward compatibility */
	private JSDK21RequestSupport support21;
	/** Support for Serlvet API 2.2  The allows backward compatibility */
	private JSDK22RequestSupport support22;

	//
	// Constructors
	//
	public TorbeTixServletRequest(HttpServletRequest reqIn, LogEntry entry)
	{
		/* Set up variables */
		this.params = new URLParameters();
		this.handlers = new Handlers();
		this.headers = new HTTPHeaders();

		/* JSDK 2.2 changes */
		support21=JSDK21RequestSupport.getSupport(reqIn);
		// Either support object may be null, in which case the 2.1 or 2.2 methods below fall back
		// to local storage or fixed defaults.
		support22=JSDK22RequestSupport.getSupport(reqIn);

		this.request = reqIn;
		this.logEntry = entry;

		String queryString = request.getQueryString();
		try
		{
			if (queryString != null && queryString.length() > 0)
			{
				// Query bytes are taken as ISO-8859-1, so each char maps to one byte with no loss
				// before URLParameters decodes them.
				params.parse(queryString.getBytes("ISO-8859-1"));
			}

			// Store this for MultiPart and FormData parts

			handlers.addHandler(FormData.class);
			// Handlers are what parseIncoming uses to pick the Part type for a POST body; only
			// form and multipart bodies are registered.
			handlers.addHandler(MultipartFormData.class);
		}
		catch(Exception e)
		{
			// A failure is printed and the object is still built, possibly with partial parameters
			// and no handlers.
			Debug.printStackTrace(e);
		}
	}
	
	/**
	 * Logging levels control what appears in the subsequent log entries.
	 */
	public void setLoggingLevels(int normalLevel, int detailsLevel, int protocolLevel)
	{
		// A negative value leaves that level as it was, so callers can pass -1 to change only some
		// levels.
		if(protocolLevel > -1)
			protocolLogLevel = protocolLevel;

		if(detailsLevel > -1)
			detailLogLevel = detailsLevel;

		if(normalLevel > -1)
			normalLogLevel = normalLevel;
	}


	//
	// Behaviours
	//
	protected Part parseIncoming() throws ServletException
	{
		InputStream rawIS = null;
		OutputStream logOS = null;

		try
		{
			/* Get data */
			rawIS = request.getInputStream();

			/* Record all incoming bytes with the log */
			if(logEntry != null)
			{
					/* Log elements of incoming request */
				String inURI = request.getRequestURI();
				// Strips anything after '?', so the log line shows the query string exactly once.
				int ques = inURI.indexOf('?');
				if(ques != -1)
				{
					inURI = inURI.substring(0, ques);
				}

				logEntry.addMore(normalLogLevel,
					"<Servlet Req> from: " + request.getRemoteAddr() +
					", for: " + inURI + "?" + request.getQueryString()
					);

					/* Tap all incoming bytes to keep a record with the log */
				logOS = logEntry.getDetailsOutputStream(protocolLogLevel, "servReq");
				if (logOS != null)
				{
					// Every byte read afterwards, including the POST body parsed below, is also
					// copied to the log stream.
					rawIS = new TeeInputStream(rawIS, logOS, true);
				}
			}

			/*Check if we can get headers from httprequest  */
			Enumeration enum1 = request.getHeaderNames();
			
			/* Set up headers - 'Content-Type' and 'Content-Length'
			 * are added as separate calls here.
			 * They also go into the HTTPHeader object.
			 */
			String conttype = request.getContentType();
			// Content-Length is recorded only with a Content-Type; the loop below can then replace
			// both with the raw header values.
			if(conttype != null)
			{
				headers.setValue("Content-Type", conttype);
				headers.setIntValue("Content-Length", request.getContentLength());
			}

			/* Get the headers */
			while(enum1.hasMoreElements())
			{
				String headername=(String)enum1.nextElement();
				String headerval =request.getHeader(headername);
				if(headerval!=null)
				{
					headers.setValue(headername,headerval);

				}
			}
			/* Show http request headers */
			if (logOS != null)
			{
				headers.output(logOS);
			}

			// Only POST bodies are parsed; other methods keep just the query-string parameters.
			if(request.getMethod().equals("POST"))
			{
				URLParameters parseP=null;
				/* Parse request stream using appropriate handler */
				part = Part.getInstanceContentFromStream(
					new UtilInputStream(rawIS, request.getContentLength()),
					this.handlers, this.headers);

				if(part instanceof FormData)
				{
					// An empty form body usually means the container has already read it, so the
					// container's parameters are copied in instead.
					if(part.getContentLength() <= 0)
					{
						/* get parameters from the underlying request instead */
						Enumeration pEnum = request.getParameterNames();

						String nameStr = null;
						String[] vals =null;

						while(pEnum.hasMoreElements())
						{
							nameStr = (String) pEnum.nextElement();

							if (nameStr != null)
							{
								vals = request.getParameterValues(nameStr);

								if (vals != null)
									for (int i = 0; i < vals.length; i++)
										params.addValue(nameStr, vals[i]);
							}
						}
					}
					else
						parseP=((FormData)part).getParameters();
				}
				if (part instanceof MultipartFormData)
				{

					parseP=((MultipartFormData)part).getParameters();
				}
				// Body parameters are merged over the query-string ones; the true flag is passed
				// to URLParameters.merge.
				if(parseP!=null)
					params.merge(parseP,true);

			}
		}
		catch(ProtocolParseException e)
		{
			if(logEntry != null)
			{
				logEntry.addException(e);
			}
			// Each failure is logged and then rethrown with the original exception chained.
			throw new TorbeTixServletException(e, "parsing failed");
		}
		catch(MIMEException e)
		{
			if(logEntry != null)
			{
				logEntry.addException(e);
			}
			throw new TorbeTixServletException(e, "failed to obtain request handler");
		}
		catch (ArgumentException ae)
		{
			if(logEntry != null)
			{
				logEntry.addException(ae);
			}
			throw new TorbeTixServletException(ae,
				"internal failure: " + ae.getMessage());
		}
		catch(IOException e)
		{
			if(logEntry != null)
			{
				logEntry.addException(e);
			}
			throw new TorbeTixServletException(e, "IO error reading stream: " + e.getMessage());
		}

		return part;
	}

	public Part getContent()
	{
		return this.part;
	}

	public int getContentLength()
	{
		int val = 0;
		try
		{
			// A length the Part cannot report is treated as 0, the same as having no body.
			val = this.part!= null? this.part.getContentLength(): 0;
		}
		catch(MIMEException e) { }

		return val;
	}

	public String getContentType()
	{
		return this.request.getContentType();
	}


	public ServletInputStream getInputStream() throws IOException
	{
		// Only one of getInputStream and getReader may be used on a request, as in the servlet
		// API.
		if (bufStream != null)
			throw new IllegalStateException("getReader already called");

		if(inStream == null)
		{
			try
			{
				// For non-POST requests part is null, so this returns null instead of a stream.
				if (this.part!= null)
					this.inStream = new TorbeTixServletInputStream(this.part.getInputStream());
			}
			catch(MIMEException e) {}
		}
		return inStream;
	}

	/**
	 * Handles the inputStream as a BufferedReader for
	 * char reading. (implemented so it won't just return null)
	 */
	public BufferedReader getReader() throws IOException
	{
		if (bufStream == null)
		{
			// The check works only because getInputStream keeps its stream in inStream;
			// getInputStream is called just below.
			if (inStream != null)
				throw new IllegalStateException("getInputStream already called");

			String encoding = getCharacterEncoding();
			InputStream in = getInputStream();
			if (in == null)
				in = new ByteArrayInputStream(new byte[0]);
			bufStream = new BufferedReader(
				new InputStreamReader(
					in,
					encoding != null ? encoding : "ISO-8859-1"));
		}
		return bufStream;
	}

	/**
	 * A null return value indicates that the default
	 * character encoding should be used.
	 */
	public String getCharacterEncoding()
	{
		return request.getCharacterEncoding();
	}

	public String getProtocol()
	{
		return request.getProtocol();
	}

	public boolean isSecure()
	{
		return "https".equalsIgnoreCase(getScheme());
	}
	public String getScheme()
	{
		return request.getScheme();
	}

	public String getServerName()
	{
		return request.getServerName();
	}

	public int getServerPort()
	{
		return request.getServerPort();
	}

	public String getRemoteAddr()
	{
		return request.getRemoteAddr();
	}

	/**
	 * Returns the client host identity, or null if not determined
	 */
	public String getRemoteHost()
	{
		return request.getRemoteHost();
	}


	/**
	 * Utility method that wraps up the null-safe behaviour of
	 * getRemoteHost and getRemoteAddr to provide a one-stop
	 * function for getting an identifier for the client
	 */
	public String getRemoteHostOrAddr()
	{
		String host = request.getRemoteHost();
		if(host == null)
			host = request.getRemoteAddr();
		return host;
	}


	/**
	 * Utility method that wraps up the null-safe behaviour of
	 * getRemoteHost and getRemoteAddr to provide a one-stop
	 * function for getting an identifier for the client
	 * with address optional if there is an address
	 */
	public String getRemoteHostAndAddr()
	{
		String host = request.getRemoteHost();
		String addr = request.getRemoteAddr();
		// If the address is missing the host is shown in brackets, e.g. "[myhost]"; if both are
		// null the result is "[null]".
		if(addr == null)
			addr = host;
		if(host != null && ! host.equals(addr))
			return host + " [" + addr + "]";
		else
			return "[" + addr + "]";
	}

	public String getRealPath(String path)
	{
		return request.getRealPath(path);
	}


	/**
	 * getParameter(String name) returns the first
	 * value associated with the parameter. Useful for when
     * you know you are asking for a parameter that has a single value
	 */
	public String getParameter(String name)
	{
		return params.getValue(name);
	}

	public boolean hasParameter(String name)
	{
		return (params.hasValue(name));
	}

	/**
	 * Remove a particular parameter from the parameters list.
	 */
	public void removeParameter(String name)
	{
		params.remove(name);
	}

	/**
	 * Set a value in parameters list replacing any existing definition.
	 */
	public void setParameter(String name,String value)
	{
		params.setValue(name, value);
	}

	public URLParameters getAllParameters()
	{
		return params;
	}

	/**
	 * getParameterValues(String name) returns
	 * values associated with the parameter in an array.
	 * may be used when any parameter can have more than one value
	 */
	public String[] getParameterValues(String name)
	{
		return params.getValues(name);
	}

	public NameValue.List getParameterValueObjects(String name)
	{
		return params.get(name);
	}

	public Part.List getUploadedContent()
	{
		Part.List l = null;
		if ( this.part instanceof MultipartFormData )
			l = ((MultipartFormData)this.part).getUploads();

		return l;
	}
	
	public Part getUploadedContent(String name)
	{
		Part p = null;
		if ( name != null && this.part instanceof MultipartFormData )
			p = ((MultipartFormData)this.part).getUpload(name);
		
		return p;
	}
	
	public boolean hasUploadedContent()
	{
		boolean ret = false;
		if (this.part instanceof MultipartFormData)
			ret = ((MultipartFormData)this.part).hasUploads();
		
		return ret;
	}
	
	public boolean hasUploadedContent(String name)
	{
		boolean ret = false;
		if ( name != null && this.part instanceof MultipartFormData )
			ret = ((MultipartFormData)this.part).hasUpload(name);
		
		return ret;
	}
	
	/**
	 * Quick & useful accessor than parses the int value for a parameter
	 */
	public int getIntParameter(String name) throws NumberFormatException
	{
		return params.getIntValue(name);
	}

	/**
	 * Quick & useful accessor than parses the long value for a parameter
	 */
	public long getLongParameter(String name) throws NumberFormatException
	{
		return params.getLongValue(name);
	}

	public Enumeration getParameterNames()
	{
		return params.getNames();
	}


	/**
	 * getAttribute(String name) returns the value of the named attribute
	 * as an Object, or null if no attribute of the given name exists.
	 * In this implementation, attributes set on this request are checked first.
	 * If they are not found here, then we check in the underlying
	 * HttpServletRequest object.
	 */
	public Object getAttribute(String name)
	{
		// A null value stored locally cannot hide a value of the same name on the wrapped request.
		Object o = attribs.get(name);
		if(o == null)
		{
			/* Try the underlying HttpServletRequest */
			o = this.request.getAttribute(name);
		}
		return o;
	}


	/**
	 * getAttributeNames() returns an Enumeration containing the
	 * names of the attributes available to this request.
	 * Uses the servlet API 2.1 support when available, otherwise
	 * the names of the attributes set on this TorbeTixServletRequest.
	 */
	public Enumeration getAttributeNames()
	{
		/* Delegated to JSDK21RequestSupport when available */
		Enumeration enum1 = null;

		// With 2.1 support the names come from support21, so attributes put in attribs are not
		// listed.
		if (support21 != null)
		{
			enum1 = support21.getAttributeNames();
		}
		else
		{
			enum1 = attribs.keys();
		}

		return enum1;
	}

	/**
	 * Stores an attribute in this request. Attributes are reset
	 * between requests. This method is most often used in
	 * conjunction with RequestDispatcher.
	 */
	public void setAttribute(String key, Object obj)
	{
		/* Delegated to JSDK21RequestSupport when available */
		if (support21 != null)
		{
			// With 2.1 support the value goes to support21, so getAttribute finds it only if
			// support21 stores it on the wrapped request.
			support21.setAttribute(key,obj);
			return;
		}
		attribs.put(key,obj);
	}

	/**
	 * Removes an attribute from this request. This method is not
	 * generally needed as attributes only persist as long as
	 * the request is being handled.
	 */
	public void removeAttribute(String key)
	{
		/* JSDK2.2 - methods moved to JSDK22RequestSupport */
		if (support22 != null)
		{
			// Removal uses support22, not support21 as setAttribute does, so with mixed support
			// the attribute may be removed from somewhere other than where it was stored.
			support22.removeAttribute(key);
			return;
		}
		attribs.remove(key);
	}


	/**
	 * Added for Servlet API 2.1 compatibility -
	 * @return Preferred language
	 */
	public String getLanguage()
	{
		AcceptLanguageField language = this.headers.getAcceptableLanguages();
		String preferredLanguage = null;

		if (language != null)
		{
			preferredLanguage = language.getPreferredLanguage();
		}
		return preferredLanguage;
	}
	
	/**
	 * Added for Servlet API 2.1 compatibility -
	 * @return an ordered list of accepted languages
	 */
	public StringList getLanguages()
	{
		AcceptLanguageField language = this.headers.getAcceptableLanguages();
		StringList strList = null;
		
		if (language != null)
		{
			strList =  language.getLanguages();
		}
		
		return strList;
	}

	/**
	 * Added to TorbeTixServletRequest for Servlet API 2.1 compatibility -
	 * @return Locale constructed from languages in "Accept-Language" field
	 */
	public Locale getLocale()
	{
		// With no Accept-Language header the server's default locale is used.
		String language = getLanguage();
		return language != null ? TorbeTixServlet.getLocaleFromLanguage(language) : Locale.getDefault();
	}

	/**
	 * Added to TorbeTixServletRequest for Servlet API 2.1 compatibility -
	 * @return an Enumeration of Locales
	 */
	public Enumeration getLocales()
	{   
		StringList strList = getLanguages();
		ObjectList l = new ObjectList();
	
		if (strList != null)
		{
			List.Iterator i = strList.getIterator();
			String language;
			// Iteration stops at the first null entry.
			while ((language = strList.next(i)) != null)
			{
				l.append(TorbeTixServlet.getLocaleFromLanguage(language));

			}
		}
		return l;
	}

	/**
	 * Returns an array containing all of the Cookie objects the client
	 * sent with this request. This method returns null if no cookies were sent.
	 */
	public Cookie[] getCookies()
	{
		return request.getCookies();
	}

	/**
	 * What kind of request this is, POST, GET, etc.
	 */
	public String getMethod()
	{
		return request.getMethod();
	}

	/**
	 * The request URI
	 */
	public String getRequestURI()
	{
		return request.getRequestURI();
	}

	/**
	 * Returns that part of this request's URI that calls the
	 * servlet, including both the servlet name and session
	 * information. Not including any extra path information or
	 * a query string.
	 */
	public String getServletPath()
	{
		return request.getServletPath();
	}

	/**
	 * Returns any extra path information associated with the URL
	 * the client sent with this request. The path must be after
	 * the path that corresponds to the servlet, and before the
	 * query string. Returns null if there was no extra path info.
	 */
	public String getPathInfo()
	{
		return request.getPathInfo();
	}

	/**
	 * Returns any extra path information associated with the URL
	 * the client sent with this request after mapping this
	 * virtual path back to a real path. The virtual path is first
	 * appended to the PathInfo and then mapped to a physical
	 * path.
	 */
	public String getPathTranslated()
	{
		return request.getPathTranslated();
	}

	/**
	 * JSDK2.2 added for servlet 2.2 compatibility
	 * If the underlying server has a context path
	 * it is returned here.  It could be /ExampleContext or
	 * /appServerContext/MyContext or anything really.
	 * If there is no servlet 2.2 support then it is ""
	 * Can return a null
	 */
	public String getContextPath()
	{
		// Defaults to "" without 2.2 support; support22 itself may return null.
		String context = "";

		if (support22 != null)
		{
			context = support22.getContextPath();
		}
		return context;
	}

	/**
	 * Returns a query string from a servlet's URI
	 */
	public String getQueryString()
	{
		return request.getQueryString();
	}

	/**
	 * If a current user is logged in, this method retrieves the
	 * login and returns it as a String.
	 * If no user is logged in, then this method returns null.
	 */
	public String getRemoteUser()
	{
		return request.getRemoteUser();
	}

	/**
	 * JSDK2.2 added for servlet 2.2 compatibility
	 * Checks to see if the user is in the specified security role.
	 * Returns true if in role else false
	 */
	public boolean isUserInRole(String role)
	{
		boolean inRole = false;

		if (support22 != null)
		{
			inRole = support22.isUserInRole(role);
		}
		return inRole;
	}

  	/**
	 * JSDK2.2 added for servlet 2.2 compatibility
	 * Returns the Principal of the authenticated user,
	 * or null if none is available.
	 */
	public Principal getUserPrincipal()
	{
		Principal principal = null;

		if (support22 != null)
		{
			principal = support22.getUserPrincipal();
		}
		return principal;
	}


	/**
	 * This accessor returns the name of the authentication
	 * scheme used to protect the servlet. Returns null if no scheme.
	 */
	public String getAuthType()
	{
		return request.getAuthType();
	}



	/**
	 * This getHeader(String) method returns the value
     * of the specified request header as a String. If the
	 * request did not include a header of the specified name,
	 * this method returns null. The header name is case insensitive.
	 * You can use this method with any request header.
	 * Uses the abstraction of headers
	 */
	public String getHeader(String name)
	{
		// Headers come from the copy built in parseIncoming, so nothing is found until that has
		// run.
		return headers.getValue(name);
	}

	/**
	 * This method returns the integer value of the specified
	 * request header, as an int. If the request did not include
	 * a header of the specified name, this method returns -1.
	 * If the header cannot be converted to an integer, this
	 * method throws a NumberFormatException.
	 * The header name is case insensitive. Uses the abstraction
	 * of headers
	 */
	public int getIntHeader(String name)
	{
		return headers.getIntValue(name);
	}

	/**
	 * This getDateHeader(String) method  returns
	 * the value of the specified request header as a long value
	 * that represents a Date object. Use this method with
	 * headers that contain dates, such as If-Modified-Since.
	 * The date is returned as the number of milliseconds
	 * since January 1, 1970 GMT. The header name is case insensitive.
	 * If the request did not have a header of the specified name
	 * for the request then this method returns -1.
	 * If the header can not be converted to a date, the method throws
	 * an IllegalArgumentException.
	 */
	public long getDateHeader(String name)
	{
		// Unlike the other header accessors, this reads the wrapped request directly.
		return request.getDateHeader(name);
	}

	/**
	 * This method returns an Enumeration of all the header
	 * names this request contains. If the request has no
	 * headers, this method returns an empty Enumeration.
	 * Some servlet containers do not allow servlets to access headers
	 * using this method, in which case this method returns null.
	 */
	public Enumeration getHeaderNames()
	{
		return headers.getNames();
	}

	/**
	 * This method returns an Enumeration of all the values
	 * of the specified header for this request. If the
	 * request did not include any headers of the specified name,
	 * this method returns an empty Enumeration. The header
	 * name is case insensitive.
	 */
	public Enumeration getHeaders(String name)
	{
		return headers.getValues(name);
	}

	/**
	 * Returns the current session associated with this request,
	 * or if the request does not have a session and create is true,
	 * creates one.
	 */
	public HttpSession getSession(boolean create)
	{
		return request.getSession(create);
	}

   /**
	 * Returns the current session associated with this request,
	 * creating one if there is no current session.
	 */
	public HttpSession getSession()
	{
		return request.getSession(true);
   }


	/**
	 * This method returns the session ID specified by the client.
	 * This may not be the same as the ID of the actual session
	 * in use. For example, if the request specified an ID for an
	 * invalid session, then this will get a new session with a
	 * new ID.
	 */
	public String getRequestedSessionId()
	{
		return request.getRequestedSessionId();
	}

	/**
	 * Checks whether the session ID specified by the client is
	 * still valid. If the server did not specify a session ID
	 * for this request or if the session has expired, this method
	 * returns false.
	 */
	public boolean isRequestedSessionIdValid()
	{
		return request.isRequestedSessionIdValid();
	}

   /**
	 * This method checks whether the session ID was sent to the
	 * server as a cookie from the client.  If it was, then this
	 * method returns true. If the session ID was sent as a part
	 * of the URL, then this method returns false.
	 */
	public boolean isRequestedSessionIdFromCookie()
	{
		return request.isRequestedSessionIdFromCookie();
	}


	/**
	 * Maps onto isRequestedSessionIdFromUrl().
	 * @return whether the requested session id was sent as part of the URL
	 */
	public boolean isRequestedSessionIdFromURL()
	{
		return isRequestedSessionIdFromUrl();
	}

	/**
	 * This method checks whether the session ID was sent to the
	 * server part of the URL from the client.
	 * If it was, then this method returns true. If the session ID was sent as a cookie,
	 * then this method returns false.
	 */
	public boolean isRequestedSessionIdFromUrl()
	{
		return request.isRequestedSessionIdFromUrl();
	}

  	/**
	 * JSDK2.2 Create serlvet dispatcher
	 * if there is no servlet 2.2 support then return null
	 */
	public RequestDispatcher getRequestDispatcher(String servlet)
	{
		RequestDispatcher disp = null;

		if (support22 != null)
		{
			disp = support22.getRequestDispatcher(servlet);
		}
		return disp;
	}
	
}
