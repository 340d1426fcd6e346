/*
 * Supplies a servlet's ServletConfig from the engine's configuration. Init parameters are parsed
 * once, at construction, from the value of "servlet.<name>.initArgs", and the context and name are
 * kept exactly as passed in.
 */
package com.torbetix.servlet.cgi;

import com.torbetix.core.ArgumentException;
import com.torbetix.protocols.ProtocolParseException;
import com.torbetix.servlet.ServletInitParams;
import com.torbetix.util.Configuration;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class CGIServletConfig implements ServletConfig {
    public static String RCS_REVISION = "$Revision: 1.4 $";
    private ServletInitParams params = new ServletInitParams();
    private ServletContext context;
    private String servletName;

    /**
     * Package-private because only the CGI engine creates it, once per servlet it loads.
     */
    CGIServletConfig(ServletContext context, String servletName,
		     Configuration configuration) {
	String configValue = configuration.getConfigValue("servlet." +
							  servletName +
							  ".initArgs");
	// With no such key the parameter table stays empty, just as when parsing fails.
	if (configValue != null) {
	    try {
		// The value is turned into ISO-8859-1 bytes because the parameter parser reads bytes.
		params.parse(configValue.getBytes("ISO-8859-1"));
	    /* Parse failures are ignored; the servlet simply gets no
	     * init parameters.
	     */
	    } catch (UnsupportedEncodingException e) { /* Not going to happen */
	    } catch (ProtocolParseException e) { /* ignore! */
	    } catch (ArgumentException e) { /* ignore */
	    }
	}
	this.context = context;
	this.servletName = servletName;
    }

    public String getServletName() {
	return servletName;
    }

    public ServletContext getServletContext() {
	return context;
    }

    public String getInitParameter(String name) {
	return params.getValue(name);
    }

    public Enumeration getInitParameterNames() {
	return params.getNames();
    }
}
