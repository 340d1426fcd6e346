package com.torbetix.select.merchant;

import com.torbetix.select.Select;
import com.torbetix.select.SelectException;
import com.torbetix.util.Configuration;
import com.torbetix.util.PropertiesIOException;

import java.util.Hashtable;

/**
 * A SelectDispatcher object is the dispatcher for Select callbacks.  It manages
 * the mapping between the callback and the particular processor object responsible for
 * that callback, which is determined from the callback type and the configuration.
 */

public class SelectDispatcher {

	public static String RCS_REVISION = "$Revision: 1.1 $";

	/**
	 * Shared by all dispatchers and keyed only by class name, so one processor instance serves
	 * every product prefix and every thread.
	 */
	private static Hashtable processors = new Hashtable();

	private String prodName = "";

	/**
	 * Create a new SelectDispatcher object without a 'product' name.
	 */
	public SelectDispatcher() {
		super();
	}

	/**
	 * Create a new SelectDispatcher object with a 'product' name - this is a string
	 * that is used to distinguish different applications with different processor sets
	 * running on the same merchant installation.  This string will be used as a prefix
	 * for configuration entry lookups
	 */
	public SelectDispatcher(final String prodName) {
		super();
		this.prodName = prodName;
	}

	/**
	 * Carry out the dispatching of a callback.  It is assumed that the callback has been parsed
	 * and initialised.  Any failure is recorded on the context.
	 */
	public void dispatch(final SelectCallbackContext ctx) {

		SelectProcessor proc = null;
		String classname = null;

		try {

			classname = findServletConfig(ctx, "code", true);

			if (classname != null) {

				// Unsynchronised fast path; updateHandlers checks again under the lock before
				// creating an instance.
				proc = (SelectProcessor) processors.get(classname);

				if (proc == null) {

					// initParams are only read when the processor is first created; changing them
					// later has no effect on the cached instance.
					String params = findServletConfig(ctx, "initParams", false);

					proc = updateHandlers(ctx, classname, params);
				}

			}

			if (proc != null) {

				proc.process(ctx);

			} else if (!ctx.hasCallbackFailed()) {

				ctx.callbackFailed(new SelectException("Failed to find callback processor"));
			}

		} catch (Exception e) {
			ctx.callbackFailed(e);
		}

	}

	/**
	 * Invoked when we have no processor cached for a given class name.  Creates and
	 * initialises an instance of the class and adds it to the static mapping.
	 */
	private SelectProcessor updateHandlers(SelectCallbackContext ctx, String classname, String params)
	{

		SelectProcessor proc = null;

		synchronized (processors) {

			try {

				// Checked again inside the lock so two threads cannot both create and store the
				// same processor.
				proc = (SelectProcessor) processors.get(classname);

				if (proc == null) {

					proc = (SelectProcessor) Class.forName(classname).newInstance();

					// A processor whose initialise returns false is not cached, so the next
					// callback tries to create it again.
					if (proc.initialise(params)) {

						processors.put(classname, proc);

					} else {

						proc = null;
						ctx.callbackFailed(new SelectException("Processor initialisation failed"));
					}

				}

			} catch (Exception e) {

				proc = null;
				ctx.callbackFailed(new SelectException(e, "Failed creating handler instance"));

			}

		}

		return proc;

	}

	/**
	 * Extracts the configuration parameter of the specified tag, in the context of the
	 * dispatchers product name
	 */
	private String getConfig(Configuration merchParams, String tag) {

		String conf = null;

		// Look for the parameter, firstly in the context of this Dispatchers Product name,
		// and secondly on its own
		if (prodName != null && prodName.length() > 0) {

			conf = merchParams.getConfigValue(prodName + '.' + tag);
		}

		if (conf == null) {

			conf = merchParams.getConfigValue(tag);
		}

		return conf;
	}

	/**
	 * Looks up the configuration entry of the given tag for this callback type, trying the
	 * "processor.", "servlet." and "servlets." prefixes in turn.
	 */
	private String findServletConfig(final SelectCallbackContext ctx, final String tag, final boolean throwException) {

		String conf = null;

		String callbackStr = null;
		int callbackType = ctx.getCallbackType();

		Configuration merchParams = null;
		String realTag = "";

		try {
			callbackStr = Select.getRequestTypeStr(callbackType);
			realTag = callbackStr + "." + tag;

			merchParams = new MerchantInfo(ctx.getInstallationID());

		} catch (SelectException e) {

			ctx.callbackFailed(new SelectException(e, "Cannot load MerchantInfo or get request type"));

		} catch (PropertiesIOException e) {

			// A missing merchant configuration is not a failure for a mercInit callback
			if (callbackType != Select.SELREQ_MercInit) {
				ctx.callbackFailed(new SelectException(e, "Cannot load merchant configuration"));
			}

			// default is the global Configuration
			merchParams = Select.getConfiguration();
		}

		if (merchParams == null) {
			ctx.callbackFailed(new SelectException("Cannot find any configuration!"));
		}


		// Any earlier failure on the context, even one from parsing, skips the lookup and returns
		// null.
		if (!ctx.hasCallbackFailed()) {

			conf = getConfig(merchParams, "processor." + realTag);

			if (conf == null) {
				conf = getConfig(merchParams, "servlet." + realTag);
				if (conf == null) {
					conf = getConfig(merchParams, "servlets." + realTag);
				}
			}

			if (conf == null && throwException) {
				ctx.callbackFailed(
					new SelectException("Required configuration for " + callbackStr + "not found"));
			}
		}

		return conf;

	}

}
