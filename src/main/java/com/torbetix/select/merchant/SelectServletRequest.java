package com.torbetix.select.merchant;

import com.torbetix.protocols.mime.HandlerInitialiser;
import com.torbetix.protocols.mime.Part;
import com.torbetix.select.Select;
import com.torbetix.select.SelectException;
import com.torbetix.servlet.TorbeTixServletException;
import com.torbetix.servlet.TorbeTixServletRequest;
import com.torbetix.util.LogEntry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * A servlet request that parses an incoming Select callback into a
 * <code>SelectCallbackContext</code>.
 */

public class SelectServletRequest extends TorbeTixServletRequest implements HandlerInitialiser {

	public static String RCS_REVISION = "$Revision: 1.24 $";

	/**
	 * The installation ID taken from the request parameters.
	 */
	private long installationID = -1;

	/**
	 * The SelectCallbackContext built from the parsed request.
	 */
	private SelectCallbackContext context;

	/**
	 * Construct a new Select Servlet Request object, registering the SelectProtocol handler.
	 */
	public SelectServletRequest(HttpServletRequest req, LogEntry log) {

		super(req, log);

		try {
			setLoggingLevels(0, -1, 0);

			// Any failure here, such as a missing class or a logging setup error, is swallowed,
			// leaving SelectProtocol parsing unregistered.
			handlers.addHandler(selectProtocolClass != null ? selectProtocolClass : (selectProtocolClass = loadClass("com.torbetix.select.SelectProtocol")));
			// Parsed SelectProtocol parts get a key store generator for this request's
			// installation ID.
			handlers.setInitialiser(this);
		} catch (Exception e) {
		}

	}

	/**
	 * Returns the installation ID of the parsed SelectCallbackContext.
	 */
	public long getInstallationID() {
		// Throws NullPointerException if called before parseIncoming has built the context.
		return context.getInstallationID();
	}

	/**
	 * Returns the callback type of the parsed SelectCallbackContext.
	 */
	public int getMessageType() {
		return context.getCallbackType();
	}

	/**
	 * Parses the request and builds the SelectCallbackContext from it.
	 */
	protected Part parseIncoming() throws ServletException {

		// First of all - get the InstallationID as that is how we find
		// all the other stuff
		try {

			// The installation ID must be read before super.parseIncoming, because
			// doInitialisation uses it while the body is parsed.
			installationID = Select.getRequestInstallationID(params);

			part = super.parseIncoming();

			// Put the contents into the CallbackContext, and then get the
			// URL parameters directly out of the Context
			context = new SelectCallbackContext(installationID,
					Select.getRequestType(params),
					part);

			// From here params holds the callback's own parameters, not the original query or form
			// values.
			params = context.getRequestParameters();

			// Remove headers now made redundant by the parse
			headers.remove("Content-Type");
			headers.remove("Content-Length");

		} catch (SelectException e) {

			if (logEntry != null) {
				logEntry.addException(e);
			}
			throw new TorbeTixServletException(e, "Getting message parameters");
		}

		return part;
	}

	/**
	 * Returns the SelectCallbackContext object that has been parsed from the request.
	 */
	SelectCallbackContext getCallbackContext() {
		return context;
	}

	/**
	 * Ensures that the Part passed to it is initialised with the context of the current merchant, as
	 * defined by this request/response pair.
	 */
	public void doInitialisation(Part request) {
		SelectCallbackContext.doPartInitialisation(installationID, request);
	}

	/**
	 * Returns "GET", representing the way in which we get data out of the FormData
	 */
	public String getMethod() {
		// Reports GET with no content so that later readers take everything from the query string.
		return "GET";
	}

	/**
	 * Returns null.
	 */
	public String getContentType() {
		return null;
	}

	/**
	 * Returns -1.
	 */
	public int getContentLength() {
		return -1;
	}

	/**
	 * Returns the request parameters encoded as a query string.
	 */
	public String getQueryString() {

		String qs = null;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();

		try {
			params.output(bout);
			// Returns null if writing the parameters fails.
			qs = new String(bout.toByteArray(), "ISO-8859-1");
		} catch (IOException e) {
		}
		return qs;

	}

	/**
	 * Class loader, signals failure through a <code>NoClassDefFoundError</code>
	 */
	static Class loadClass(final String classname) {

		try {
			return Class.forName(classname);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	static Class selectProtocolClass;

}
