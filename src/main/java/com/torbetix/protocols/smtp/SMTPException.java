/*
 * Base mail-sending exception: SMTPClient throws it when no smtp.smarthost is configured, and
 * SimpleSMTPEmail wraps MIME errors from setting the body in it.
 */
package com.torbetix.protocols.smtp;

import com.torbetix.core.ObjectException;

public class SMTPException extends ObjectException {
    public static String RCS_REVISION = "$Revision: 1.4 $";

    public SMTPException() {
    }

    public SMTPException(Exception ex) {
	super(ex);
    }

    public SMTPException(String msg) {
	super(msg);
    }

    public SMTPException(Exception ex, String msg) {
	super(ex, msg);
    }
}
