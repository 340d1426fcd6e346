/*
 * Adapts a servlet response so that what a servlet produces is captured in a SelectCallbackContext
 * instead of going straight to the HTTP client. Parameters become the context's response
 * parameters, and the body goes to a stream wrapped around the context's response output stream.
 * responseDone closes that stream, hands the context's assembled response to the base class with
 * setContent, then lets the base class finish.
 */
package com.torbetix.select.merchant;

import com.torbetix.core.ArgumentException;
import com.torbetix.protocols.NameValue;
import com.torbetix.protocols.http.URLParameters;
import com.torbetix.servlet.TorbeTixServletOutputStream;
import com.torbetix.servlet.TorbeTixServletResponse;
import com.torbetix.util.LogEntry;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

public class SelectServletResponse extends TorbeTixServletResponse {
    static public String RCS_REVISION="$Revision: 1.15 $";

    private ServletOutputStream htmlOut;
    private SelectCallbackContext context;

    public SelectServletResponse(
        HttpServletResponse response,
        LogEntry log,
        SelectCallbackContext context) {
            super(response, log);
            // A failure while setting log levels is swallowed so that it does not stop
            // construction.
            try{ setLoggingLevels(0,-1,0); } catch (Exception ex){}
            this.context=context;
        }

    public void addParameter(String name, String value) {
        System.err.println("addParameter: "+name);
        context.addResponseParameter(name, value);
    }

    public void addIntParameter(String name, int value) {
        context.addResponseIntParameter(name, value);
    }

    public void addLongParameter(String name, long value) {
        context.addResponseLongParameter(name, value);
    }

    public NameValue addParameter(String name) {
        return context.addResponseParameter(name);
    }

    public void addParameters(URLParameters params, boolean retainContentLength)
        throws ArgumentException {
            context.addResponseParameters(params, retainContentLength);
        }

    public ServletOutputStream getOutputStream() {
        // The wrapper is created once and reused, so every caller writes to the same stream that
        // responseDone later closes.
        if (htmlOut == null)
            htmlOut = new TorbeTixServletOutputStream(context.getResponseOutputStream());

        return htmlOut;
    }

    public void setContentType(String contentType) {
    }

    public void setContentLength(int size) {
    }

    public void responseDone() throws ServletException, IOException {
        // The stream is closed before context.getResponse() is read, so everything written to it
        // has been handed on first.
        if (htmlOut != null) htmlOut.close();
        setContent(context.getResponse());
        super.responseDone();
    }
}
