package com.torbetix.select.merchant;

import com.torbetix.core.ArgumentException;
import com.torbetix.io.TeeInputStream;
import com.torbetix.io.UtilInputStream;
import com.torbetix.protocols.NameValue;
import com.torbetix.protocols.ProtocolParseException;
import com.torbetix.protocols.http.FormData;
import com.torbetix.protocols.http.URLParameters;
import com.torbetix.protocols.mime.HandlerInitialiser;
import com.torbetix.protocols.mime.Handlers;
import com.torbetix.protocols.mime.MIMEException;
import com.torbetix.protocols.mime.MIMEHeaders;
import com.torbetix.protocols.mime.Part;
import com.torbetix.select.MerchantException;
import com.torbetix.select.Select;
import com.torbetix.select.SelectDefs;
import com.torbetix.select.SelectException;
import com.torbetix.select.SelectProtocol;
import com.torbetix.util.LogEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * A callback context contains the content, in various forms, that a callback processor
 * requires in order to carry out the callback-specific work it needs to do: the request
 * parameters, the response parameters being built, and any failure that occurred.
 */
public class SelectCallbackContext implements HandlerInitialiser, SelectDefs {

	/**
	 * Kept as a public mutable field; no code here reads it.
	 */
	public static String RCS_REVISION = "$Revision: 1.1 $ ";

	/**
	 * Holds the parsed request type; the mercInit type is treated specially in init and in
	 * configuration lookup.
	 */
	private int callbackType;

	/**
	 * Stays -1 until parseContent or init sets it, so a context whose parse failed early may
	 * report -1.
	 */
	private long installationID = -1;

	private Part request;

	private URLParameters requestParams;

	private boolean secureResponse = false;

	/**
	 * Created eagerly so response parameters can be added even when the request failed to parse.
	 */
	private URLParameters responseParams = new URLParameters();

	/**
	 * Created lazily on the first non-null name given to setHandlerObject, so it stays null if no
	 * handler object was ever set.
	 */
	private Hashtable handlerObjs;

	/**
	 * Cached so repeated calls to getResponseOutputStream share one stream onto the "html"
	 * parameter; getResponse closes it.
	 */
	private OutputStream output;

	/**
	 * Only the first failure is kept; callbackFailed ignores any later ones.
	 */
	private Exception failureException;

	/**
	 * Set only by parseContent, so contexts built directly from a Part do not log.
	 */
	private LogEntry logEntry;

	/**
	 * Create a <code>SelectCallbackContext</code> object associated with the specifed
	 * callback.  Parses the <code>callbackType</code> argument to get the type of
	 * the request out properly.
	 * @param installationID The merchants installation ID
	 * @param callbackType The type of callback that this context is for.
	 * @param contentType The type of the content to be parsed
	 * @param content The content of the Select Request upon which this Context will operate
	 */
	public SelectCallbackContext(long installationID, String callbackType, String contentType,
			InputStream content) {

		try {

			// parseContent runs before init, so a parse failure is recorded through callbackFailed
			// and init never runs, leaving requestParams null.
			init(installationID, Select.getRequestType(callbackType), parseContent(installationID, contentType, content));

		} catch (SelectException e) {
			// Constructors never throw SelectException; callers must check hasCallbackFailed
			// before trusting the request parameters.
			callbackFailed(e);
		}
	}

	/**
	 * Create a <code>SelectCallbackContext</code> object associated with the specifed
	 * callback.
	 * @param installationID The merchants installation ID
	 * @param callbackType The type of callback that this context is for.
	 * @param contentType The type of the content to be parsed
	 * @param content The content of the Select Request upon which this Context will operate
	 */
	SelectCallbackContext(long installationID, int callbackType, String contentType,
			InputStream content) {

		try {

			init(installationID, callbackType, parseContent(installationID, contentType, content));

		} catch (SelectException e) {
			callbackFailed(e);
		}

	}

	/**
	 * Create a <code>SelectCallbackContext</code> object associated with the specifed
	 * callback.  Parses the <code>callbackType</code> argument to get the type of
	 * the request out properly.
	 * @param installationID The merchants installation ID
	 * @param callbackType The type of callback that this context is for.
	 * @param request The <code>Part</code> of the Select Request upon which this Context will operate
	 */
	SelectCallbackContext(long installationID, String callbackType, Part request) {

		try {

			// A bad callbackType string fails here before init, so installationID stays -1 and
			// nothing is stored.
			init(installationID, Select.getRequestType(callbackType), request);

		} catch (SelectException e) {
			callbackFailed(e);
		}
	}

	/**
	 * Create a <code>SelectCallbackContext</code> object associated with the specifed
	 * callback.
	 * @param installationID The merchants installation ID
	 * @param callbackType The type of callback that this context is for.
	 * @param request The <code>Part</code> of the Select Request upon which this Context will operate
	 */
	SelectCallbackContext(long installationID, int callbackType, Part request) {

		try {

			init(installationID, callbackType, request);

		} catch (SelectException e) {
			callbackFailed(e);
		}
	}

	/**
	 * Return the InstallationID this context was created for.
	 */
	public long getInstallationID() {
		return installationID;
	}

	/**
	 * Return the callbackType for this context.
	 */
	public int getCallbackType() {
		return callbackType;
	}

	/**
	 * Return the parameters included on the request that produced this callback.
	 */
	public URLParameters getRequestParameters() {
		return requestParams;
	}

	/**
	 * Find parameters with the specified <code>String</code> name in the request parameters.
	 * Can be multi-valued, and will return all NameValue objects with the name
	 * supplied.  Useful for accessing Files points where the content may be accessed via
	 * an associated <code>InputStream</code>.
	 */
	public NameValue.List getRequestParameterValueObjects(String name) {
		// Throws if the context failed before requestParams was set, since requestParams is then
		// null.
		return requestParams.get(name);
	}

	/**
	 * Find parameters with the specified <code>String</code> name in the request parameters,
	 * and return the value as a String.
	 */
	public String getRequestParameter(String name) {
		return requestParams.getValue(name);
	}

	/**
	 * Find parameters with the specified <code>String</code> name in the request parameters
	 * and return the value as an <code>int</code>.
	 */
	public int getRequestIntParameter(String name) {
		return requestParams.getIntValue(name);
	}

	/**
	 * Find parameters with the specified <code>String</code> name in the request parameters
	 * and return the value as a <code>long</code>.
	 */
	public long getRequestLongParameter(String name) {
		return requestParams.getLongValue(name);
	}

	/**
	 * Searches the parameters for a named value.
	 */
	public boolean hasRequestParameter(String name) {
		return (requestParams.hasValue(name));
	}

	/**
	 * Once built, this list is accessed by the servlet to convey the results of the request
	 * to the browser.
	 */
	public URLParameters getResponseParameters() {
		return responseParams;
	}

	/**
	 * Add a parameter as name-value pair to the result that will be returned to the browser.
	 */
	public void addResponseParameter(String name, String value) {
		responseParams.addValue(name, value);
	}

	/**
	 * Add a parameter as name-value pair to the result that will be returned to the browser.
	 */
	public void addResponseIntParameter(String name, int value) {
		responseParams.addIntValue(name, value);
	}

	/**
	 * Add a parameter as name-value pair to the result that will be returned to the browser.
	 */
	public void addResponseLongParameter(String name, long value) {
		responseParams.addLongValue(name, value);
	}

	/**
	 * Add a parameter to the result that will be returned to the browser.
	 * The returned NameValue can be used as a container for different types
	 * of resultant object
	 */
	public NameValue addResponseParameter(String name) {
		return responseParams.add(name);
	}

	/**
	 * Add a whole set of response parameters directly, merging them into the
	 * existing response parameters.
	 */
	public void addResponseParameters(URLParameters parameters, boolean overwrite)
			throws ArgumentException {
		responseParams.merge(parameters, overwrite);
	}

	/**
	 * Gets an OutputStream for writing any result this callback returns from the callback.
	 * The output is stored as the "html" response parameter.
	 */
	public OutputStream getResponseOutputStream() {

		// Only the first call creates the "html" parameter; later calls return the same stream,
		// even after throwOutResponseOutput has removed it.
		if (output == null) {

			NameValue nv = null;
			nv = responseParams.set("html");

			// If set("html") returns null, output stays null and this method returns null.
			if (nv != null) {
				output = nv.getValueOutputStream();
			}
		}

		return output;
	}

	/**
	 * Dump any response output already provided.
	 */
	public void throwOutResponseOutput() {
		// Does not reset the cached output stream, so writes after this call go to a parameter
		// that is no longer in the response.
		responseParams.remove("html");
	}

	Object getHandlerObject(String name) {

		Object ho = null;

		// A null name, or a context that never had a handler object set, gives null instead of
		// throwing.
		if (name != null && handlerObjs != null) {
			ho = handlerObjs.get(name);
		}

		return ho;

	}

	/**
	 * Stores a handler object under the given name; a <code>null</code> object removes it.
	 */
	void setHandlerObject(String name, Object ho) {

		if (name != null) {
			if (handlerObjs == null) {
				handlerObjs = new Hashtable();
			}

			if (ho != null) {
				handlerObjs.put(name, ho);
			} else {
				handlerObjs.remove(name);
			}
		}
	}

	/**
	 * Fields are stored before validation, so even a rejected request leaves its installation ID,
	 * type and Part visible.
	 */
	private void init(final long installationID, final int callbackType, final Part request)
			throws SelectException {

		this.installationID = installationID;
		this.callbackType = callbackType;
		this.request = request;

		if (logEntry != null) {
			logEntry.addMore(0, "Callback type: " + Select.getRequestTypeStr(callbackType));
		}

		switch (callbackType) {

		// The mercInit type takes plain FormData parameters with no installation check and no
		// secure response.
		case Select.SELREQ_MercInit:
			// Unpack parameters off request directly
			if (this.request instanceof FormData) {
				requestParams = ((FormData) this.request).getParameters();
			}
			break;
		default:
			// Every other type must be a SelectProtocol part; its embedded installation ID has to
			// match the one given to the context.
			if (this.request instanceof SelectProtocol) {
				requestParams = ((SelectProtocol) this.request).getParameters();

				if (Select.getRequestInstallationID(requestParams) != installationID) {
					throw new SelectException("Merchant ID mismatch in protocol");
				}

				// The response to an acceptable PKI-based request will be in
				// the same format
				secureResponse = true;
			}
			break;
		}

		// Reached when the Part is of the wrong class for the callback type, for example a
		// FormData part for a type other than mercInit.
		if (requestParams == null) {
			throw new SelectException("Request not in correct protocol");
		}

	}

	Part getRequestPart() {
		return request;
	}

	/**
	 * This method forces an otherwise SecureResponse request (ie SelectProtocol) to return
	 * in a <code>FormData</code> part.
	 */
	public void setInsecureResponse() {
		secureResponse = false;
	}

	/**
	 * Records the first failure, logs it, and replaces any response output with a
	 * <code>MerchantException</code> response parameter.
	 */
	public void callbackFailed(Exception e) {

		NameValue nv = null;

		// If there is no exception, or there already is an Exception, exit
		if (e == null || failureException != null) {
			return;
		}

		failureException = e;

		if (logEntry != null) {
			logEntry.addException(e);
		}

		MerchantException me = new MerchantException(e);
		// Any partial "html" output is dropped so the reply carries only the error.
		throwOutResponseOutput();

		try {
			// addResponseParameter adds rather than sets, so this is safe to do just once, which
			// the failureException guard ensures.
			nv = addResponseParameter("merchError");
			nv.setValueObject(me);
		} catch (NotSerializableException ex) {
			// It is serializable, right ?
		}

	}

	public boolean hasCallbackFailed() {
		return (failureException == null ? false : true);
	}

	public Exception getFailureException() {
		return failureException;
	}

	/**
	 * Build the Part that will go back to the browser. This will be one of these :-
	 * <UL><LI>FormData</LI>
	 * <LI>SelectProtocol (if we are in secureResponse mode)</LI>
	 * </UL>
	 * On failure the response is always a <code>FormData</code> part.
	 *
	 * @return A <code>FormData</code> or <code>SelectProtocol</code> object
	 * that describes the contents to be returned.
	 */
	public Part getResponse() {

		Part reply = null;
		SelectProtocol request = null;

		// The output is closed before the failure check so that a close failure also switches the
		// reply to FormData.
		if (output != null) {
			try {
				output.close();
			} catch (IOException e) {
				callbackFailed(new SelectException(e, "Failure to close output"));
			}
		}

		// A failed callback always replies as FormData without "html", carrying only merchError
		// and any other parameters already added.
		if (hasCallbackFailed()) {
			setInsecureResponse();
			throwOutResponseOutput();
		}

		if (secureResponse && this.request instanceof SelectProtocol) {

			try {
				request = (SelectProtocol) this.request;

				// The reply reuses the request's key store generator with the request's remote and
				// local key tags, matching the keys the request arrived with.
				SelectProtocol sp = new SelectProtocol(responseParams, request.getKeyStoreGenerator());
				sp.setRemoteKeyTag(request.getRemoteKeyTag());
				sp.setLocalKeyTag(request.getLocalKeyTag());

				reply = sp;
			} catch (ArgumentException e) {

				// Falls back to FormData; responseParams now also holds merchError, since
				// callbackFailed added it.
				callbackFailed(new SelectException(e, "Failed to construct secure response"));

				reply = new FormData(responseParams);
			}

		} else {

			reply = new FormData(responseParams);
		}

		if (logEntry != null) {

			try {
				// The reply is produced once into the log and again later by the caller, so
				// produce must be repeatable.
				OutputStream so = logEntry.getDetailsOutputStream(0, "result");
				reply.produce(so);
				so.close();
			} catch (Exception e) {
				// Logging the result is best effort only
			}
			logEntry.addMore(0, "Content produced - returning to callee");
		}

		return reply;
	}

	/**
	 * Private method to parse the various posted requests that this context can handle.
	 */
	private Part parseContent(long installationID, String contentType, InputStream request)
			throws SelectException {

		Part content = null;
		MIMEHeaders headers = new MIMEHeaders();
		Handlers clDec = new Handlers();
		OutputStream so = null;

		this.installationID = installationID;

		// Assumes Select.getLogger never returns null, because logEntry is used straight away.
		logEntry = Select.getLogger().logEvent(0,
				"SelectCallback", "Callback for installation ID " + installationID);

		// A null details stream means the request is parsed without being copied to the log.
		so = logEntry.getDetailsOutputStream(0, "request");

		try {

			// The handler classes are loaded once and cached in static fields; a missing class
			// raises NoClassDefFoundError, not SelectException.
			clDec.addHandler(formDataClass != null ? formDataClass : (formDataClass = loadClass("com.torbetix.protocols.http.FormData")));
			clDec.addHandler(selectProtocolClass != null ? selectProtocolClass : (selectProtocolClass = loadClass("com.torbetix.select.SelectProtocol")));
			// Parsed SelectProtocol parts get this context's installation ID through
			// doInitialisation.
			clDec.setInitialiser(this);

			headers.setValue("Content-Type", contentType);

			// Copy the incoming content into the log details as it is read
			InputStream strIn;
			if (so != null) {
				strIn = new TeeInputStream(request, so);
			}
			else {
				strIn = request;
			}
			content = Part.getInstanceContentFromStream(
					new UtilInputStream(strIn), clDec, headers);

		} catch (MIMEException e) {
			throw new SelectException(e, "Failed to parse message");
		} catch (ProtocolParseException ex) {
			throw new SelectException(ex, "Failed to set up message parse");
		} catch (IOException ei) {
			throw new SelectException(ei, "Failed reading message content");
		} catch (ArgumentException ea) {
			throw new SelectException(ea, "Failed to set up message parse");
		}

		return content;
	}

	public void doInitialisation(Part request) {
		doPartInitialisation(getInstallationID(), request);
	}

	/**
	 * Only SelectProtocol parts get a merchant key store generator; other parts return false
	 * without change.
	 */
	static boolean doPartInitialisation(long installationID, Part request) {

		KeyStoreGeneratorMerchant gen = null;
		boolean ok = false;

		if (request instanceof SelectProtocol) {
			SelectProtocol sp = (SelectProtocol) request;

			gen = new KeyStoreGeneratorMerchant(installationID);
			try {
				sp.setKeyStoreGenerator(gen);
				ok = true;
			} catch (ArgumentException e) {
			}
		}
		return ok;

	}

	static Class formDataClass;
	static Class selectProtocolClass;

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

}
