/*
 * Passes every write, flush and close of this servlet stream on to the current parent stream,
 * which changeParent can replace between calls.
 */
package com.torbetix.servlet;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

public class TorbeTixServletOutputStream extends ServletOutputStream
{
	public static String RCS_REVISION = "$Revision: 1.5 $";
	
	//
	// Attributes
	//
	OutputStream parent=null;
	
	//
	// Constructors
	//
	public TorbeTixServletOutputStream(OutputStream os)
	{
		changeParent(os);
	}
	
	public void changeParent(OutputStream os)
	{
		// A null parent is accepted here, and any later write, flush or close then throws
		// NullPointerException.
		parent=os;
	}

	//
	// Behaviours
	//
	public void write(int b) throws IOException
	{
		parent.write(b);
	}
	
	public void write(byte[] b) throws IOException
	{
		// Goes through the three-argument write, so a subclass overriding that one method also
		// sees whole-array writes.
		write(b, 0, b.length);
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		parent.write(b, off, len);
	}
	
	public void flush() throws IOException
	{
		parent.flush();
	}
	
	public void close() throws IOException
	{
		flush();
		parent.close();
	}
}
