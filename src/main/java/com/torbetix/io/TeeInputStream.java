package com.torbetix.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An input stream that wraps another input stream and writes all data
 * read through it into a second stream (termed a tee stream).
 * Only the byte and byte array reads are teed; skipped data is not
 * written to the tee stream.
 */
public class TeeInputStream extends InputStream {

	static public String RCS_REVISION = "$Revision: 1.4 $";

	private InputStream inStream;
	private OutputStream outStream;
	private boolean closeTeed = false;

	/**
	 * Create a tee InputStream using the specified input stream and the tee
	 * OutputStream.
	 * By default, the tee stream is not closed.
	 */
	public TeeInputStream(InputStream in, OutputStream out) {
		super();
		inStream = in;
		outStream = out;
		// The fields are set before the null check, but a null argument still throws before the
		// constructor returns.
		if (in == null || out == null)
			throw new NullPointerException("One of tee streams is null");
	}

	/**
	 * Create a tee InputStream using the specified input stream and the tee
	 * OutputStream.
	 * A boolean value is supplied to indicate whether the tee should be closed
	 * when this stream is closed.
	 */
	public TeeInputStream(InputStream in, OutputStream out, boolean closeTeedOS) {
		this(in, out);
		setCloseTeedStream(closeTeedOS);
	}

	/**
	 * Whether the teed OutputStream should be closed when the wrapping
	 * InputStream is closed.
	 */
	public void setCloseTeedStream(boolean shouldClose) {
		closeTeed = shouldClose;
	}

	/**
	 * @see InputStream#read()
	 */
	public int read() throws IOException {
		int c = inStream.read();
		// Only bytes actually read are copied to the tee; -1 at the end of the stream is never
		// written.
		if (c != -1)
			outStream.write(c);

		return c;
	}

	/**
	 * @see InputStream#read(byte[] buf)
	 */
	public int read(byte [] buf) throws IOException {
		return read(buf, 0, buf.length);
	}

	/**
	 * @see InputStream#read(byte[] buf, int offset, int len)
	 */
	public int read(byte [] buf, int offset, int len) throws IOException {
		// Copies exactly the number of bytes returned, from offset, so a short read sends only
		// what was read.
		int read = inStream.read(buf, offset, len);
		if (read != -1)
			outStream.write(buf, offset, read);
		return read;
	}
	
	/**
	 * @see java.io.InputStream#skip(long)
	 */
	public long skip(long n) throws IOException {
		// Skipped bytes never reach the tee stream, so its copy will be missing them.
		return inStream.skip(n);
	}

	/**
	 * @see java.io.InputStream#available()
	 */
	public int available() throws IOException {
		return inStream.available();
	}

	/**
	 * @see InputStream#close()
	 */
	public void close() throws IOException {
		// If the input stream fails to close, the tee stream is not closed either.
		inStream.close();
		if (closeTeed)
			outStream.close();
	}

	/**
	 * Copies data from the input stream directly to the tee output stream.
	 */
	public void pipe() throws IOException {
		// Copies what is left straight to the tee and does not pass it through this stream's read
		// methods.
		new StreamBridge(inStream, outStream).pipe();
	}
}
