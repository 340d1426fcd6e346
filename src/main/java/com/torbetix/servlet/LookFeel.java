/*
 * Renders HTML for a servlet response through an HtmlContext. Each print method asks the
 * HtmlContext for a piece of markup and writes it to the response writer, flushing after every
 * write. The constructor hands this object to the HtmlContext, and init sets the context's image
 * prefix from the host prefix and reads the debug level. Per-form message lists are also kept in a
 * table. They are joined through translate, which subclasses can override.
 */
package com.torbetix.servlet;

import com.torbetix.core.ArgumentException;
import com.torbetix.protocols.http.HTTPURL;
import com.torbetix.protocols.http.URLParameters;
import com.torbetix.util.HtmlContext;
import com.torbetix.util.List;
import com.torbetix.util.StringList;

import java.io.PrintWriter;
import java.util.Hashtable;

public class LookFeel extends ServletContext {
	public static String RCS_REVISION="$Revision: 1.51 $"; // CVS tags

	protected HtmlContext html;

	public LookFeel(HtmlContext h) {
		super();

		html = h;
		// The HtmlContext is given a reference back to this object. A null h throws
		// NullPointerException here.
		html.setLook(this);
	}

	protected void init() {
		// The superclass init runs before the host prefix and the debug request parameter are
		// read.
		super.init();
		// The html field is checked in case it has been set to null.
		if(html!=null)
			html.setImagePrefix(getHostPrefix());

		checkDebug();
	}

	public void setHtmlContext(HtmlContext h) {
		html = h;
		// Unlike init, this does not check for null, so h must be non-null.
		html.setImagePrefix(getHostPrefix());
	}

	public HtmlContext getHtmlContext() {
		return html;
	}

	public void print(Object o) throws TorbeTixServletException {
		PrintWriter pw = getResponseWriter();

		pw.print(o);
		// Flushing after each write pushes the text out of the writer's buffer right away.
		pw.flush();
	}

	public void println(Object o) throws TorbeTixServletException {
		PrintWriter pw = getResponseWriter();

		pw.println(o);
		pw.flush();
	}
	
	public void printerr(Object o) throws TorbeTixServletException {
		// o must be non-null because its toString is called.
		println(html.makeRed(o.toString()));
	}

	public void setHasOutput(boolean output) {
	}

	public void printExceptionStackTrace(Exception e) throws TorbeTixServletException {
		e.printStackTrace(getResponseWriter());
	}

	public void printHeader(String title, String stylesheet) throws TorbeTixServletException {
		// The generated header's form posts back to the URI of the current request.
		println(html.makeHeader(title, stylesheet, getRequestUri(), "post"));
	}

	public void printHeader(String title) throws TorbeTixServletException {
		printHeader(title, null);
	}

	public void printFooter() throws TorbeTixServletException {
		println(html.makeFooter());
	}

	public void printButton(String name, String label) throws TorbeTixServletException {
		println(html.makeButton(name, label));
	}

	public void printButton(String label, Opcode op) throws TorbeTixServletException {
		// The opcode's button name names the submit button, which BaseServlet dispatches on.
		printButton(op.getButtonName(), label);
	}

	public void printLink(String label, Opcode op, URLParameters parms) throws TorbeTixServletException {
		// A null parms is replaced by a fresh set. A non-null one is modified, because the
		// opcode's op value is added to the caller's object.
		if(parms==null)
			parms = new URLParameters();

		op.addURLParameter(parms);

		try {
			// Builds a link to the current request URI. For example, an opcode holding del and 7
			// produces a link to that URI with op=del-7. A parse failure is rethrown as
			// TorbeTixServletException.
			HTTPURL url = new HTTPURL(getRequestUri(), parms);
			println(html.makeLink(url, label));
		} catch(ArgumentException ex) {
			throw new TorbeTixServletException(ex, "Invalid, unparseable result from getRequestUri");
		}
	}

	public void printClearButton(String label) throws TorbeTixServletException {
		println(html.makeClearButton(label));
	}

	public void printSeparator() throws TorbeTixServletException {
		println(html.makeSeparator());
	}

	public void printParagraph(String text) throws TorbeTixServletException {
		println(html.makeParagraph(text));
	}

	public void printInput(String name, String value, int size) throws TorbeTixServletException {
		println(html.makeTextInput(name, value, size, null));
	}

	public void printInput(String name, String value, int size, String extra) throws TorbeTixServletException {
		println(html.makeTextInput(name, value, size, extra));
	}

	public void printInput(String name, String value) throws TorbeTixServletException {
		// A size of -1 is passed whenever the caller gives no size.
		println(html.makeTextInput(name, value, -1, null));
	}

	public void printInput(String name) throws TorbeTixServletException {
		println(html.makeTextInput(name, null, -1, null));
	}

	public void printLineBreak() throws TorbeTixServletException {
		println(html.makeBreak());
	}

	public void printStartTable() throws TorbeTixServletException {
		println(html.makeTableStart());
	}

	public void printEndTable() throws TorbeTixServletException {
		println(html.makeTableEnd());
	}

	//
	// debugging..
	//

	public boolean debug() {
		// Any positive level turns debugging on, and zero or a negative level turns it off.
		return (debugLevel<=0) ? false : true;
	}

	public boolean debug(Object o) throws TorbeTixServletException {
		boolean res = debug();

		if(res)
			println(o);

		return res;
	}

	private int debugLevel;
	protected void checkDebug() {
		// A null result gives level 0. Numeric text is parsed, so DEBUG=3 gives level 3. Text that
		// is not a number, such as yes, gives level 1, which still turns debugging on.
		String dstring = (String) xferObject("_debug", getRequestParameter("DEBUG"), false, true);

		if(dstring==null)
			debugLevel = 0;
		else
			try {
				debugLevel = Integer.parseInt(dstring);
			} catch(NumberFormatException e) {
				debugLevel = 1;
			}
	}

	/**
	 * Maps each form name to a StringList of its messages in the order they were added. A form has
	 * messages from its first addMessage until clearAllMessages removes its entry.
	 */
	private Hashtable messages = new Hashtable();

	public void addMessage(String formName, String message) {
		StringList messageList = (StringList) messages.get(formName);
		if(messageList==null)
			messages.put(formName, messageList=new StringList());
		messageList.append(message);
	}

	public boolean hasMessage(String formName) {
		return messages.get(formName)!=null;
	}

	public void clearAllMessages(String formName) {
		messages.remove(formName);
	}

	public String getAllMessages(String formName, String separator) {
		String message;
		StringList messageList = (StringList) messages.get(formName);
		StringBuffer messagesText;
		List.Iterator messageListIter;

		// An unknown form yields the empty string, not null.
		if(messageList==null)
			return "";
	
		messagesText = new StringBuffer();	
		for(messageListIter=new List.Iterator(); (message=messageList.next(messageListIter))!=null;) {
			messagesText.append(translate(message));
			// The separator goes only between entries. For example, messages a and b joined with
			// ", " give "a, b".
			if(messageList.hasMoreElements(messageListIter))
				  messagesText.append(separator);
		}

		return messagesText.toString();
	}

	public String translate(String s) {
		// Each message passes through this before it is joined. Here it returns the message
		// unchanged.
		return s;
	}

	/**
	* Returns the raw StringList, not the concatenated strings.
	*/
	public StringList getAllMessages(String formName) {
		// Returns null for a form with no messages.
		return (StringList) messages.get(formName);
	}

	public void printAllMessages(String formName, String separator) throws TorbeTixServletException {
		println(getAllMessages(formName, separator));
	}
}
