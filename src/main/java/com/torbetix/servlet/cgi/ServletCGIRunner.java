package com.torbetix.servlet.cgi;

import com.torbetix.core.ArgumentException;
import com.torbetix.io.StreamBridge;
import com.torbetix.io.UtilInputStream;
import com.torbetix.protocols.ProtocolParseException;
import com.torbetix.protocols.http.HTTPHeaders;
import com.torbetix.util.Configuration;
import com.torbetix.util.Env;
import com.torbetix.util.List;
import com.torbetix.util.StringList;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is responsible for creating the necessary CGI environment
 * variables in order to run a CGI script. A new process containing the
 * script is then invoked from here, supplied with appropriate stdin
 * and stdout streams.
 * 
 * @see CGIServletRequest
 * @see CGIServletResponse
 *
 */
public class ServletCGIRunner {

	/**
	 * The RCS revision this class is based on
	 */
	public static String RCS_REVISION = "$Revision: 1.5 $";

	/**
	 * A tag used for substituting objects in a string during construction
	 * of invocation lists
	 */
	private static final String FILE_Tag = "%f";

	/**
	 * The server name and version number used for the environment variable
	 * SERVER_SOFTWARE
	 */
	private static final String SERVER_Software = "ServletCGIEngine/1.0";
	
	/**
	 * A configuration object used to look up interpreter settings and such
	 */
	private Configuration config;
	
	/**
	 * Constructor checking for non-NULL properties object
	 *
	 * @param config a properties object to use for configuration
	 */
	public ServletCGIRunner(Configuration config) {
		// Fails at construction so later lookups never meet a null configuration.
		if (config == null)
			throw(new NullPointerException("null properties"));
		this.config = config;
	}

	/**
	 * Mapps an CGI request to an executable file using the configuration.
	 * Also picks up information what kind of CGI is involved and which
	 * interpreter it needs.
	 *
	 * @exception ArgumentException Thrown whenever the parameter is not set
	 * @exception ServletCGINotFoundException Thrown if the script cannot be
	 *            found
	 */
	private String getExecLine(String script) throws
				ArgumentException,
				ServletCGINotFoundException {
		String execfile, type, interpreter;
		
		execfile = type = interpreter = null;
		
		if (script == null || script.length() == 0)
			throw(new ArgumentException("CGI name invalid"));

		// Lookup executable file name in configuration
		execfile = config.getConfigValue("cgi." + script + ".execfile");
		if (execfile == null)
			throw(new ServletCGINotFoundException("CGI " + script + " not found"));

		// Find out which interpreter this uses
		type = config.getConfigValue("cgi." + script + ".type");
		// With no type, or a type lacking an interpreter entry, the script file itself is
		// executed.
		if (type != null && type.length() != 0)
			interpreter = config.getConfigValue("cgi.interpreter." + type);

		// If interpreter string is not found, use default
		// (script itself)
		if (interpreter == null)
			interpreter = FILE_Tag;

		// Make sure script itself is inserted somewhere in the string
		if (interpreter.indexOf(FILE_Tag) == -1)
			interpreter += " " + FILE_Tag;

		// We assume script itself is denoted with a '%f' in the
		// interpreter specification line. Do replacement accordingly.
		String ret;
		// Only the first "%f" is replaced, e.g. "perl -w %f" with execfile /x/a.pl gives "perl -w
		// /x/a.pl".
		ret = interpreter.substring(0, interpreter.indexOf(FILE_Tag));
		ret += execfile;
		ret += interpreter.substring(interpreter.indexOf(FILE_Tag) + FILE_Tag.length());

		return ret;
	}

	/**
	 * Creates the execution environment for a CGI script invocation
	 *
	 * @param CGIname The name of the CGI to invoke
	 * @param req The servlet request coming in
	 */
	private String[] setupExecEnv(String CGIname, HttpServletRequest req) {
		Enumeration en;
		List.Iterator it;
		StringList env;
		String header;
		int i;

		// Create a list to hold the execution environment
		env = new StringList();
		i = 0;
		it = env.getIterator();
		header = null;

		// Traverse all request headers
		en = req.getHeaderNames();
		while (en.hasMoreElements()) {
			header = (String) en.nextElement();
			// Each request header is turned into its CGI variable name through CGIEnv, so the
			// script sees the incoming headers as environment entries.
			env.append(Env.getExecEnv(CGIEnv.getHeaderEnvName(header),
																req.getHeader(header)));
		}
	
		// Add some CGI environment variables
		env.append(Env.getExecEnv("DOCUMENT_ROOT", req.getRealPath("/")));
		env.append(Env.getExecEnv("AUTH_TYPE", req.getAuthType()));
		env.append(Env.getExecEnv("GATEWAY_INTERFACE", "CGI/1.1"));
		env.append(Env.getExecEnv("PATH_INFO", req.getPathInfo()));
		env.append(Env.getExecEnv("PATH_TRANSLATED", req.getPathTranslated()));
		env.append(Env.getExecEnv("REMOTE_ADDR", req.getRemoteAddr()));
		env.append(Env.getExecEnv("REMOTE_HOST", req.getRemoteHost()));
		env.append(Env.getExecEnv("REMOTE_USER", req.getRemoteUser()));
		env.append(Env.getExecEnv("REQUEST_METHOD", req.getMethod()));
		// SCRIPT_NAME joins the servlet path and the CGI name with an underscore, e.g. "/cgi" and
		// "foo" give "/cgi_foo".
		env.append(Env.getExecEnv("SCRIPT_NAME", req.getServletPath() + "_" + CGIname));
		env.append(Env.getExecEnv("QUERY_STRING", req.getQueryString()));
		env.append(Env.getExecEnv("SERVER_SOFTWARE", SERVER_Software));
		env.append(Env.getExecEnv("SERVER_NAME", req.getServerName()));
		env.append(Env.getExecEnv("SERVER_PROTOCOL", req.getProtocol()));
		env.append(Env.getExecEnv("SERVER_PORT", String.valueOf(req.getServerPort())));

		// Build string array to be returned
		String[] execenv = new String[env.size()];
		// The iterator was made before appending; the array size matches env.size(), so every
		// entry fills one slot.
		while((header = env.next(it)) != null)
			execenv[i++] = header;

		return execenv;
	}

	/**
	 * Invokes a CGI script and sets up a process.
	 *
	 * @param script The CGI script to invoke
	 * @param req The request object passed to the servlet
	 * @param resp The servlet's response object
	 *
	 * @exception ArgumentException Thrown whenever the parameter is not set
	 * @exception ServletCGIException Thrown whenever the CGI returns invalid
	 *            headers
	 * @exception IOException Thrown whenever the output stream has an error
	 */
	public void run(String script, HttpServletRequest req,
											HttpServletResponse resp) throws
				ArgumentException,
				ServletCGIException,
				ServletCGINotFoundException,
				IOException {
		
		// Get the executanle line of the CGI script
		String execLine = getExecLine(script);
		
		// Set up an execution environment for the new process
		String[] env = setupExecEnv(script, req);

		Process cgiProcess = null;
		try {
			StreamBridge bridge = null;
			HTTPHeaders returnHeaders = null;
			UtilInputStream in = null;
			
			// Allocate stream bridge and return header set
			bridge = new StreamBridge();
			returnHeaders = new HTTPHeaders();
			
			// Start the CGI process
			cgiProcess = Runtime.getRuntime().exec(execLine, env);
			
			// Read the output of the CGI process
			in = new UtilInputStream(cgiProcess.getInputStream());
			
			// Unless this is a GET request, pass the request body to the
			// CGI process as its stdin
			if (!"GET".equals(req.getMethod())) {
				bridge.setInputStream(req.getInputStream());
				bridge.setOutputStream(cgiProcess.getOutputStream());
				bridge.pipe();
			}
			// The script reads its stdin to the end, so it is closed after the body
			cgiProcess.getOutputStream().close();
		
			// Parse return headers
			returnHeaders.parse(in);
			
			// Traverse all headers returned and add them to the response object
			StringList headerList = returnHeaders.getNames();
			List.Iterator it = headerList.getIterator();
			String name, value;
			while ((name = headerList.next(it)) != null) {
				value = returnHeaders.getValue(name);
		
				// Find out which special handling those headers require which
				// are set differently in the response object
				name = name.toLowerCase();
				// The CGI Status value is split after three characters, e.g. "404 Not Found" gives
				// code 404 and reason "Not Found".
				if (name.equals("status"))
					resp.setStatus(Integer.parseInt(value.substring(0, 3)),
												 value.substring(3).trim());
				else if (name.equals("Content-Length".toLowerCase()))
					resp.setContentLength(Integer.parseInt(value));
				else if (name.equals("Content-Type".toLowerCase()))
					resp.setContentType(value);
				else
					resp.setHeader(name, value);
			}
		
			// Now bridge the rest of the received data until EOF
			bridge.setInputStream(in);
			// The remaining CGI output after the headers is copied into the buffered response body
			// until the process closes its stdout.
			bridge.setOutputStream(resp.getOutputStream());
			bridge.pipe();

			return;
		}
		catch (NumberFormatException e) {
			// A bad Status or Content-Length from the script becomes a ServletCGIException naming
			// the script.
			throw(new ServletCGIException(e, "Invalid numeric header fields " +
						"returned by CGI " + script));
		}
		catch (ProtocolParseException e) {
			throw(new ServletCGIException(e, "CGI " + script + " returned " +
						"invalid headers"));
		}
		finally {
			if (cgiProcess != null) {
				try {
					cgiProcess.getOutputStream().close();
					cgiProcess.getInputStream().close();
					cgiProcess.getErrorStream().close();
				}
				catch (IOException e) {
					// The process is ended below regardless
				}
				cgiProcess.destroy();
			}
		}
	}
}
