package com.torbetix.select.merchant;

import com.torbetix.core.ArgumentException;
import com.torbetix.protocols.http.URLParameters;
import com.torbetix.select.Select;
import com.torbetix.select.SelectDefs;
import com.torbetix.select.SelectException;
import com.torbetix.servlet.TorbeTixServlet;
import com.torbetix.servlet.TorbeTixServletRequest;
import com.torbetix.servlet.TorbeTixServletResponse;
import com.torbetix.util.LogEntry;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The SelectHandler servlet is a "request handler" for all callbacks which are received on a particular
 * SelectHandler.  It parses each incoming callback and dispatches it to the configured processor.
 */
public class SelectHandler extends TorbeTixServlet implements SelectDefs {

	public static String RCS_REVISION = "$Revision: 1.22 $";

	/**
	 * Prefix passed to each SelectDispatcher as its product name; empty means no prefixed lookup.
	 */
	protected String propertyPrefix = "";

	/**
	 * Instance fields shared by all requests to this servlet, so under concurrent requests they
	 * reflect whichever request wrote last.
	 */
	private URLParameters lastKnownParameters;

	private boolean hadError = false;

	public SelectHandler() {
		super();

		try {
			setLogger(Select.getLogger());
		} catch (SelectException e) {
		}

		setLoggingLevel(0);
	}

	/**
	 * Takes the servlet environment and hands off to the registered
	 * processor for the callback that is being received here. This servlet performs the following
	 * functions :
	 * <UL>
	 * <LI>Generates the dispatcher
	 * <LI>Parses the incoming request into a callback context
	 * <LI>Stores the servlet request and response in the context
	 * <LI>Dispatches the context to the appropriate processor
	 * </UL>
	 */
	protected void handleRequest(HttpServletRequest req, HttpServletResponse resp, LogEntry logEntry)
			throws ServletException, IOException {

		SelectCallbackContext callback = null;

		SelectDispatcher disp = new SelectDispatcher(propertyPrefix);

		SelectServletRequest sreq = new SelectServletRequest(req, logEntry);

		// Parameters are captured before parsing, because parseIncoming replaces the request
		// parameters with the callback's own.
		lastKnownParameters = sreq.getAllParameters();

		// Parse the incoming request into a callback context
		sreq.parseIncoming();

		// parseIncoming throws if the context could not be built, so callback is assumed non-null
		// below.
		callback = sreq.getCallbackContext();

		try {
			// Without overwrite, the pre-parse values win where a name appears in both sets.
			lastKnownParameters.merge(sreq.getAllParameters(), false);
		} catch (ArgumentException e1) {
			// Ignored
		}

		SelectServletResponse sresp = new SelectServletResponse(resp, logEntry, callback);

		// Stash references to the request and response within the Call-back, allowing
		// these to be accessed and used within Processors
		callback.setHandlerObject("req", sreq);
		callback.setHandlerObject("resp", sresp);

		disp.dispatch(callback);

		if (callback.hasCallbackFailed()) {
			Exception e = callback.getFailureException();

			if (logEntry != null) {
				logEntry.addException(e);
			}
		}
		hadError = callback.hasCallbackFailed();
		sresp.responseDone();
	}

	/**
	 * Returns the URL parameters of the last request.
	 */
	public URLParameters getLastParameters() {
		return lastKnownParameters;
	}

	/**
	 * Requests are handled by handleRequest, so reaching this method is an error.
	 */
	protected void doRequest(TorbeTixServletRequest req,
			TorbeTixServletResponse resp) throws ServletException, IOException {
		throw new ServletException("Something SERIOUSLY wrong!");
	}

	/**
	 * Returns true if the last operation failed.
	 */
	public boolean hadError() {
		return hadError;
	}

}
