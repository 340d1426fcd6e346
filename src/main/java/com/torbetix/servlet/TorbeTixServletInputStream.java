package com.torbetix.servlet;

import com.torbetix.io.UtilInputStream;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;

/**
 * ServletInputStream that passes every read straight to the wrapped stream.
 */
public class TorbeTixServletInputStream extends ServletInputStream
{
	public static String RCS_REVISION = "$Revision: 1.6 $";
	
	private InputStream parent;

	public TorbeTixServletInputStream(InputStream is)
	{
		parent=is;

		if(!(is instanceof UtilInputStream))
		{
			// The UtilInputStream built here is discarded; reads always go to the stream given to
			// the constructor.
			new UtilInputStream(is);
		}
	}

	//
	// Behaviours
	//

	/** Reads the next byte of data */
	public int read() throws IOException
	{
		return parent.read();
	}

	/** Reads some number of bytes from the input stream */
	public int read(byte buf[]) throws IOException
	{
		return parent.read(buf);
	}

	/** Reads up to len bytes of data from the input stream */
	public int read(byte buf[], int off, int len) throws IOException
	{
		return parent.read(buf, off, len);
	}
	
	/** Line reading is not supported; always throws */
	public int readLine(byte buf[], int off, int count) throws IOException
	{
		// Callers needing lines must read bytes themselves or use getReader.
		throw new IOException("readLine not yet implemented!");
    }
}
