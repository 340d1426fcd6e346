package com.torbetix.select;

import com.torbetix.core.ChainedException;
import com.torbetix.protocols.http.URLParameters;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Vector;

/**
 * Exception for Merchant<br>
 * NOTE: Contains both SelectException and MerchantException error data<br>
 * NOTE: Contains list of all exceptions extracted from Errors<br>
 */
public class MerchantException extends SelectException implements SelectDefs, Serializable {
    /**
     * Holds the message and full stack trace text of one exception, or one error read from URL
     * parameters. It is a non-static inner class, so each instance needs an enclosing
     * MerchantException.
     */
    public class MerchantError implements Serializable {
        String message;
        String detailed;

        public MerchantError() {
        }

        public MerchantError(Exception ex) {
            this.message = ex.getMessage();
            StringWriter sw = new StringWriter();
            // The trace is captured as text so it can travel with the error after the original
            // exception is gone.
            ex.printStackTrace(new PrintWriter(sw));
            this.detailed = sw.toString();
        }

        /**
         * Reads err_message<index> and err_detailed<index>. A missing message returns false and
         * ends the list. A missing detail is kept as null.
         */
        public boolean parse_Legacy(int index, URLParameters params) {
            // parse out the individual errors
            String msg_key = new StringBuffer("err_message").append(index).toString();
            this.message = params.getValue(msg_key);
            if (this.message == null)
                return false;

            String det_key = new StringBuffer("err_detailed").append(index).toString();
            this.detailed = params.getValue(det_key);
            return true;
        }

        public String getMessage() {
            return message;
        }

        public String getDetails() {
            return detailed;
        }
    }

    /**
     * Stays null for the message-only constructor until parse_Legacy is called.
     */
    Vector errors;
    // set when we know error occured on WCC machine
    boolean onWcc = false;

    public MerchantException(String exception_message, boolean onWcc) {
        super(exception_message);
        this.onWcc = onWcc;
    }

    public MerchantException(Exception e) {
        super(e);
        this.errors = getAllErrors(e);
    }

    public MerchantException(Exception e, String extraMsg) {
        super(e, extraMsg);
        this.errors = getAllErrors(e);
    }

    public MerchantException(Exception e, boolean onWcc) {
        super(e);
        this.errors = getAllErrors(e);
        this.onWcc = onWcc;
    }

    public MerchantException(Exception e, String extraMsg, boolean onWcc) {
        super(e, extraMsg);
        this.errors = getAllErrors(e);
        this.onWcc = onWcc;
    }

    // parses the legacy URL error protocol
    public void parse_Legacy(URLParameters configParams) {
        // Replaces any list built from a chained exception.
        this.errors = new Vector();

        boolean goOn = true;
        int index = 0;
        // Indices are read from 0 upwards and stop at the first missing message. For example, with
        // err_message0 and err_message2 but no err_message1, only one error is kept.
        while (goOn) {
            MerchantError merchantError = new MerchantError();
            goOn = merchantError.parse_Legacy(index, configParams);

            if (goOn)
                this.errors.addElement(merchantError);

            index++;
        }
    }

    // NOTE: returns list starting with most recent and working its way back
    // NOTE: first element = getException
    protected Vector getAllErrors(Exception e) {
        Vector merchantVec = new Vector();
        // Only ChainedException is followed via getCause. Any other type ends the walk, so the
        // outermost exception comes first.
        while (e != null) {
            MerchantError merchantErr = new MerchantError(e);
            if (e instanceof ChainedException) {
                e = ((ChainedException) e).getCause();
            } else {
                e = null;
            }
            merchantVec.addElement(merchantErr);
        }
        return merchantVec;
    }

    // occuredOnWcc
    // TRUE -> it did occur on the WCC machine
    // FALSE -> it did occur on the Merchant App Server
    public boolean occuredOnWcc() {
        return this.onWcc;
    }

    public Vector getErrors() {
        return errors;
    }
}
