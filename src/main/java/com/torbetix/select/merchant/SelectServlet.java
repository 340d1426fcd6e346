package com.torbetix.select.merchant;

import com.torbetix.core.ArgumentException;
import com.torbetix.protocols.ProtocolParseException;
import com.torbetix.select.Select;
import com.torbetix.select.SelectException;
import com.torbetix.servlet.ServletInitParams;
import com.torbetix.servlet.TorbeTixServlet;
import com.torbetix.servlet.TorbeTixServletException;
import com.torbetix.servlet.TorbeTixServletRequest;
import com.torbetix.servlet.TorbeTixServletResponse;
import com.torbetix.util.LogEntry;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is the base class for merchant servlets that will process Select callbacks.  The
 * request and response are taken from the callback context and passed to
 * <code>doRequest</code>.  The initialisation of a processor is by a string of parameters.
 */

public abstract class SelectServlet extends TorbeTixServlet implements SelectProcessor {

	public static String RCS_REVISION = "$Revision: 1.11 $";

	public static final String MERCHID_Parameter = "installation";

	private ServletInitParams initParams;

	/**
	 * Create and set up as a new Servlet, pushing the Select Logger in at the correct level
	 */
	public SelectServlet() {
		super();

		try {
			this.setLogger(Select.getLogger());
			this.setLoggingLevel(0);
		} catch (SelectException e) {
		}

	}

	/**
	 * Parses the initialisation string into the init parameters and initialises the servlet.
	 */
	public boolean initialise(final String initString) {

		boolean ok = false;

		// Only the first call parses; later calls return false and keep the first parameters.
		if (initParams == null) {
			initParams = new ServletInitParams();

			if (initString != null) {

				byte[] initBytes = null;

				try {

					initBytes = initString.getBytes("ISO-8859-1");

					// Init strings are converted as ISO-8859-1, so characters outside that set are
					// lost.
					initParams.parse(initBytes);

					// init runs only after initParams are set, so getInitParameter returns the
					// parsed values during init. The no-argument init: this servlet is no
					// container's, and would be its own config.
					init();
					ok = true;

				} catch (ProtocolParseException e) {
				} catch (ServletException e) {
				} catch (UnsupportedEncodingException u) {
				} catch (ArgumentException e) {
				}
			} else {
				// A null init string is accepted, with an empty parameter set.
				ok = true;
			}

		}

		return ok;

	}

	/**
	 * Always fails - this servlet expects to be called with a SelectCallbackContext.
	 */
	protected void doRequest(TorbeTixServletRequest req,
			TorbeTixServletResponse resp) throws ServletException, IOException {
		throw new TorbeTixServletException("Standalone TESTing is not currently supported");
	}

	protected abstract void doRequest(SelectServletRequest req,
			SelectServletResponse resp) throws ServletException, IOException;

	/**
	 * Direct calls to this servlet are only allowed when Select servlet testing
	 * is enabled.
	 */
	protected void handleRequest(HttpServletRequest req,
			HttpServletResponse resp, LogEntry entry)
			throws ServletException, IOException {

		if (!Select.servletTestingEnabled()) {
			entry.addError("Select Servlet called when not in test mode");
			throw new ServletException("Calling Select Servlet directly whilst not in test mode");
		}

		entry.addWarning("Calling Select Servlet in TEST mode (ie. non-secure)");

		super.handleRequest(req, resp, entry);
	}

	/**
	 * Processes a callback using the servlet request and response stored in the context.
	 */
	public void process(SelectCallbackContext context) {

		SelectServletRequest sreq = null;
		SelectServletResponse sresp = null;

		boolean exc = false;

		if (context != null) {

			try {

				sreq = (SelectServletRequest) context.getHandlerObject("req");

				sresp = (SelectServletResponse) context.getHandlerObject("resp");

				if (sreq != null && sresp != null) {

					doRequest(sreq, sresp);
					// Set only after doRequest returns normally; a ClassCastException leaves it
					// false so the finally block records the non-servlet failure.
					exc = true;
				}

			} catch (ClassCastException e) {
			} catch (IOException ie) {

				context.callbackFailed(
					new SelectException(ie, "Failed producing response"));
				exc = true;

			} catch (ServletException se) {

				context.callbackFailed(
					new SelectException(se, "Select callback servlet failed"));
				exc = true;

			} catch (Exception e) {
				context.callbackFailed(e);
			} finally {

				if (!exc) {

					context.callbackFailed(
						new SelectException("Select callback servlet called from non-servlet environment"));
				}

			}
		}
	}

	public String getInitParameter(String key) {

		String value = null;

		// Before initialise runs, the normal servlet configuration is used instead of the parsed
		// string.
		if (initParams == null) {
			value = super.getInitParameter(key);
		} else {
			value = initParams.getValue(key);
		}

		return value;
	}

	public Enumeration getInitParameterNames() {

		Enumeration enm = null;

		if (initParams == null) {
			enm = super.getInitParameterNames();
		} else {
			enm = initParams.getNames();
		}

		return enm;
	}

}
