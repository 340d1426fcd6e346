/*
 * Forwards five request methods (context path, role check, user principal, attribute removal and
 * request dispatcher) to a wrapped HttpServletRequest through Method objects that the static field
 * initializers look up once via JSDKSupport.getMethod. getSupport returns an instance only while
 * supported() reports that every lookup found its method, and returns null otherwise. Each call
 * fills a reused argument array from makeArguments and invokes call. Any exception from the call
 * is caught, which leaves the result null.
 */
package com.torbetix.servlet;

import java.lang.reflect.Method;
import java.security.Principal;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;

/**
 * This class wraps the extra methods that were added in JSDK22 and calls
 * them through reflection, swallowing any exception the call raises.
 * <P>
 */

class JSDK22RequestSupport extends JSDKSupport {
	/**
	 * Static initializers run in textual order, so the isUserInRole lookup loads String's Class
	 * into this cache and the later lookups reuse it.
	 */
	static Class stringClass;

	private HttpServletRequest req;
	private static final Method getContextPath
			= getMethod("getContextPath", new Class[] { });
	private static final Method isUserInRole
			= getMethod("isUserInRole", new Class[] { (stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String")) });
	private static final Method getUserPrincipal
			= getMethod("getUserPrincipal", new Class[] { });
	private static final Method removeAttribute
			= getMethod("removeAttribute", new Class[] { (stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String")) });
	private static final Method getRequestDispatcher
			= getMethod("getRequestDispatcher", new Class[] { (stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String")) });

	/**
	 * Argument arrays are kept per instance so that repeated calls reuse one array of the right
	 * size instead of allocating a new one each time.
	 */
	private Object getCtxtPathArgs[];
	private Object userInRoleArgs[];
	private Object getUserPrincArgs[];
	private Object removeAttributeArgs[];
	private Object getRequestDispatcherArgs[];

	JSDK22RequestSupport(HttpServletRequest request) {
		this.req = request;
	}

	public String getContextPath() {
		Object res = null;

		try {
			// On the first call this creates an empty array. Later calls get the same array back
			// because its length already matches.
			getCtxtPathArgs = makeArguments(0, getCtxtPathArgs);
			res = call(req, getContextPath, getCtxtPathArgs);
		} catch(Exception ex) {
			// Default?
		}
		return (String) res;
	}

	public boolean isUserInRole(String s) {
		Object res = null;

		try {
			userInRoleArgs = makeArguments(1, userInRoleArgs);
			// The argument is stored after makeArguments so the reused array carries this call's
			// value and not the one from the previous call.
			userInRoleArgs[0] = s;
			res = call(req, isUserInRole, userInRoleArgs);
		} catch(Exception ex) {
			// Default?
		}
		return ((Boolean) res).booleanValue();
	}

	public Principal getUserPrincipal() {
		Object res = null;

		try {
			getUserPrincArgs = makeArguments(0, getUserPrincArgs);
			res = call(req, getUserPrincipal, getUserPrincArgs);
		} catch(Exception ex) {
			// Default?
		}
		return (Principal) res;
	}

	public void removeAttribute(String s) {
		try {
			removeAttributeArgs = makeArguments(1, removeAttributeArgs);
			removeAttributeArgs[0] = s;
			call(req, removeAttribute, removeAttributeArgs);
		} catch(Exception ex) {
			// Default?
		}
	}

	public RequestDispatcher getRequestDispatcher(String s) {
		Object res = null;

		try {
			getRequestDispatcherArgs = makeArguments(1, getRequestDispatcherArgs);
			getRequestDispatcherArgs[0] = s;
	 		res = call(req, getRequestDispatcher, getRequestDispatcherArgs);
		} catch(Exception ex) {
			// Default?
		}
		return (RequestDispatcher) res;
	}

	/**
	 * The supported flag is shared in JSDKSupport, so it is false if any lookup so far returned
	 * null. That includes the five above, which have already run by the time this static method
	 * executes.
	 */
	public static JSDK22RequestSupport getSupport(HttpServletRequest request) {
		JSDK22RequestSupport support = null;

		if(supported())
			support = new JSDK22RequestSupport(request);

		return support;
	}
		
}
