package com.torbetix.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream extension of ByteDataCache that optionally uses the file system
 * to ensure that there is little impact on memory when working with very large amounts of data
 */
public class ByteDataCacheOutputStream extends OutputStream
{
	static public String RCS_REVISION = "$Revision: 1.4 $";

	/**
	 * Data cache to write to
	 */
	private ByteDataCache data;

	/**
	 * An internal buffer to write single bytes
	 */
	private byte [] oneByte = new byte[1];


	ByteDataCacheOutputStream(ByteDataCache dataCache)
	{
		if (dataCache == null)
			throw new NullPointerException("null ByteDataCache");
		data = dataCache;
	}

	/**
	 * Closes any file opened by the ByteDataCache; flushing is not needed
	 */
	public void close() throws IOException
	{
		// Only closes the file handle, so the cache can still be read and written afterwards.
		data.rest();
	}

	public void flush() throws IOException
	{
	}

	/**
	 * This is the only abstract method for this class. All other write methods refer to this method
	 */
	public synchronized void write(int byteToWrt) throws IOException
	{
		oneByte[0] = (byte) byteToWrt;
		// addData is synchronized on the cache, so writes from several streams do not mix partway
		// through a call.
		data.addData(oneByte);
	}

	public void write(byte [] b, int offset, int len) throws IOException
	{
		// A length past the end of the array is cut short by addData rather than throwing.
		data.addData(b, offset, len);
	}
}
