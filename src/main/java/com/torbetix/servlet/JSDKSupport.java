package com.torbetix.servlet;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Base for classes that call optional servlet API methods through reflection.
 *
 * <P>
 */

class JSDKSupport {
	/**
	 * Starts true and becomes false once any lookup finds nothing; later lookups still run.
	 */
	private static boolean supported=true;

	static Class httpServletRequestClass;

	/**
	 * Finds the named public method on HttpServletRequest.
	 *
	 * @param methodName The name of the method to retrieve.
	 * @param parameterTypes The array of Classes in order of the parameters
	 *	expected by the method.
	 *
	 * @return The method found or null if nothing was found or the 
	 *  system does not support JSDK.
	 */
	protected static Method getMethod(String methodName, Class[] parameterTypes) {
		Method method=null;

		try {
			method = ((httpServletRequestClass)!=null ? httpServletRequestClass : (httpServletRequestClass = classForName("javax.servlet.http.HttpServletRequest"))).getMethod(methodName, parameterTypes);
		} catch(NoSuchMethodException nsme) {
		} catch(Exception ex) {
			// Any failure other than a missing method is rethrown as NullPointerException
			// carrying only the message.
			throw new NullPointerException(ex.getMessage());
		}
		supported = supported && (method != null);

		return method;
	}

	/**
	 * Returns an argument array of the given size, reusing the current one
	 * if it already has that size.
	 *
	 * @param size The number of arguments.
	 * @param current The previously used array, may be null.
	 * @return An array of exactly size elements.
	 */
	protected Object[] makeArguments(int size, Object[] current) {
		// Returns a new array when the size differs, so callers must store the returned array
		// rather than keep their old one.
		if(current==null || current.length!=size)
			current = new Object[size];

		return current;
	}

	/**
	 * Invokes a method on the given instance.
	 *
	 * @param instance The instance of the class to be called.
	 * @param method The method to call.
	 * @param args The arguments to the method (must be objects since the
	 * reflection APIs won't recognize primitives).
	 * @return The method's result, or null if the call could not be made.
	 * @see #getMethod
	 */
	protected static Object call(Object instance, Method method, Object[] args)
			throws Exception
	{
		Object res=null;
		try {
			res = method.invoke(instance, args);
		} catch(InvocationTargetException ite) {
			// Unwraps the exception thrown by the invoked method itself; an Error here fails the
			// cast and becomes ClassCastException.
			throw (Exception) ite.getTargetException();
		} catch(Exception ex) {
			// Access and argument failures only print a message and leave the result null.
			System.err.println("Something went quite wrong: " +ex.getMessage());
		}
		return res;
	}

	/**
	 * Tells whether every method looked up so far was found.
	 *
	 * @see #getMethod
	 */
	protected static boolean supported() {
		return supported;
	}

	/**
	 * Loads the named class, turning a missing class into a NoClassDefFoundError.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch(ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
}
