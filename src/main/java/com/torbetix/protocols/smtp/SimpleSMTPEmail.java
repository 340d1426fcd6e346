package com.torbetix.protocols.smtp;

import com.torbetix.protocols.mime.MIMEException;
import com.torbetix.protocols.mime.MIMEParseException;
import com.torbetix.protocols.mime.TextPart;
import com.torbetix.util.Configuration;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * SimpleSMTPEmail is a convenience class which aims to provide an easy way to send email
 * (possibly TEXT only) messages
 *
 * @see com.torbetix.protocols.smtp.SMTPClient
 */

public class SimpleSMTPEmail {
    public static String RCS_REVISION = "$Revision: 1.9 $";
    MIMEMessage    msg;		    // The message we're building
    Configuration   config;

    /** 
     * Constructor
     * @param config - config for this instance
     */
    
    public SimpleSMTPEmail(Configuration config) { 
        // Each instance builds one message, and repeated send calls send that same message again.
        this.msg = new MIMEMessage();
	this.config = config;
    }

    /**
     * Set the From address
     * @param from the address
     */

    public void setFrom(String from) {
        this.msg.setFrom(new SMTPAddress(from));
    }

    /**
     * Set a TO address
     * @param to the address
     */

    public void setTo(String to) {
        // setTo replaces every To address, so only the last call takes effect; the same holds for
        // CC, Bcc and Reply-To.
        this.msg.setTo(new SMTPAddress(to));
    }

    /**
     * Set a TO address
     * @param dispName which should be as displayed in a compatible mail
     *	    program
     * @param addrSpec the actual email address
     */

    public void setTo(String dispName, String addrSpec) {
        this.msg.setTo(new SMTPAddress(dispName, addrSpec));
    }

    /**
     * Set a CC address
     * @param to the address
     */

    public void setCC(String to) {
        this.msg.setCC(new SMTPAddress(to));
    }

    /**
     * Set a CC address
     * @param dispName which should be as displayed in a compatible mail
     *	    program
     * @param addrSpec the actual email address
     */

    public void setCC(String dispName, String addrSpec) {
        this.msg.setCC(new SMTPAddress(dispName, addrSpec));
    }

    /**
     * Set a BCC address
     * @param to the address
     */

    public void setBCC(String to) {
        this.msg.setBCC(new SMTPAddress(to));
    }

    /**
     * Set a ReplyTo address
     * @param to the address
     */

    public void setReplyTo(String to) {
	this.msg.setReplyTo(new SMTPAddress(to));
    }

    /** 
     * Set the reply to address
     * @param dispName which should be as displayed in a compatible mail
     *	    program
     * @param addrSpec the actual email address
     */

    public void setReplyTo(String dispName, String addrSpec) { 
	this.msg.setReplyTo(new SMTPAddress(dispName, addrSpec));
    }

    /**
     * Set the subject
     * @param text the text of the subject
     */

    public void setSubject(String text) {
	this.msg.setSubject(text);
    }

    /**
     * Set the character set of the body
     */

    public void setCharacterSet(String charsetName) {
	// The cast holds for the default TextPart body; a body parsed from a stream may be another
	// Part type, and then this throws ClassCastException.
	TextPart body = (TextPart) this.msg.getBody();
	
	// Replaces the us-ascii charset set in the MIMEMessage constructor.
	body.getContentType().setParameterValue("charset", charsetName);
    }
	
    /**
     * Set a Text Part as the body. This will destroy any existing body
     * text, and insert text as the body
     * @param text the text of the body
     * @exception SMTPException
     */

    public void setBodyText(String text) throws SMTPException {
	TextPart body = (TextPart) this.msg.getBody();

	try {
	    body.setText(text);
	} catch (MIMEException ex) {
	    throw new SMTPException(ex, "Unable to set message body");
	} catch (MIMEParseException ex) {
	    throw new SMTPException(ex, "Unable to set message body");
	}
    }

    /**
     * Get a Writer to the body text
     * @return a PrintWriter to write the body
     */

    public PrintWriter getBodyWriter() {
	TextPart	body = (TextPart) this.msg.getBody();

	// The writer buffers its output, so callers must flush or close it before send or the text may
	// be lost.
	return new PrintWriter(body.getOutputStream());
    }

    /**
     * Get an OutputStream to the body text
     */

    public OutputStream getBodyOutputStream() {
	TextPart	body = (TextPart) this.msg.getBody();

	return body.getOutputStream();
    }

    public void send() throws SMTPException {

	// A new client is made for each send, so smarthost and port are read from config each time.
	SMTPClient client = new SMTPClient(config);

	client.send(this.msg);
    }
}
