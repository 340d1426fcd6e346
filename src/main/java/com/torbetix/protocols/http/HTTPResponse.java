package com.torbetix.protocols.http;

import com.torbetix.core.ArgumentException;
import com.torbetix.io.TeeInputStream;
import com.torbetix.io.UtilInputStream;
import com.torbetix.protocols.mime.Handlers;
import com.torbetix.protocols.mime.Part;
import com.torbetix.util.LogEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/** An entity which represents the Response to an HTTP Request.
 *  The HTTPRequest.send() method which is responsible for waiting
 *    for response from the client).  The following methods should
 *	then be used against a response:
 *
 *		response.getStatus()				tells you the integer value of the exiting
 *											status message
 *
 *		response.getContent()				gets the part which represents the CONTENT
 *											of the response object.  response.getContentType()
 *											gives its MIME content type.
 *
 *		response.done()						the entity should be deleted once your read the content
 *											and before you try to read ANOTHER response.
 */
public class HTTPResponse
{ public static String RCS_REVISION = "$Revision: 1.13 $";

  // Constants
  static public final int OK=200;
  static public final int CREATED=201;
  static public final int ACCEPTED=202;
  static public final int NO_CONTENT=204;
  static public final int MOVED_PERM=301;
  static public final int MOVED_TEMP=302;
  static public final int BAD_REQUEST=400;
  static public final int UNAUTHORISED=401;
  static public final int FORBIDDEN=403;
  static public final int NOT_FOUND=404;
  static public final int SERVER_ERROR=500;
  static public final int NOT_IMPLEMENTED=501;
  static public final int BAD_GATEWAY=502;
  static public final int SERVICE_UNAVAILABLE=503;



  /**	Attach a log entity on which to add HTTP Reponse logging
   *    information
   */
  private LogEntry logEntry;


  /**	The values for the various level of logging information
   *	possible
   */
  private int normalLogLevel=HTTPRequest.LOG_NormalLevel;
  private int detailLogLevel=HTTPRequest.LOG_DetailLevel;
  private int protocolLogLevel=HTTPRequest.LOG_ProtocolLevel;


  /** Package constructor, responses are created by HTTPRequest.send()
   */
  HTTPResponse()
	{
	}




  /**	Attach a log entity on which to add HTTP Reponse logging
   *    information
   */
  void setLogEntry(LogEntry theLogEntity)
	{ logEntry=theLogEntity;
	}


  /**	Set the various levels of information to send to the
   *    logging device.
   */
  void setLoggingLevels(int theNormalLevel, int theDetailLevel, int theProtocolLevel)
	{ if (theNormalLevel>-1)
		  normalLogLevel=theNormalLevel;
	  if (theDetailLevel>-1)
		  detailLogLevel=theDetailLevel;
	  if (theProtocolLevel>-1)
		  protocolLogLevel=theProtocolLevel;
	}


  /**
   * The status line is read first, then the headers and body through Part, and the socket streams
   * are closed before returning.
   */
  void init(Socket connection,Handlers handlerTypes)
    throws ArgumentException,HTTPRequestException
  { TeeInputStream input=null;
	InputStream socketInput=null;
	UtilInputStream toApp	=null;

	if (connection!=null)
	  { try
		  { socketInput				=connection.getInputStream();


			// If want this information added to log devices with protocolLogging on
			if (logEntry!=null)
			  { OutputStream teeToStream	=logEntry.getDetailsOutputStream(protocolLogLevel,"httpRes");
				if (teeToStream!=null)
				  { input				=new TeeInputStream(socketInput, teeToStream, true);
					// Reading from socketInput now also copies each byte into the protocol log.
					socketInput			=input;
				  }
			  }

			toApp			=new UtilInputStream(socketInput);

			// The first line of the Response is HTTP
			String statusLine		=toApp.readLine();
			// Anything not starting with "HTTP", including end of stream (null), is refused as an
			// invalid status line.
			if(statusLine!=null && statusLine.startsWith("HTTP"))
			  { // The format is HTTP/1.0 status message
				//	for us to read this we;
				//  ignore HTTP/
				int startOfStatus	=statusLine.indexOf(' ')+1;

				// read the status, must be exactly 3 char format
				status				=Integer.parseInt(statusLine.substring(startOfStatus,startOfStatus+3));

				// As this point, optionally read the status_msg
				if (startOfStatus+4<statusLine.length())
				  status_msg		=statusLine.substring(startOfStatus+4);
				else
				  status_msg		="";

				// For logging
				if (logEntry!=null)
				  logEntry.addMore(normalLogLevel,"<HTTP Response> Received: "+status+": "+status_msg);
			  }
			else
			  { // For logging
				if (logEntry!=null)
				  logEntry.addError("Invalid HTTP Status: "+statusLine);

				throw new HTTPRequestException("process: invalid HTTP status line returned");
			  }

		  }
		  catch (IOException theExp)
			{ // For logging
			  if (logEntry!=null)
				logEntry.addException(theExp);

			  // Wrapped in HTTPRequestException; the finally block below is not reached on this
			  // path, so the streams stay open.
			  throw new HTTPRequestException(theExp,"HTTPResponse: processing request");
			}


		try
		  { done						=false;

			// The will look for a content definition (MIME/RFC822 conform)
			//	and will parse it into an object, including recursively parsing
			//     multipart content definitions.
			content						=Part.getInstanceFromStream(toApp,handlerTypes,headers);
			
			
			// If want this information added to log devices with protocolLogging on
			if (logEntry!=null)
			  logEntry.addMore(normalLogLevel,"<HTTP Response> Parsed: "+content.getContentTypeString());
		  }
		catch (Exception theExp)
			{ if ( (logEntry!=null))
				logEntry.addException(theExp);


			  // done was already set false above, so the response is not marked done and later
			  // getters still accept it.
			  throw new HTTPRequestException(theExp,"HTTPResponse: creating handler object");
			}
		finally
		  { try
			  { if (input!=null)
				  { input.pipe();
					// pipe is called before close so the rest of the input is copied into the log.
					input.close();
				  }
				if (toApp!=null)
				  toApp.close();
				if (socketInput!=null)
				  socketInput.close();
			  }
			catch (IOException ignore)
			  {
			  }
		  }
	  }
	else
	  throw new ArgumentException("HTTPResponse: null socket");
  }



  /** The first element of an HTTP Response is the status code
   */
  public int getStatus()
	throws HTTPRequestException
  { objectCheck();
	// Only valid between init and done(); objectCheck throws otherwise.
	return status;
  }



  /** The status pair follows the status code, the whole HTTP reponse
   * 	looks like this:
   *
   *			status ::= "HTTP/" digit "." digit SP 3DIGIT SP message CRLF
   *					   content-header* CRLF
   *					   content
   *
   *    And so thats the format
   */
  public String getMessage()
	throws HTTPRequestException
  { objectCheck();
	return status_msg;
  }



  /** Get the MIME content type
   */
  public String getContentType()
	throws HTTPRequestException
  { objectCheck();
	return content.getContentTypeString();
  }


  /** The content of the response has been parsed for access via
   * @return A Part object associated with the content of the response
   */
  public Part getContent()
	throws HTTPRequestException
  { objectCheck();
	return content;
  }



  /** Get the value of the field called by the argument given.
   *    A progession of values will be used contstructively.
   */
  public String getHeaderValue(String name)
	throws ArgumentException,HTTPRequestException
  { objectCheck();
	String result				=null;
	if (name!=null && name.length()!=0)
	  result					=headers.getValue(name);
	else
	  throw new ArgumentException("HTTPRequest.getHeaderValue: empty name");
	return result;
  }



  /* Get the list of set cookie request from the headers.
   * return list of set cookie requests
   */
  public SetCookieField.List getSetCookieRequests()
  { return headers.getSetCookieRequests();
  }



  /**	Operations on the response are refused once it has been marked
   *	done (or before it has been initialised).
   */
  protected void objectCheck()
	throws HTTPRequestException
  { if (done==true)
	  throw new HTTPRequestException("HTTPResponse: response has been delt with");
  }



  /**
   * Calling done() twice throws, because objectCheck refuses a response that is already done.
   */
  public void done()
	throws HTTPRequestException
  { objectCheck();
	if (done==false)
	  done=true;
  }



  // Points to the headers which are applicable to this object
  protected HTTPHeaders		headers=new HTTPHeaders();
  /**
   * Starts true so a response is refused until init has parsed it.
   */
  protected boolean			done	=true;
  protected String			status_msg;
  protected int				status;

  protected Part			content;
}
