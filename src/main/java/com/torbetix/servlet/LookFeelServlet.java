/*
 * Adapts BaseServlet's hooks to a LookFeel. createServletContext returns the subclass's LookFeel,
 * and each hook casts the context back to LookFeel before forwarding to the matching abstract
 * method. The casts hold only while the context passed in is the one createServletContext
 * produced.
 */
package com.torbetix.servlet;

import javax.servlet.ServletException;

/**
* A BaseServlet which specialises ServletContext to give direction to the
*	creation of a LookFeel.
*/

public abstract class LookFeelServlet extends BaseServlet {
	/** CVS tag */
	public static String RCS_REVISION="$Revision: 1.5 $";

	public LookFeelServlet() {
	}

	protected ServletContext createServletContext() {
		return getLookFeel();
	}

	protected abstract LookFeel getLookFeel();

	protected void doPreOperation(ServletContext servletContext) throws ServletException {
		LookFeel look = (LookFeel) servletContext;
		doInitial(look);
	}

	protected abstract void doInitial(LookFeel look) throws ServletException;

	protected int doOperation(Opcode op, ServletContext servletContext) throws ServletException {
		LookFeel look = (LookFeel) servletContext;
		return doOperation(op, look);
	}

	protected abstract int doOperation(Opcode op, LookFeel look) throws ServletException;

	protected void doPostOperation(ServletContext servletContext) throws ServletException {
		LookFeel look = (LookFeel) servletContext;
		doFinal(look);
	}

	protected abstract void doFinal(LookFeel look) throws ServletException;

	protected void reportError(ServletContext servletContext, Throwable e) throws Throwable {
		LookFeel look = (LookFeel) servletContext;
		reportError(look, e);
	}

	/**
	* This default implementation simply re-throws the exception.
	*/
	protected void reportError(LookFeel look, Throwable e) throws Throwable {
		// Subclasses override this to render the error through the look instead of propagating it.
		throw e;
	}
}
