package com.torbetix.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that writes all data passed to it into two
 * <code>OutputStream</code> objects.
 * 
 * @version $Revision: 1.7 $
 */
public class TeeOutputStream extends OutputStream {

	static public String RCS_REVISION = "$Revision: 1.7 $";

	private OutputStream primary;
	private OutputStream secondary;

	/**
	 * By default, closing this stream leaves the secondary stream open.
	 */
	private boolean closeTeed = false;

	/**
	 * Create an instance from two <code>OutputStream</code> objects.
	 */
	public TeeOutputStream(OutputStream primary, OutputStream secondary) {
		super();
		this.primary = primary;
		this.secondary = secondary;
		// The fields are set before the null check, but a null argument still throws before the
		// constructor returns.
		if (primary == null || secondary == null)
			throw new NullPointerException("One of tee streams is null");
	}

	/**
	 * Create an instance from two <code>OutputStream</code> objects and choose
	 * whether to close the second on close of the first.
	 */

	public TeeOutputStream(OutputStream primary, OutputStream secondary, boolean closeSecond) {
		this(primary, secondary);
		setCloseTeedStream(closeSecond);
	}

	/**
	 * Sets whether or not to close the <code>secondary</code> stream.
	 */
	public void setCloseTeedStream(boolean shouldClose) {
		closeTeed = shouldClose;
	}

	/**
	 * Writes the contents of the byte[] array to the <code>primary</code>
	 * stream and the <code>secondary</code> stream.
	 */
	public void write(byte [] bytes, int offset, int len) throws IOException {
		// Primary is written first; if it throws, secondary gets nothing and the two fall out of
		// step.
		primary.write(bytes, offset, len);
		secondary.write(bytes, offset, len);
	}

	/**
	 * Writes the contents of the byte[] array to the <code>primary</code>
	 * stream and the <code>secondary</code> stream.
	 */
	public void write(byte [] bytes) throws IOException {
		primary.write(bytes);
		secondary.write(bytes);
	}

	/**
	 * Writes an int to the <code>primary</code> stream and the
	 * <code>secondary</code> stream.
	 */
	public void write(int w) throws IOException {
		primary.write(w);
		secondary.write(w);
	}

	/**
	 * Closes the <code>primary</code> stream and, potentially, the
	 * <code>secondary</code>.
	 * (By default, the <code>secondary</code> is not closed.)
	 */
	public void close() throws IOException {
		// If the primary fails to close, the secondary is left open.
		primary.close();
		if (closeTeed)
			secondary.close();
	}

	/**
	 * Does a flush on both streams
	 */
	public void flush() throws IOException {
		primary.flush();
		// Primary is flushed first; if it throws, secondary is not flushed.
		secondary.flush();
	}
}
