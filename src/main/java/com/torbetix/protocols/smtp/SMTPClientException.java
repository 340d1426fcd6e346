/*
 * Raised by SMTPClient for a missing sender or recipients, a failed server reply or an IO error;
 * catching SMTPException also catches it.
 */
package com.torbetix.protocols.smtp;

public class SMTPClientException extends SMTPException {
    public static String RCS_REVISION = "$Revision: 1.4 $";

    public SMTPClientException() {}

    public SMTPClientException(Exception ex) {
	super(ex);
    }

    public SMTPClientException(String msg) {
	super(msg);
    }

    public SMTPClientException(Exception ex, String msg) {
	super(ex, msg);
    }
}
