package com.torbetix.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Pipes data from an InputStream to an OutputStream (byte equivalent
 * of CharIOBridge).
 * Either stream can be null when the Bridge is instantiated but both
 * must be set before using the pipe() method otherwise IOException will
 * be thrown.
 */
public class StreamBridge {

	static public String RCS_REVISION = "$Revision: 1.1 $";

	private InputStream in;
	private OutputStream out;

	public StreamBridge() {
		super();
	}

	public StreamBridge(InputStream in, OutputStream out) {
		super();
		setInputStream(in);
		setOutputStream(out);
	}

	public void setInputStream(InputStream source) {
		in = source;
	}

	public void setOutputStream(OutputStream target) {
		out = target;
	}

	/**
	 * Copies in 4096-byte chunks until end of input, then flushes the output but closes neither
	 * stream. The input is then cleared, so a second pipe() throws BaseIOException unless
	 * setInputStream is called again.
	 */
	public void pipe() throws IOException {
		byte [] buf = new byte[4096];
		int read;

		if (in == null)
			throw new BaseIOException("null InputStream");

		if (out == null)
			throw new BaseIOException("null OutputStream");

		// Neither stream is closed here; the caller still owns both.
		while ((read = in.read(buf)) != -1)
			out.write(buf, 0, read);

		out.flush();
		in = null;
	}
}
