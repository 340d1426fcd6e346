package com.torbetix.io;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Pipes data from an input Reader to an output Writer (char equivalent
 * of StreamBridge.
 * Either the input or output Reader/Writer can be null when the Bridge
 * is instantiated but both Reader/Writers must be set/or provided before
 * using the pipe() method otherwise IOException will be thrown.
 */
public class CharIOBridge {

	static public String RCS_REVISION = "$Revision: 1.4 $";

	private Reader in;
	private Writer out;

	public CharIOBridge(Writer out) {
		super();
		setWriter(out);
	}

	public CharIOBridge(Reader in) {
		super();
		setReader(in);
	}

	public CharIOBridge(Reader in, Writer out) {
		super();
		setReader(in);
		setWriter(out);
	}

	public void setReader(Reader source) {
		in = source;
	}

	public void setWriter(Writer target) {
		out = target;
	}

	public Writer getWriter() {
		return out;
	}

	public void pipe() throws IOException {
		// Copies in chunks of 256 characters until the Reader returns -1.
		char [] buf = new char[256];
		int read;

		if (in == null)
			throw new BaseIOException("null Reader");

		if (out == null)
			throw new BaseIOException("null Writer");

		// Neither stream is closed here; the caller still owns both.
		while ((read = in.read(buf)) != -1)
			out.write(buf, 0, read);
		
		// After flushing, the Reader is cleared, so calling pipe again throws "null Reader" until
		// setReader is called.
		out.flush();
		in = null;
	}
}
