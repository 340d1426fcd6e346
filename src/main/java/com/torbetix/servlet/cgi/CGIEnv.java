/*
 * Wraps another Env and adds CGI knowledge: constants for the standard CGI variable names, and a
 * mapping between HTTP header names and the variables that carry them. Every read and write goes
 * straight to the wrapped Env. A header name maps by upper-casing, turning '-' into '_', and
 * prefixing "HTTP_" unless the result starts with "CONTENT_". getHeaderNames() reverses this for a
 * fixed list of header variables.
 */
package com.torbetix.servlet.cgi;

import com.torbetix.util.Debug;
import com.torbetix.util.Env;
import com.torbetix.util.StringList;

public class CGIEnv extends Env {
    public static String RCS_REVISION = "$Revision: 1.5 $";
    public static final String CONTENT_Type = "CONTENT_TYPE";
    public static final String CONTENT_Len = "CONTENT_LENGTH";
    public static final String SERVER_Software = "SERVER_SOFTWARE";
    public static final String SERVER_Port = "SERVER_PORT";
    public static final String SERVER_Name = "SERVER_NAME";
    public static final String SERVER_Protocol = "SERVER_PROTOCOL";
    public static final String REMOTE_Addr = "REMOTE_ADDR";
    public static final String REMOTE_Host = "REMOTE_HOST";
    public static final String REMOTE_User = "REMOTE_USER";
    public static final String AUTH_Type = "AUTH_TYPE";
    public static final String GATEWAY_Interface = "GATEWAY_INTERFACE";
    public static final String REQUEST_Method = "REQUEST_METHOD";
    public static final String DOCUMENT_Root = "DOCUMENT_ROOT";
    public static final String QUERY_String = "QUERY_STRING";
    public static final String SCRIPT_Name = "SCRIPT_NAME";
    public static final String PATH_Info = "PATH_INFO";
    public static final String PATH_Translated = "PATH_TRANSLATED";
    public static final String HTTPS = "HTTPS";
    public static final String HDR_Accept = "HTTP_ACCEPT";
    public static final String HDR_AcceptLang = "HTTP_ACCEPT_LANGUAGE";
    public static final String HDR_AcceptCharset = "HTTP_ACCEPT_CHARSET";
    public static final String HDR_Cookie = "HTTP_COOKIE";
    public static final String HDR_From = "HTTP_FROM";
    public static final String HDR_Host = "HTTP_HOST";
    public static final String HDR_Range = "HTTP_RANGE";
    public static final String HDR_Referer = "HTTP_REFERER";
    public static final String HDR_UserAgent = "HTTP_USER_AGENT";

    /**
     * Only the variables in this list can appear in getHeaderNames().
     */
    private static String[] headerEnv = {
	CONTENT_Type,
	CONTENT_Len,
	HDR_Accept,
	HDR_AcceptLang,
	HDR_AcceptCharset,
	HDR_Cookie,
	HDR_From,
	HDR_Host,
	HDR_Range,
	HDR_Referer,
	HDR_UserAgent
    };

    private Env env;

    public CGIEnv(Env env) {
	// Rejected here so that no later call has to check for a null delegate.
	if (env == null) throw new NullPointerException("null environment");
	this.env = env;
    }

    public StringList getHeaderNames() {
	StringList list = new StringList();
	for (int i=0; i < headerEnv.length; i++) {
	    if (env.getEnv(headerEnv[i]) != null) {
		// Only variables that are set are listed. For example, HTTP_ACCEPT_LANGUAGE becomes
		// "http-accept-language" and then "accept-language", while CONTENT_TYPE becomes
		// "content-type".
		String name = headerEnv[i].toLowerCase().replace('_', '-');
		if (headerEnv[i].startsWith("HTTP_")) {
		    name = name.substring(5);
		}
		list.append(name);
	    }
	}
	return list;
    }

    public String getEnv(String name) {
	return env.getEnv(name);
    }

    public void setEnv(String name, String value) {
	env.setEnv(name, value);
    }

    public static String getHeaderEnvName(String headerName) {
	String envName = null;

	if (headerName == null) throw new NullPointerException("null header name");

	envName = headerName.toUpperCase().replace('-', '_');
	// For example, "User-Agent" becomes "USER_AGENT" and then "HTTP_USER_AGENT", while
	// "Content-Length" becomes "CONTENT_LENGTH" with no prefix.
	if (!envName.startsWith("CONTENT_")) {
	    envName = "HTTP_" + envName;
	}
	// Each mapping is written to the debug output.
	Debug.println(headerName + " -> " + envName);
	return envName;
    }

    public String getHeaderEnv(String headerName) {
	return env.getEnv(getHeaderEnvName(headerName));
    }

    public void setHeaderEnv(String headerName, String value) {
	env.setEnv(getHeaderEnvName(headerName), value);
    }
}
