package com.torbetix.protocols.smtp;

import com.torbetix.core.ArgumentException;
import com.torbetix.io.UtilInputStream;
import com.torbetix.protocols.mime.MIMEException;
import com.torbetix.util.Configuration;

import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * SMTPClient provides basic SMTP fuctionality as defined in RFC821. The
 * parameter <code>smtp.smarthost</code> in the configuration should contain
 * the hostname or IP Address to contact in order to sent email,
 * optionally <code>smtp.port</code> can be set to an integer value
 * specifying a TCP/IP port on the smarthost to connect to.
 *
 * Usage:
 * <pre>
 * SMTPClient theClient = new SMTPClient(config);
 *
 * theClient.send(message);
 * </pre>
 * Or, specifying who to send to programatically
 *
 * <pre>
 * SMTPAddress.List theAddresses = new SMTPAddress.List();
 *
 * theAddresses.append(new SMTPAddress("user@example.com"));
 *
 * theClient.sendTo(message, theAddresses);
 * </pre>
 *
 * @see com.torbetix.protocols.smtp.MIMEMessage
 */

public class SMTPClient {
    public static String RCS_REVISION = "$Revision: 1.6 $";

    //
    //
    //	--------------------------------------------------------------------
    //
    //	P R I V A T E   S T A T I C   F I E L D S
    //
    //	--------------------------------------------------------------------
    //
    //

    private static final int DEFAULT_Port = 25;

    //
    //
    //	--------------------------------------------------------------------
    //
    //      P R I V A T E   I N S T A N C E   V A R I A B L E
    //
    //	--------------------------------------------------------------------
    //
    //

    /** Configuration **/
    private Configuration config;

    //
    //
    //	--------------------------------------------------------------------
    //
    //	C O N S T R U C T O R
    //
    //	--------------------------------------------------------------------
    //
    //

    /**
     * Constructor
     */

    public SMTPClient(Configuration config) {
	this.config = config;
    }

    //
    //
    //	--------------------------------------------------------------------
    //
    //	P U B L I C   M E T H O D S
    //
    //	--------------------------------------------------------------------
    //
    //

    //
    //
    // 	S E N D   M E T H O D S
    //
    //


    /**
     * Send the passed object.
     * @param	msg  the object to send
     * @exception SMTPException if there's a problem with the sending
     * @exception SMTPClientException if there's a problem talking to the
     *	    server
     * @see com.torbetix.protocols.smtp.MIMEMessage
     */

    public void send(MIMEMessage msg) throws SMTPException,
					     SMTPClientException {
	SMTPAddress.List theAddresses = new SMTPAddress.List();
	// All To, CC and Bcc addresses become RCPT recipients, in that order; a duplicate address is
	// sent twice.
	addRecipients(theAddresses, msg.getTo());
	addRecipients(theAddresses, msg.getCC());
	addRecipients(theAddresses, msg.getBCC());
	sendTo(msg, theAddresses);
    }

    /**
     * Send to the passed list of addresses
     * @param	msg  the object to send
     * @param	sendTo the recipients
     * @exception SMTPException if there's a problem with the sending
     * @exception SMTPClientException if there's a problem talking to the
     *	    server
     */

    public void sendTo(MIMEMessage msg, SMTPAddress.List sendTo) throws
						    SMTPException,
						    SMTPClientException {
	Socket		sock = null;

	// Smarthost and port from the configuration
	String	smartHost = config.getConfigValue("smtp.smarthost");
	String	portSetting = config.getConfigValue("smtp.port");
	// -1 marks the port as unset and is replaced by 25 below.
	int	port = -1;

	// Mandatory fields
	if (sendTo == null) {
	    throw new SMTPClientException("No recipients");
	} else if (msg.getFrom() == null) {
	    throw new SMTPClientException("No sender");
	} else if (smartHost == null) {
	    throw new SMTPException("No smtp.smarthost configured");
	}

	// Anything specified in the configuration for this anyway ?
	if (portSetting != null) {
	    try {
		// A port that is not a number falls back to 25; a parsed 0 or negative value other than -1
		// is passed to Socket as it is.
		port = Integer.parseInt(portSetting);
	    } catch (NumberFormatException nfex) {
		// Not an integer; fall back to DEFAULT_Port below
	    }
	}

	//
	// Anything set so far ? Use the default port (if port == -1)
	//
	if (port == -1) {
	    port = DEFAULT_Port;
	}

	try {
	    SMTPAddress.List.Iterator	theNext = sendTo.getIterator();
	    SMTPAddress			sendNext;
	    OutputStream		os;
	    UtilInputStream		is;

	    // Connect
	    sock = new Socket(smartHost, port);
	    // Get connections stream
	    os = sock.getOutputStream();
	    is = new UtilInputStream(sock.getInputStream());

	    // Perform protocol steps
	    checkServerResponse(is, "Connecting", 220);
	    sendHelo(os, sock, is);

	    sendMailFrom(os, msg.getFrom(), is);

	    // The first RCPT reply that is not 250 ends the whole send with an exception.
	    while ((sendNext = sendTo.next(theNext)) != null) {
		sendRcptTo(os, sendNext, is);
	    }

	    sendData(os, msg, is);

	    // The QUIT reply is not read, because the socket is closed right after.
	    sendQuit(os);

	} catch (IOException ioex) {
	    throw new SMTPClientException(ioex, "IO Error: " + ioex.getMessage());
	} finally {
	    // The socket is closed on every path, including SMTP failures, which are not IOExceptions.
	    if (sock != null) {
		try {
		    sock.close();
		} catch (IOException ex) {
		    // Ignore errors on close
		}
	    }
	}
    }

    /**
     * Add recipients to a SMTPAddress.List
     * @param	theAddresses the list to add to
     * @param	addTo the addresses to add, may be null
     */

    private void addRecipients(SMTPAddress.List theAddresses,
			       SMTPAddress.List addTo) {
	if (addTo != null) {
	    SMTPAddress.List.Iterator next = addTo.getIterator();
	    SMTPAddress	   theAddress;

	    while ((theAddress = addTo.next(next)) != null) {
		theAddresses.append(theAddress);
	    }
	}
    }

    /**
     * Perform the HELO stage of protocol
     * @param	os  output stream to output to
     * @param	sock socket to talk on
     * @param	is inputStream to talk on
     * @exception IOException
     * @exception SMTPClientException if the server does not OK us
     */

    private void sendHelo(OutputStream os, Socket sock, UtilInputStream is) throws
						    IOException,
						    SMTPClientException {
	// The local host name is used in HELO; a reverse lookup failure gives the IP text instead.
	sendLine(os, "HELO " + sock.getLocalAddress().getHostName());
	checkServerResponse(is, "HELO", 250);
    }

    /**
     * Perform MAIL FROM stage
     * @param   os
     * @param	source
     * @param	is
     * @exception IOException
     * @exception SMTPClientException
     */

    private void sendMailFrom(OutputStream os,
			      SMTPAddress source,
			    UtilInputStream is) throws IOException,
						       SMTPClientException {
	sendLine(os, "MAIL FROM: <" + source.getAddress() + ">");
	checkServerResponse(is, "MAIL", 250);
    }

    /**
     * Perform one RCPT TO step
     * @param	os
     * @param	target
     * @param	is
     * @exception IOException
     * @exception SMTPClientException
     */

    private void sendRcptTo(OutputStream os,
			    SMTPAddress target,
			    UtilInputStream is) throws IOException,
						       SMTPClientException {
	sendLine(os, "RCPT TO: <" + target.getAddress() + ">");
	checkServerResponse(is, "RCPT", 250);
    }

    /**
     * Perform the DATA stage
     * @param	os
     * @param	msg
     * @param	is
     * @exception IOException
     * @exception SMTPClientException
     */
    private void sendData(OutputStream os,
			  MIMEMessage msg,
			  UtilInputStream is) throws IOException,
						     SMTPClientException {
	sendLine(os, "DATA");
	// 354 is the server's go-ahead for the message content; any other code stops the send here.
	checkServerResponse(is, "DATA", 354);

	// Output the data, doubling a "." that starts a line so it cannot end DATA
	try {
	    OutputStream data = new DotStuffingOutputStream(new BufferedOutputStream(os));
	    msg.produceContent(data);
	    data.flush();
	} catch (ArgumentException ex) {
	    // Not expected here
	    throw new SMTPClientException(ex, "Internal error");
	} catch (MIMEException ex) {
	    throw new SMTPClientException(ex, "Failed to produce message content");
	}

	    // The empty line ends the content, and "." on its own line ends DATA.
	    sendLine(os, "");
	sendLine(os, ".");
	    checkServerResponse(is, "DATA", 250);
    }

    /**
     * Send quit
     * @param	os
     * @exception IOException
     */

    private void sendQuit(OutputStream os) throws IOException {
	// Send QUIT
	sendLine(os, "QUIT");
    }

    private void sendLine(OutputStream os, String line) throws IOException {
	// A line break inside a command would inject further commands
	if (line.indexOf('\r') >= 0 || line.indexOf('\n') >= 0) {
	    throw new IOException("Line break in SMTP command");
	}
	os.write(line.getBytes("ISO-8859-1"));
	os.write('\r');
	os.write('\n');
    }

    /**
     * Doubles a "." at the start of a line of the message content (RFC821 4.5.2)
     */
    private static class DotStuffingOutputStream extends FilterOutputStream {
	private boolean lineStart = true;

	DotStuffingOutputStream(OutputStream out) {
	    super(out);
	}

	public void write(int b) throws IOException {
	    if (lineStart && b == '.') {
		out.write('.');
	    }
	    lineStart = (b == '\n');
	    out.write(b);
	}
    }

    /**
     * Checks the servers response and throws an exception if the code
     * is not as expected
     * @param	    is  stream to read the response
     * @param	    forWhat the name of the action performed
     * @param	    expect expected return code
     */

    private void checkServerResponse(UtilInputStream is,
				     String forWhat,
				     int expect) throws IOException,
							SMTPClientException
    {
	StringBuffer    errorMsg = new StringBuffer();
	String		line = is.readLine();

	// Get the response code
	int code = Integer.parseInt(line.substring(0, 3));
	boolean isBad = false;

	if (code != expect) {
	    // Error code
	    isBad = true;

	    // substring(4) skips the code and the separator; a bare three-character line like "250"
	    // throws StringIndexOutOfBoundsException.
	    errorMsg.append(line.substring(4));
	}

	// Skip continuation lines ("NNN-...") of a multi-line reply
	while (line.length() > 3 && line.charAt(3) == '-') {
	    line = is.readLine();

	    if (isBad) {
		// If its a problem we want to display the SMTP dialog
		errorMsg.append(" ");
		errorMsg.append(line.substring(4));
	    }
	}

	if (isBad) {
	    throw new SMTPClientException("Failure doing " + forWhat +
					  " (" + code + " " +
					  errorMsg.toString() + ")");
	}
    }
}
