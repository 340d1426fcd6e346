package com.torbetix.protocols.smtp;

import com.torbetix.core.ArgumentException;
import com.torbetix.io.UtilInputStream;
import com.torbetix.protocols.NameValue;
import com.torbetix.protocols.ProtocolParseException;
import com.torbetix.protocols.mime.Handlers;
import com.torbetix.protocols.mime.MIMEException;
import com.torbetix.protocols.mime.MIMEHeaders;
import com.torbetix.protocols.mime.MIMEParseException;
import com.torbetix.protocols.mime.Part;
import com.torbetix.protocols.mime.TextPart;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

/**
 * MIMEMessage is the MIME::Message::Text type which may have some headers
 * but whose body is of unspecified length.
 *
 * @see		com.torbetix.protocols.mime
 */

public class MIMEMessage extends TextPart {
    public static String RCS_REVISION = "$Revision: 1.7 $";

    // Some useful fields as Strings
    private static String CONTENTTYPE_MIMEMessage = "message/rfc822";
    private static String CONTENTTYPE_BodyDefault = "text/plain; charset=us-ascii";
    private static String MIME_Version = "MIME-Version";
    private static String MIME_VersionValue = "1.0";
    private static String HEADER_Subject = "Subject";
    private static String HEADER_Date = "Date";
    private static final String ADDR_To = "To";
    private static final String ADDR_From = "From";
    private static final String ADDR_CC = "CC";
    private static final String ADDR_BCC = "Bcc";
    private static final String ADDR_ReplyTo = "Reply-To";

    // Handlers shared by all messages when parsing
    private static Handlers handlers = new Handlers();

    /** Our headers **/
    private Headers headers;   // Visible headers
    /**
     * Bcc lives here so it can be used as a recipient for SMTP, but it is never written out with
     * the message headers.
     */
    private Headers hiddenHeaders;  // Headers not output (inc. Bcc)
    private Part	body; // body

    /**
     * Constructor
     */

    public MIMEMessage() {
	// Passing true gives this part its own contentType, so setting message/rfc822 below cannot
	// change another part's type.
	super(true);  // Also make sure we have our own contentType instance
	this.headers = new Headers(this);
	this.hiddenHeaders = new Headers(this);
	this.body = new TextPart();

	try {
	    // The outer part is typed message/rfc822, while the body defaults to plain US-ASCII text
	    // until a caller replaces it.
	    contentType.setValue(CONTENTTYPE_MIMEMessage);
	    body.getContentType().setValue(CONTENTTYPE_BodyDefault);
	    // The Date header is stamped when the message object is built, not when it is sent.
	    headers.setDateValue(HEADER_Date, System.currentTimeMillis());
	} catch (ProtocolParseException ex) {
	    // Can't happen, but oh well
	}
    }

     /**
     * Set the From address
     * param address the address to set
     */

    public void setFrom(SMTPAddress address) {
	// getAddressField(name) creates the field if it is missing, so set always has a field to act
	// on.
	headers.getAddressField(ADDR_From).set(address);
    }

    /**
     * Get the From address
     * @return the From address or null
     */

    public SMTPAddress getFrom() {
	// This one-argument lookup also creates an empty From field, so calling getFrom adds a header.
	SMTPAddressField from = headers.getAddressField(ADDR_From);
	SMTPAddress	answer = null;

	if (from != null) {
	    SMTPAddress.List	allAddresses = from.get();
	    // An empty From list gives null, the same result as having no field.
	    if (allAddresses.size() > 0) {
		answer = allAddresses.first();
	    }
	}

	return answer;
    }

    /**
     * Set the To address
     * param address the address to set
     */

    public void setTo(SMTPAddress address) {
	headers.getAddressField(ADDR_To).set(address);
    }

    /**
     * Set the ReplyTo address
     * param address the address to set
     * @see com.torbetix.protocols.smtp.SMTPAddressField
     */

    public void setReplyTo(SMTPAddress address) {
	headers.getAddressField(ADDR_ReplyTo).set(address);
    }

    /**
     * Add a To address
     * param address the address to add
     */

    public void addTo(SMTPAddress address) {
	headers.getAddressField(ADDR_To).add(address);
    }

    /**
     * Get the To addresses
     * @return a List of addresses, or null
     * @see com.torbetix.protocols.smtp.SMTPAddress
     */

    public SMTPAddress.List getTo() {
	SMTPAddress.List	answer = null;
	// Passing false avoids creating an empty To header just by reading it; null means no To
	// header.
	SMTPAddressField	to = headers.getAddressField(ADDR_To, false);

	if (to != null) {
	    answer = to.get();
	}
	return answer;
    }

    /**
     * Set the CC address
     * param address the address to set
     */

    public void setCC(SMTPAddress address) {
	headers.getAddressField(ADDR_CC).set(address);
    }

    /**
     * Add a CC address
     * param address the address to add
     */

    public void addCC(SMTPAddress address) {
	headers.getAddressField(ADDR_CC).add(address);
    }

    /**
     * Get the CC address
     * @return a List of addresses, or null
     * @see com.torbetix.protocols.smtp.SMTPAddress
     */

    public SMTPAddress.List getCC() {
	SMTPAddress.List	answer = null;
	SMTPAddressField	cc = headers.getAddressField(ADDR_CC, false);

	if (cc != null) {
	    answer = cc.get();
	}
	return answer;
    }

    /**
     * Set the BCC address
     * param address the address to set
     */

    public void setBCC(SMTPAddress address) {
	hiddenHeaders.getAddressField(ADDR_BCC).set(address);
    }

    /**
     * Add a BCC address
     * param address the address to add
     */

    public void addBCC(SMTPAddress address) {
	hiddenHeaders.getAddressField(ADDR_BCC).add(address);
    }

    /**
     * Get the BCC address
     * @return a List of addresses, or null
     * @see com.torbetix.protocols.smtp.SMTPAddress
     */

    public SMTPAddress.List getBCC() {
	SMTPAddress.List	answer = null;
	// Reads from hiddenHeaders, because Bcc is never stored in the visible headers.
	SMTPAddressField	bcc = hiddenHeaders.getAddressField(ADDR_BCC, false);

	if (bcc != null) {
	    answer = bcc.get();
	}
	return answer;
    }

    /**
     * Set the Subject line
     * param subject to set
     */

    public void setSubject(String subject) {
	// A null subject becomes an empty Subject header rather than a missing one.
	if (subject == null) {
	    subject = "";
	}
	// A header value occupies a single line
	subject = subject.replace('\r', ' ').replace('\n', ' ');
	try {
	    headers.setValue(HEADER_Subject, subject);
	} catch (ProtocolParseException ex) {
	    // Can't happen, but oh well
	}
    }

    /**
     * Get the Subject line
     * @return the subject or null
     */

    public String  getSubject() {
	return headers.getValue(HEADER_Subject);
    }

    /**
     * Get the Date for this message
     * @return the date or null
     */

    public Date getDate() {
	// Not implemented, always null
	return null;
    }

    /**
     * Set the body
     * param body the body part to set
     */

    public void setBody(Part body) {
	// A null body is ignored, so body is never null and produceInternal can always call it.
	if (body != null) {
	    this.body = body;
	}
    }

    /**
     * Get the Body
     * @return The body part
     */

    public Part	getBody() {
	return body;
    }

    /** Inherit from super.parseInternal and provide our own protection
     * Parse this message from a MIME formatted stream
     * @param from the stream to read from
     * @exception MIMEException
     * @exception MIMEParseException
     * @exception IOException
     */

    protected void parseInternal(UtilInputStream from) throws MIMEException,
							      MIMEParseException,
							      IOException {
	if (from == null) {
	    throw new IOException("Null input Stream");
	}

	try {
	    // Parsing replaces the body, and headers read from the stream go into the visible headers,
	    // so hidden Bcc is not filled in here.
	    body = Part.getInstanceFromStream(from, handlers, headers);
	} catch (ArgumentException ex) {
	    throw new MIMEException(ex, "Internal argument error");
	}
    }


    /**
     * Produce our contents in MIME
     * @param out an OutputStream to output the data to
     * @exception MIMEException error setting fields
     * @exception IOException error writing to output
     */

    protected void produceInternal(OutputStream out) throws
							MIMEException,
							IOException {
	if (out == null) {
	    throw new IOException("null OutputStream");
	}

	// MIME-Version is set on every produce; setValue replaces any earlier value, so it is written
	// once.
	try {
	    // Specify our one and only MIME-Version
	    headers.setValue(MIME_Version, MIME_VersionValue);

	    // Just get the body to output its contents
	    body.produce(out, headers);
        } catch (ProtocolParseException ex) {
            throw new MIMEException(ex, "Internal error setting fields");
        } catch (ArgumentException ex) {
            throw new MIMEException(ex, "Internal argument exception");
	}
    }

    /**
     * The Headers of this message.
     */

    protected static class Headers extends MIMEHeaders {
	/** Owner of these headers **/
	private MIMEMessage owner;  // Owner of this Header

	/**
	 * Constructor:
	 * param the MIMEMessage we are headers for
	 */

	Headers(MIMEMessage owner) {
	    super();
	    this.owner = owner;
	}

	/**
	 * Get AddressField from headers - creating only if force is set
	 * @param name the name of the header
	 * @param force create the field if it does not exist
	 * @return the AddressField, or null
	 */

	public SMTPAddressField getAddressField(String name, boolean force) {
	    // With force false, a header that exists but is not an SMTPAddressField also gives null.
	    SMTPAddressField answer = null;

	    if (force) {
		answer = getAddressField(name);
	    } else {
		NameValue first = super.getFirst(name);

		if (first instanceof SMTPAddressField) {
		    answer = (SMTPAddressField) first;
		}
	    }
	    return answer;
	}

	/**
	 * Get AddressField from headers - creating if required
	 * @param name the name of the header
	 * @return the AddressField
	 */

	public SMTPAddressField getAddressField(String name) {
	    // For address headers add returns the existing field, so repeated calls share one field
	    // and never add a second To or From.
	    NameValue	    answer = add(name);
	    SMTPAddressField be = null;

	    if (answer instanceof SMTPAddressField) {
		be = (SMTPAddressField) answer;
	    }
	    return be;
	}

	/**
	 * Add a header; an existing address header is reused rather
	 * than added again
	 */

	public NameValue add(String name) {
	    NameValue answer = null;

	    if (name != null) {
		String nameL = name.toLowerCase();

		// Names match case-insensitively, so "cc" and "CC" refer to the same field.
		if (nameL.equals(ADDR_To.toLowerCase()) ||
		    nameL.equals(ADDR_From.toLowerCase()) ||
		    nameL.equals(ADDR_CC.toLowerCase()) ||
		    nameL.equals(ADDR_BCC.toLowerCase()) ||
		    nameL.equals(ADDR_ReplyTo.toLowerCase())) {
		    NameValue.List	allItems = get(name);

		    if (allItems != null) {
			answer = allItems.first();
		    }
		}
	    }
	    // Non-address headers, and address headers not yet present, fall through to a normal add.
	    if (answer == null) {
		answer = super.add(name);
	    }
	    return answer;
	}


	/**
	 * Method to create new instances of NameValue to be used
	 * by this Headers.
	 * @return the instance
	 */

	protected NameValue  getNewNameValueInstance(String name) {
	    NameValue hv = null;
	    // Compares against the lowercased constants, so getHashName is expected to give a
	    // lowercase name.
	    String nameL = getHashName(name);

	    // Recipient headers hold a list of addresses
	    if (nameL.equals(ADDR_To.toLowerCase()) ||
		nameL.equals(ADDR_CC.toLowerCase()) ||
		nameL.equals(ADDR_BCC.toLowerCase())) {
		hv = (new SMTPAddressField(name));
	    }

	    // Sender headers also hold addresses
	    if (nameL.equals(ADDR_ReplyTo.toLowerCase()) ||
		nameL.equals(ADDR_From.toLowerCase())) {
		hv = (new SMTPAddressField(name));
	    }

	    // Any name that is not one of the five address headers keeps the parent's default value
	    // type.
	    if (hv == null) {
		// We have no special treatment, see if super can do it
		hv = super.getNewNameValueInstance(name);
	    }
	    return hv;
	}
    }

}
