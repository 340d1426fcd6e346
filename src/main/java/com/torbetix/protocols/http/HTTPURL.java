package com.torbetix.protocols.http;

import com.torbetix.core.ArgumentException;
import com.torbetix.protocols.ProtocolParseException;

import java.io.UnsupportedEncodingException;

/** If a parameter is specified when adding parameters or
 *    the values themselves, then the CODEC is used to
 *    encode the parameters.  This by default converts spaces
 *    into '+' symbols.
 */
public class HTTPURL
  {
    public static String RCS_REVISION = "$Revision: 1.11 $";

    // Protocol type
    private URLParameters params=new	URLParameters();
    public static final int					NORMAL = 1;
    public static final int					SECURE = 2;
    /**
     * Only NORMAL and SECURE have a scheme prefix and a default port; RELATIVE has neither.
     */
    public static final int					RELATIVE = 3;

    private static final String HTTP_ProtoPrefix	="http";
    public  static final String SECURE_Protocol		=HTTP_ProtoPrefix+"s://";
    public  static final String NORMAL_Protocol		=HTTP_ProtoPrefix+"://";
    public  static final int SECURE_DefaultPort		=443;
    public  static final int NORMAL_DefaultPort		=80;
    private String							host;
    // A port of -1 means none was specified
    private int								port=-1,type=RELATIVE;
    private String							path="/";

    // If this flag is set, then the URL is sent as presented rather
    //   than being a reference to a path off the root known as '/'
    private boolean			literalPath=false;


    /** Constructor for a relative URL
   *
   */
    public HTTPURL()
    {
    }



    /** Constructor with initiator
   *    full=true, full URL, false is a path to a resource on a HTTP server
   */
    public HTTPURL(String arg, boolean full)
		throws ArgumentException
    { if (full)
        parseAbsolute(arg);
      else
        parse(arg);
    }



    /** Constructor used by some subclasses for init
  */
    public HTTPURL(String arg)
		throws ArgumentException
    { parse(arg);
    }



  /** Constructor, but supply you own parameters object to not use the object.
   * @param arg
   *            the parameters to use with URLs
   */
    public HTTPURL(URLParameters arg)
    { this();
        params=arg;
    }



  /** Constructor, again a hybrid type of the 2 basic ones avaiable. Bit
   *	of a safety measure.
   */
    public HTTPURL(String ref, URLParameters usingParams)
		throws ArgumentException
    { this();
        params=usingParams;
        parse(ref);
    }



    /** This method sets which similary assigned parameters are stored in an
   * ordered fashion.  Normally set value will overwrite.
   * @param arg
   */
    public void setKeepParameterOrder(boolean arg)
    { params.setKeepValueOrder(arg);
    }



    /** Set the type to one of NORMAL, SECURE or RELATIVE.  Non-relative
   *    types need a path starting at the root (/); RELATIVE clears the port.
   * @param arg
   *            the type of connection: NORMAL, SECURE or RELATIVE
   */
    public void setType(int arg)
		throws ArgumentException
    { switch (arg)
	  { case NORMAL:
	  	case SECURE:
			// A scheme-based URL needs a path from the root so that host plus path forms a valid
			// URL.
			if (path.startsWith("/")==false)
			  throw new ArgumentException("Non-relative URLs need a root (/) bases path");
			break;
			
		case RELATIVE:
			// Reset the port number to the unspecified state
			port=-1;
	    	break;

		default:
	    throw new ArgumentException("HTTPURL: unknown request type");
	  }

      // Only reached for NORMAL, SECURE or RELATIVE.
      type=arg;
    }



    /** Get the URL type
  */
    public int	getType()
    { return type;
    }



  /** Host Information from a URL
   * @param arg the host to set
   */
    public void		setHost(String arg)
		throws ArgumentException
    { if (arg==null)
	  throw new ArgumentException("HTTPURL: Invalid hostname given");
      host=arg;
    }



    /** Get the host component of the URL
   *
   */
    public String		getHost()
    { return host;
    }



    /** Get Host value, with the port appended if such exists
  *		hostname:port
  *	@see getHost
  */
    public String getHostAndPort()
    { String hostPlusPort = getHost();

	  if(hostPlusPort!=null)
      { int thePort				=port;
		// Only a port set explicitly is added; the default port is left out here.
		if (thePort!=-1)
          hostPlusPort				=hostPlusPort + ":" + thePort;
	  }
	  return hostPlusPort;
}


  /** Set an explicit port; not allowed on relative URLs.
   */


    public void		setPort(int theport)
		throws ArgumentException
    {
	  // Can't set a port on a relative URL
	  if (type==RELATIVE)
	    throw new ArgumentException("Cannot set a port number on a relative URL");

		// If the port is 0 (default)
		if (theport <= 0)
      		throw new ArgumentException("HTTPRequest.setPort: Invalid port number");

      // Ports above 65535 are not refused here.
      port = theport;
    }



  /** Get the port, defaulting is the default, or admitting unknowncy
   *    is a port wasn't specified.
   */
    public int getPort(boolean allowDefault)
    { // Default at the beginning
      int theport=port;
	  if (port==-1)
      { if (allowDefault==true)
        {
		  // A RELATIVE URL has no default port, so -1 is returned even when defaults are allowed.
		  switch (type)
	        { case NORMAL:
				theport=NORMAL_DefaultPort;
				break;

			  case SECURE:
				theport=SECURE_DefaultPort;
				break;
			}
        }
	  }

      return theport;
    }



    /** Defaulting version
   * @return the port of the current connection
   * @see HTTPRequest.getPort
   */
    public int getPort()
    { return getPort(true);
    }




  /** The path the request is for, defaults to "/"
   * @param arg
   *            the path the HTTP request will specify
   */
    public void		setPath(String arg)
		throws ArgumentException
    { if (arg!=null && arg.length()!=0)
        path					=arg;
      else
        throw new ArgumentException("A non-empty path is required");
    }



    /** Get the path currently associated with this object.
   *
   */
    public String			getPath()
    { return path;
    }



  /** Get the parameters of the URL
   * @return the parameters
   */
    public URLParameters getParameters( )
    { return params;
    }



  /** Substitute a new set of parameters for those already itemised
  */
    public void setParameters(URLParameters arg)
    { params				=arg;
    }



  /** Will produce a string version of the URL
   *
   */
    public String toString()
    { return produce();
    }



  /** Will produce a string version of the URL
   *
   */
    public String produce()
    { StringBuffer	theURL	=new StringBuffer();


      // If the URL is not relative, then the prefix set up should match
      //	that in the constructor method
      if (type!=RELATIVE)
		{ int thePort			=-1;  // unknown
      	  boolean defaultPort	=false;


      // Which port, and default
	  switch (type)
	    { case NORMAL:
						theURL.append(NORMAL_Protocol);
						thePort				=getPort();
						defaultPort			=thePort==NORMAL_DefaultPort;
			  break;

			case SECURE:
						theURL.append(SECURE_Protocol);
						thePort				=getPort();
						defaultPort			=thePort==SECURE_DefaultPort;

			  break;
	    }


      // host and port if set
      theURL.append(getHost());

      // Before this, getPort has already turned -1 into the default for the type.
      if (defaultPort==false)
		  theURL.append(":"+thePort);

      // Incorrectly specified path
      if (path.startsWith("/")==false)
		  theURL.append("/");
      }

      // URL String as is
      theURL.append(path);


      // Parameter string for URL
	  if (!literalPath)
		{ try
	    { byte[] messageParameters =params.output();

	      if(messageParameters != null && messageParameters.length > 0)
		 { theURL.append("?");
		   // Parameters are turned back into a string as ISO-8859-1, which matches how parse reads
		   // them.
		   theURL.append(new String(messageParameters,"ISO-8859-1"));
		 }
	  }

      catch(Exception e)
	  {
	  }

	}

      return theURL.toString();
    }



  /** Parse a given URL.  If it starts with a protocol prefix, the
   *    type is set to NORMAL or SECURE, otherwise the URL is taken
   *    as RELATIVE.  Parameters after a '?' are parsed into the
   *    parameters object.
   */

    public void parse(String arg)
		throws ArgumentException
    { parse(arg,false);
	}



   /** This method parses an absolute URL as it presented, and literal means that
    *	the URL cannot have parameters put on the end of it
    */
    public void parseLiteral(String arg)
		throws ArgumentException
    { parse(arg,true);
	}



   /** This method takes a string and will parse it,
    *		See also parse/parseLiteral(url)
    */
    protected void parse(String arg, boolean literal)
		throws ArgumentException
    { literalPath		=literal;


      // Remember, error prone, check that there us something to parse
      int endPath, startPath=endPath=0, parmStart=0;
      // A URL without a scheme prefix keeps the type, host and port already set.
      if ((arg!=null) && arg.length()!=0)
	{
	  // There is a protocol integer, change the url type between normal
	  // and secure if it already has been set.
	  if (arg.startsWith(NORMAL_Protocol))
	    { setType(NORMAL);
			  startPath=endPath=NORMAL_Protocol.length();
			}
		if (arg.startsWith(SECURE_Protocol))
		{ setType(SECURE);
		  startPath=endPath=SECURE_Protocol.length();
		}


	  // The URL is not relative anymore
		if (startPath!=0)
		{ // Attempt to locate a path element (NOTE: ensure it is in endpath, if
	  	  // then go from there
		  endPath			=arg.indexOf('/',startPath);

		  // No path in url, mus be just the server, set slash on the end
          if (endPath==-1)
	      { int queryStart	=arg.indexOf('?',startPath);
	        arg				=(queryStart==-1) ? arg + "/" : arg.substring(0,queryStart) + "/" + arg.substring(queryStart);
	        endPath			=arg.indexOf('/',startPath);
	      }

		 int endOfHost=endPath;


		  // Port? find it, first, search for the port start
	  	  if (arg.indexOf(':',startPath)!=-1)
	        { // New if for clearity
	          // A ':' after the path is not a port, so endOfHost falls back to endPath.
	          endOfHost		=arg.indexOf(':',startPath);

			  // Must be before the path 8-)
			  if (endOfHost<endPath)
			    { try
			       { setPort(Integer.parseInt(arg.substring(endOfHost+1,endPath)));
				   }
				  catch (NumberFormatException e)
				   { throw new ArgumentException(e, "Invalid Port number");
				   }
				}
			  else
			    endOfHost	=endPath;
			}

			  // Host is the bit along from the start
	      	setHost(arg.substring(startPath,endOfHost));
		}


		// Parameters, PLEASE ENSURE you check for a literal URL before setting parms
		int endParms=-1;
		// The search for '?' starts at the path, so a '?' in the host part is never read as a
		// query.
		if (!literalPath && (parmStart=arg.indexOf('?',endPath))!=-1)
		{ // There is more than just a URL to parse, got some parameters
		  endParms=parmStart;
	      try
	 	  { params.parse(arg.substring(parmStart+1).getBytes("ISO-8859-1"));
		  }
		  catch (ProtocolParseException e)
		  { throw new ArgumentException(e, "Invalid parameter format");
		  }
		  catch (UnsupportedEncodingException e)
		  { throw new ArgumentException(e, "Failed to parse url");
		  }
		}
		else
		  { // End fo string of there are none
			// With no parameters, the path runs to the end of the string.
			endParms=arg.length();
		}


	  // Finally, what is the left over:
		setPath(arg.substring( endPath,endParms));
	  }
	  else
	    throw new ArgumentException("Null or zero length URL");
	}


  /** This method parses an absolute URL as it presented, independent of the
   *    absolute default type.  EG when a http Location and Content-Location
   *    header is seen, to cope with full_URL, AND relative_URL.
   */
    public void parseAbsolute(String arg)
		throws ArgumentException
    { // Remember, error prone, check that there us something to parse
      if ((arg!=null) && arg.length()!=0)
	  { // If there is a relative URL, just assume it is of type NORMAL to
		// parse with, not really appropriate but once set, no problem
		if (arg.startsWith(NORMAL_Protocol)==false && arg.startsWith(SECURE_Protocol)==false)
		  arg					=NORMAL_Protocol+arg;


		parse(arg);
	  }
      else
        throw new ArgumentException("Null or zero length URL");
    }
}
