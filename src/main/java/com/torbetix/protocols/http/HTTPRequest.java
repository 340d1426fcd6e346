package com.torbetix.protocols.http;

import com.torbetix.core.ArgumentException;
import com.torbetix.io.TeeOutputStream;
import com.torbetix.protocols.ProtocolParseException;
import com.torbetix.protocols.TimedSocketConnect;
import com.torbetix.protocols.mime.Handlers;
import com.torbetix.protocols.mime.MIMEException;
import com.torbetix.protocols.mime.Part;
import com.torbetix.util.LogEntry;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**  An HTTP/1.0 Client Request
 *
 *  Strategies:
 *
 *      HTTP Client Error (request side) GENERALLY THROWN AS A
 *          HTTPRequestException:
 *
 *          Invalid arguments are thrown as ArgumentExceptions.
 *          Connection problems are also thrown as HTTPRequestExceptions.
 *
*
 */
public class HTTPRequest
{ public static String RCS_REVISION = "$Revision: 1.23 $";
  

  /**------ Constants ---- Request Method ---- **/

	static public final int GET				    =801;

	/**
	 * Method codes are only compared against each other, so any distinct values work; setMethod
	 * and sendRequest reject everything else.
	 */
	static public final int POST				=802;
  

  /**------ Constants ---- Request Header Fields ---- **/

  static public final String UserAgent_HDR = "User-Agent";



  /** Common MIME Type to expect the receiving server to use for encoding,
   *	the default MIME handling mechanisms which are enabled as
   *	follows: multipart/form-data, application/x-www-form-urlencoded
   */
  static public final String WWWFORMURL="application/x-www-form-urlencoded";


  /** Constructor using an existing URL object and its parameters
   */
  public	HTTPRequest(HTTPURL url)
	{ this.httpURL								=url;
	  // The request shares the URL's parameter object, so parameters added here are the ones the
	  // URL prints and parses.
	  params							=httpURL.getParameters();
	}



  /** Constructor
   */
  public HTTPRequest()
	{ try
		{ httpURL.setType(HTTPURL.NORMAL);
		  // The no-argument constructor leaves the host unset, so send() fails with "No host set"
		  // until setHost or setURL is called.
		  params						=httpURL.getParameters();
		}
	  catch (ArgumentException okToIgnore)
		{
		}
	}



  /** Most usual constructor, non-ssl specification on http connection
   */
  public	HTTPRequest(String host)
		throws ArgumentException
	{ this(HTTPURL.NORMAL,host,-1);
	}



  /** Constructor, same as String, but takes an InetAddress
   */
  public	HTTPRequest(InetAddress host)
		throws ArgumentException
	{ this(HTTPURL.NORMAL,host,-1);
	}


  /** Constructor
   */
  public	HTTPRequest(String host, int specifyPort)
		throws ArgumentException
	{ this(HTTPURL.NORMAL,host,specifyPort);
	}


  /** Constructor, same as String, initialising just for the connection port
   * @param specifyPort overrides the default port for the connection type
   */
  public	HTTPRequest(InetAddress host, int specifyPort)
		throws ArgumentException
	{ this(HTTPURL.NORMAL,host,specifyPort);
	}



  /** Provided for more explicit use, in fact same as single argument
   *  contructor
   */
  public HTTPRequest(int type, String host)
		throws ArgumentException
	{ this(type,host,-1);
	}



  /** Provided for more explicit use, in fact same as single argument
   *  contructor
   */
  public HTTPRequest(int type, InetAddress host)
		throws ArgumentException
	{ this(type,host,-1);
	}



  /* Constructor, same as normal String constructor but takes an
   * InetAddress object as a shortcut when you already have one.
   *    NOTE: the InetAddress must be resolvable at later points in time
   */
  public	HTTPRequest(int type, InetAddress host, int specifyPort)
		throws ArgumentException
	{ if (host != null)
		  initialise(type, host.getHostName(), specifyPort);
	  else
		  throw new ArgumentException("HTTPRequest: null inet address");
	}



  /** Constructor
   */
  public HTTPRequest(
					int type,		// Specify one of the above compile
									// keys
					String host,
					int specifyPort)
		throws ArgumentException
	{ initialise(type, host, specifyPort);
	}



	/**	Sets the connection type, host and port (if not -1), and the
	 *	default headers
	 */
	private	void	initialise(
					int type,		// Specify one of the above compile
									// keys
					String host,
					int specifyPort)
		throws ArgumentException
	{ setConnectionType(type);
	  // The type is set before the host and port because HTTPURL.setPort refuses a port while the
	  // type is still RELATIVE.
	  setHost(host);
	  // -1 means no port was given; getPort then falls back to 80 or 443 for the connection type.
	  if (specifyPort != -1)
		  setPort(specifyPort);


      // Set the default header information
	  setHeader(UserAgent_HDR,"WJHRO/1.0 (TorbeTix Java HTTP Request Object)");


      // NOTE: parameters is always a valid object
	  params							=httpURL.getParameters();
	}



  /** Set the logging device to send loggin information to
   */
  public void setLogEntry(LogEntry arg)
	{ logEntry						=arg;
	}



  /** Set the levels of various levels of logging information
   * @param theNormalLevel the level which is sent when all information is sent, even normally
   * @param theDetailLevel more detailed information
   * @param theProtocolLevel the level of protocol information, details could be too long
   */
  public void setLoggingLevels(int theNormalLevel, int theDetailLevel, int theProtocolLevel)
	{ if (theNormalLevel>-1)
		  normalLogLevel				=theNormalLevel;
	  // A negative argument keeps the level already set, so single levels can be changed by
	  // passing -1 for the others.
	  if (theDetailLevel>-1)
		  detailLogLevel				=theDetailLevel;
	  if (theProtocolLevel>-1)
		  protocolLogLevel				=theProtocolLevel;
	}



  /** Socket read timeout in ms, 0 waits forever; negative leaves the
   *	socket default
   */
  public void setTimeout(int arg)
	{ theTimeout					=arg;
	}

  /**
   * Passed unchanged to TimedSocketConnect.connectSocket; it stays 0 unless set here.
   */
  public void setConnectionTimeout(int arg)
	{ connectionTimeout				=arg;
	}



  /** Set the URL for this request
   */
  public void setURL(String arg)
		throws ArgumentException
	{ httpURL.parse(arg);
	}



  /** If using this type of url, PLEASE ensure you know what you're doing.
   *    Encoding is left up to YOU when using this method, for example,
   *      encrypting user data.
   *    It also allows you not to put a path off the 'root' and in fact to
   *      use any type of URL you like, for example File:///etc
   *      
   */
  public void setLiteralURL(String arg)
		throws ArgumentException
	{ usingLiteralPath				=true;
	  // Literal mode is kept in two places: this flag stops sendMethodLine adding parameters, and
	  // HTTPURL stops parsing '?' into parameters.
	  httpURL.parseLiteral(arg);
	}



  /** Set a port on the url, different ports can have different
   *	url types,
   */
  public void setPort(int arg)
		throws ArgumentException
	{ httpURL.setPort(arg);
	}



  /** Get the port, defaulting is the default, or admitting unknowncy
   *    is a port wasn't specified.
   */
  public int getPort()
	{ return httpURL.getPort();
	}



  /** Set the type of the URL, non relative type (dictated).  If the
   *  url is currently related, then it will specify the protocol,
   *  prefixing the URL.  As such, the protocol to is be connected can
   *  be changed by changing the URL type (either NORMAL, SECURE).
   * @param arg
   *            the type, NORMAL or SECURE
   */
  public void setConnectionType(int arg)
		throws ArgumentException
	{ if (arg==HTTPURL.RELATIVE)
		  throw new ArgumentException("Relative URLs not supported by HTTPRequest");
	  // Only NORMAL and SECURE get through; HTTPURL.setType also refuses either one while the path
	  // does not start with '/'.
	  httpURL.setType(arg);
	}



  /** Get the currently set connection type
   *
   */
  public int getConnectionType()
	{ return httpURL.getType();
	}



  /** Method must be one of the following:
   * @param arg
   *            the method to use, one of
   *            GET, POST
   */
  public void setMethod(int arg)
		throws ArgumentException, HTTPRequestException
	{ switch (arg)
		{ case POST:
			  break;

		  // GET cannot carry a body, so it is refused while content is set; call setContent(null)
		  // first.
		  case GET:
			  if (content!=null)
				  throw new HTTPRequestException("Cannot set method to GET with request content");
			  break;

		  default:
			  // The method is only changed after validation, so a refused value leaves the
			  // previous method in place.
			  throw new ArgumentException("HTTPRequest.setMethod: unsupported request method");
		}

	  method							=arg;
	}

  /**
   * Defaults to GET, and setContent with a non-null part switches it to POST.
   */
  public int getMethod()
	{ return method;
	}



  /** Host Information, must be set before sending
   * @param arg
   *            the host name or IP for the connection
   */
  public void setHost(String arg)
		throws ArgumentException
	{ httpURL.setHost(arg);
	}



  /** Get the host associated with the URL
  *
  */
  public String getHost()
	{ return httpURL.getHost();
	}



  /** Will return the hostname (or IP) with the port number appended,
   *	formatted as hostOrIP:port
   */
  public String getHostAndPort()
	{ return httpURL.getHostAndPort();
	}



  /** The path the request is for, defaults to "/"
   * @param arg
   *            the path the HTTP request will specify
   */
  public void setPath(String arg)
		throws ArgumentException
	{ httpURL.setPath(arg);
	  // The path is stored before this check, so a relative path is kept even though the call
	  // throws; an empty path is already refused by HTTPURL.setPath.
	  if (arg.charAt(0)!='/')
		  throw new ArgumentException("Absolute paths are required");
	}



  /** Get the path currently associated with this object.
  *
  */
  public String getPath()
	{ return httpURL.getPath();
	}



  /* Set the authorisation information for a request
   *
   */
  void setAuthorisation(String username, String password)
		throws HTTPRequestException
	{ throw new HTTPRequestException("setAuthorisation: not implemented ");
	}



  /** Generic header setter.  Multiple headers of the same type can be set.
   *	Add mulitple fields of the same name to the set.
   */
  public void setHeader(String name, String value)
		throws ArgumentException
	{ if (name==null || name.length()==0)
		  throw new ArgumentException("HTTPRequest.setHeader: A name is required");
	  // Empty names and values are refused here, before HTTPHeaders sees them; a parse failure
	  // there comes back as an ArgumentException.
	  if (value==null || value.length()==0)
		  throw new ArgumentException("HTTPRequest.setHeader: A value is required");
	  try
	  { requestHeaders.setValue(name,value);
	  }
	  catch (ProtocolParseException e)
		{ throw new ArgumentException(e, "value not valid for requested field name");
		}
	}



  /** Remove a field from the headers of a reqest
   * @return true if field existed to be removed
   */
  public boolean removeHeader(String arg)
		throws ArgumentException
	{ if (arg==null || arg.length()==0)
		  throw new ArgumentException("HTTPRequest.removeHeader: A name is required");

	  // Remove returns null if there is no such item
	  if (requestHeaders.remove(arg)==null)
		  return false;

	  // HTTPHeaders.remove returns null when no such field exists.
	  return true;
	}



  /** Clear out existing parameters
   *
   */
  public void clearParameters()
	{ params.clear();
	}



  /** An alternative to the easier to use URL parameters interface, content
   *    is a MIME part object which represents a datapart
   */
  public void setContent(Part arg)
	{ if (arg!=null)
		{ try
		  { setMethod(POST);
		  }
		  catch (Exception okToIgnore)
			{
			}
		}

	  // A null part is stored without touching the method, so a POST with no content sends the URL
	  // parameters as form data instead.
	  content							=arg;
	}



  /** Add a cookie to the request
  */
  public void addCookie(String name, String value)
		throws ArgumentException
	{ CookieField cookieHeader=null;
	  // HTTPHeaders.add returns the existing Cookie field after the first call, so repeated calls
	  // join all cookies into one Cookie header.
	  cookieHeader					=(CookieField)requestHeaders.add("Cookie");
	  // Catch name/value problems
	  cookieHeader.addCookie(name,value);
	}



  /** All cookies are held in one Cookie header, since HTTPHeaders.add
   *    returns the existing field. See HTTPHeaders for details
   */
  public CookieField getCookies()
	{ return (CookieField)requestHeaders.getFirst("Cookie");
	}



  /** Add a parameter.  If a method of GET is specified then
   *	the parameters are sent in the URL otherwise they are placed
   *	in the content part fo the message.
   */
  public void addParameter(String name, String value)
		throws ArgumentException
	{ params.addValue(name,value);
	}



  /** Get the parameters currently associated with the request
  *
  */
  public URLParameters getParameters()
	{ return params;
	}



  /** Substitute a new set of parameters for those already itemised
   *    if null is given, then this is disregarded.
  */
  public void setParameters(URLParameters arg)
	{ if (arg!=null)
		  params					=arg;
	}



  /** Remove a parameter from the request
   * @return true if there was parameter to be removed
   */
  public boolean removeParameter(String arg)
	{ if (params.remove(arg)==null)
		  return false;

	  // URLParameters.remove returns null when the name is absent.
	  return true;
	}



  /** Will send the request by the connection method and to the host
   *	specified (creating a socket connection).  The return value
   *	will be an object which describes the response generated by
   *	the server; the connection is not closed until the a
   *	'done' operation is performed on the response object.
   */
  public HTTPResponse send()
		throws HTTPRequestException
	{ return send(defaultContentHandlers);
  }



  /** Send with a specialised set of handlers. See send() for details of default handlers
   * @param arg specialised set of handler classes to produce datatype objects
   * @see send() for details
   */
  public HTTPResponse send(Handlers arg)
		throws HTTPRequestException
	{ DataOutputStream		output	=null;
	  // These streams are declared outside the try so the finally block can close whichever one
	  // was opened.
	  OutputStream			outToApp=null;
	  OutputStream			teeStream =null;
	  HTTPResponse			response =null;

	  // Always check validity of object
	  String target					=httpURL.getHost();
	  if (target==null)
		  throw new HTTPRequestException("No host set");

	  try
	  {
		Socket connectSocket=null;
		// -1 marks a URL type that is neither SECURE nor NORMAL; it is only checked after the
		// connect attempt.
		int socketType			= -1;


		// Log the target of the request
		int thePort				=getPort();

		// The host and port always have an explicit port, for example "example.org:80", because
		// getPort falls back to the default.
		String hostName = target + ":" + thePort;
		if (logEntry!=null)
			logEntry.addMore(normalLogLevel,"<HTTP Request> to: "+hostName);


		// Reflect the connection with a host header.
		setHeader("Host",hostName);

		// Socket type 0 is a plain connection, 1 a secure one
		switch (httpURL.getType())
		{ case HTTPURL.SECURE:
		  socketType			=TimedSocketConnect.SOCKTYPE_SSL;
		  break;

		  case HTTPURL.NORMAL:
		  socketType			=TimedSocketConnect.SOCKTYPE_Normal;
		  break;
		}

		// The type is cast to short to fit the connectSocket signature; 0 is plain and 1 is
		// secure.
		connectSocket=TimedSocketConnect.connectSocket((short)socketType,target,thePort,connectionTimeout);


		if (socketType==-1)
			throw new HTTPRequestException("Unsupported Socket type");
		// A null socket is treated as a connection failure, not a crash.
		if (connectSocket==null)
			throw new HTTPRequestException("Failed to create socket");

		// Stipulate a socket timeout? use cautiously
		if (theTimeout>=0)
			connectSocket.setSoTimeout(theTimeout);

		// When protocol logging gives a stream, every byte written to the socket is copied to the
		// log as well.
		outToApp=connectSocket.getOutputStream();
		if (logEntry!=null)
		{ OutputStream teeToStream	=logEntry.getDetailsOutputStream(protocolLogLevel,"httpReq");
		  if (teeToStream!=null)
			{ outToApp				=new TeeOutputStream(outToApp,teeToStream,true);
			}
		}

		// Closing this in finally also closes the socket output stream under it.
		output					=new DataOutputStream(outToApp);


		// Now sending is performed, first, the URL or method line
		// HTTP/1.0 precedes in supported versions of client software
		sendMethodLine(output);


		// Send additional header information, and the request as about to start
		sendRequest(output);


		// Now a response object is created to take on the response cycle logic
		//   will create one of the possibly handlerTypes given to a send csall
		//   or that by default as defaultHandlerTypes
		response				=new HTTPResponse();
		response.setLogEntry(logEntry);
		response.setLoggingLevels(normalLogLevel,detailLogLevel,protocolLogLevel);
		// The response reads the status, headers and body from the same socket before send
		// returns.
		response.init(connectSocket,arg);
	  }
	  catch (Exception e)
		{ if (!(e instanceof HTTPRequestException))
			{ // Log it
			  if (logEntry!=null)
				  logEntry.addException(e);
			  // Any other failure, including IOException and ArgumentException, is wrapped so
			  // callers only deal with HTTPRequestException.
			  e=new HTTPRequestException(e,"process error occured during request");
			}
		  throw (HTTPRequestException)e;
		}
	  finally
		{ try
		  { if (output!=null)
				{ output.close();
				}
			  else
			    if (teeStream!=null)
			  	  teeStream.close();
			  else
				if (outToApp!=null)
				  outToApp.close();
		  }
		  catch (java.io.IOException ignoreExp)
			{
			}
		}

	  // Only reached when init finished, so the response is never null here.
	  return response;
	}



  /** Sends the request line: the method, the path with any URL
   *    parameters and the protocol version.
  */
  private void sendMethodLine(DataOutputStream out)
		throws IOException
	{ switch (method)
		{ case POST:
			  out.writeBytes("POST ");
			  break;

		  case GET:
			  out.writeBytes("GET ");
			  break;
		}

	  // Write the URL information out to the client, also adding the
	  // request parameters onto the end, if GET method is specified
	  String urlString				=httpURL.getPath();
	  // The path is written as stored, with no encoding added here.
	  out.writeBytes(urlString);

	  // Add the host parameters to the end of the URL if method is
	  //   set to GET, or if there are content parameters (see below),
	  //   unless literal mode is set
	  if ( (!usingLiteralPath) && (method==GET || content!=null))
		{ if (params.size()>0)
		    { boolean hadCharInURL		=urlString.indexOf('?')!=-1;
		      // A path that already holds a query gets '&', so the new parameters are added to it.
		      if (hadCharInURL)
				  out.writeBytes("&");
			  else
				  out.writeBytes("?");
		    }
		  // output is called even when params is empty, so nothing is written in that case.
		  params.output(out);
		}


	  // End the method line
	  out.writeBytes(" HTTP/1.0\r\n");
	}



  /** Sends the request headers, and for POST the content
   */
  private void sendRequest(DataOutputStream out)
	    throws IOException,HTTPRequestException
	{ switch (method)
		{ case GET:
			  // Output the request part, nothing fancy here
			  if (requestHeaders.size()>0)
				  requestHeaders.output(out);
		  	  // For GET only the headers go out, and requestHeaders.output is trusted to end the
		  	  // header block.
		  	  break;

		  case POST:
		    { // If no content has been set, then assume parameters are to be used
            		// The parameters will be used to set the POST data oOTHERWISE this
            		// data should have been set in the content setting.
            		boolean removeContent=false;
            		if (content==null)
          			{ removeContent			=true;
          			  // With no content set, the URL parameters become a FormData part for the
          			  // POST body.
          			  content				=new FormData(params);
          			}


            		// Output the request
            		try
            		{ content.produce(out,requestHeaders);
            		}
            		  catch (ArgumentException e)
            			{ throw new HTTPRequestException(e,"Serious internal error");
            			}
            		  catch (MIMEException e)
            			{ throw new HTTPRequestException(e,"Failed to produce request data");
            			}

            		// If we added the content, then remove it like it never happened
            		if (removeContent==true)
          			  content				=null;
              }
			  // The temporary FormData is cleared again so the next setMethod(GET) is not refused.
			  break;

		  default:
			  // Only reached if method holds a value setMethod would have refused.
			  throw new HTTPRequestException("Cannot handle request type");
	  	}
	}



  /** Will create a new instance of handlers, register formData types and return it
   */
  private static Handlers createHandlers()
  { Handlers	newHandlers= new Handlers();

    // Each class is looked up once and cached in the static fields; a missing class throws
    // NoClassDefFoundError, not ArgumentException.
    try
    { newHandlers.addHandler(formDataClass==null?(formDataClass=classForName("com.torbetix.protocols.http.FormData")):formDataClass);
      newHandlers.addHandler(multipartFormDataClass==null?(multipartFormDataClass=classForName("com.torbetix.protocols.http.MultipartFormData")):multipartFormDataClass);
    }
    catch(ArgumentException okToIgnore)
    {
    }
    // If addHandler refuses a class, the handlers registered so far are still returned.
    return newHandlers;
  }



  /**   Will create a class if possible, otherwise throw an exception.
   * @param ref Class to retrive
   * @return Class reference
   */
  static Class classForName(String ref)
  {
      try {
          // ClassNotFoundException is turned into an Error so callers need no checked-exception
          // handling in static initialisers.
          return Class.forName(ref);
      } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
      }
  }



  /** This HTTPRequest's URL Object
   */
  private HTTPHeaders			requestHeaders	=new HTTPHeaders();
  private HTTPURL				httpURL			=new HTTPURL();
  private URLParameters			params;
  private int					method			=GET;


  /** The default handler definitions for this class
   */
  private static Handlers defaultContentHandlers=createHandlers();



  /** The content to send in POST requests, or the parameters for GET
   */
  private Part				    content;


  /** The parameter encoder used by this class
   */
  private URLEncodedCodec	    urlEncoder		=new URLEncodedCodec();


  /** Use the URL as specified in the URL only.  This means only the
   *    host and type can be changed separately.
   *	DEFAULTED TO FALSE
   */
  private boolean			    usingLiteralPath	=false;


  /** Time out which can be set on a socket.  If exceeded a SocketTimeout
   *    will be raised and an HTTPRequestException will be thrown
   */
  private int					theTimeout		=-1;



  /** Timeout for socket connection
   */
  private long					connectionTimeout;

  /** Logging device used by the HTTP Request
   */
  private LogEntry logEntry;

  /** The various levels of information which can be places in the logging
   *      device
   */
  private int normalLogLevel=LOG_NormalLevel;
  /**
   * These start at the LOG_ constants and can only be changed to non-negative values.
   */
  private int detailLogLevel=LOG_DetailLevel;
  private int protocolLogLevel=LOG_ProtocolLevel;


  /** Key values used when sensish amount information is to be logged.
   */
  static public final int LOG_NormalLevel=5;
  static public final int LOG_DetailLevel=10;
  static public final int LOG_ProtocolLevel=100;


  // Defined Connection types
  static public final int NORMAL		    =HTTPURL.NORMAL;
  static public final int SECURE		    =HTTPURL.SECURE;


  /**
   * Not used in the code shown.
   */
  private static boolean	 sslInitDone=false;


  /** Cached classes of the default content handlers
   */
   static Class formDataClass;
   static Class multipartFormDataClass;
}
