package com.torbetix.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream extension of ByteDataCache that optionally uses the file system
 * to ensure that there is little impact on memory when working with very large amounts of data
 */
public class ByteDataCacheInputStream extends InputStream
{
	static public String RCS_REVISION = "$Revision: 1.4 $";

	/**
	 * Only a positive offset is used; a negative one starts the stream at 0.
	 */
	private int mark;
	private int markLimit;
	private int curPos;
	private ByteDataCache data;

	/**
	 * An internal buffer to read single bytes
	 */
	private byte [] oneByte = new byte[1];

	/**
	 * Create an instance with a prefilled data cache - set mark of stream to offset
	 */
	ByteDataCacheInputStream(ByteDataCache dataCache, int offset)
	{
		data = dataCache;
		if (offset > 0)
		{
			mark = offset;
			curPos = offset;
		}

		// The null check comes after the fields are set, but it still throws before the
		// constructor returns.
		if (dataCache == null)
			throw new NullPointerException("Null ByteDataCache");
	}

	/**
	 *	Constructor with a data cache - mark set to the beginning of the cache
	 */
	ByteDataCacheInputStream(ByteDataCache dataCache)
	{
		this(dataCache, 0);
	}

	/**
	 * Overrides the read method, InputStream calls this method in read to fill the passed byte array
	 */
	public synchronized int read() throws IOException
	{
		int retVal = -1;
		// getData returns -1 at the end of the data, and the byte is masked to the range 0 to 255
		// as InputStream requires.
		int read = data.getData(curPos, oneByte);
		if (read != -1)
		{
			retVal = oneByte[0] & 0xff;
			curPos++;
		}

		return retVal;
	}

	public synchronized int read(byte [] b, int offset, int len) throws IOException
	{
		int read = data.getData(curPos, b, offset, len);
		if (read != -1)
			curPos += read;
		return read;
	}

	public long skip(long n) throws IOException
	{
		// n is not checked for being negative, so it can move the position backwards.
		if (curPos + n > data.size())
			n = data.size() - curPos;
		curPos = (int) (curPos + n);
		return n;
	}

	public int available() throws IOException
	{
		// Counts bytes added after this stream was created, since size is read from the shared
		// cache on each call.
		return data.size() - curPos;
	}

	public void mark(int limit)
	{
		mark = curPos;
		markLimit = limit;
	}

	public void reset() throws IOException
	{
		// The mark is lost only once the position has moved more than markLimit bytes past it.
		if (curPos > mark + markLimit)
			throw new IOException("Mark invalidated");
		else
			curPos = mark;
	}

	/**
	 * Closes any file opened by the ByteDataCache.
	 *
	 * The close is synchronized on the ByteDataCache instance, not on the file buffer,
	 * so closing while another thread is still reading is not protected.
	 */
	public void close() throws IOException
	{
		// Closes the shared file handle for every stream on this cache; the next read opens it
		// again.
		data.rest();
	}

	public boolean markSupported()
	{
		return true;
	}
}
