/*
 * Holds a growing run of bytes, keeping the first part in a byte array that doubles from 8192
 * bytes and, once the memory limit is reached, appending the rest to a temporary file in the cache
 * directory. A logical offset below memBuf.length is read from the array, and any higher offset
 * maps to file position offset minus memBuf.length. Writers append through addData, directly or
 * via getOutputStream, and readers use the getData overloads or getInputStream. Appends and reads
 * share one RandomAccessFile and its tracked position filePos, so each file access locks that
 * handle and seeks only when filePos is elsewhere. rest closes the handle but keeps the file,
 * while done and finalize delete it.
 */
package com.torbetix.io;

import com.torbetix.util.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Object used to cache large amounts of data and to provide input and output streams
 * Uses the file system to ensure memory is not swamped
 */
public class ByteDataCache
{
	static public String RCS_REVISION = "$Revision: 1.6 $";

	/**
	 * Size of data which will begin to be file-systemed
	 */
	private long maxMem = DEF_maxInMem;
	/**
	 * Spill file; null while all data fits in memBuf, and its presence switches addData and the
	 * readers into file mode.
	 */
	private File file;
	private RandomAccessFile fileBuf;
	/**
	 * File-relative position the shared RandomAccessFile pointer is at, checked before each access
	 * so a seek happens only when the last read or write left it elsewhere.
	 */
	private long filePos;

	// Cache the last file block read
	private byte [] fileCache;
	/**
	 * fileCachePos is the file-relative offset of fileCache[0], and fileCacheSize counts its valid
	 * bytes.
	 */
	private int fileCachePos;
	private int fileCacheSize;

	/**
	 * Once the file exists this array stops growing, so memBuf.length is the boundary between
	 * memory and file.
	 */
	private byte [] memBuf;
	private int bufLen;
	/**
	 * Total bytes held in memory and file together; every getData bound check uses it.
	 */
	private int size;

	private String cacheDir;

	private static final int DEF_bufSize = 8192;
	private static final int DEF_fileCache = 32768;
	/**
	 * -1 means no limit, so the array keeps doubling and never spills; a constructor maxMemory of
	 * zero or less keeps it.
	 */
	private static final int DEF_maxInMem = -1;
	/**
	 * 8192 / 64 = 128 bytes kept before a requested offset when the single-byte window is
	 * refilled.
	 */
	private static final int DEF_keepBack = DEF_bufSize / 64;
	private static final String DEF_cacheDirProp = "com.torbetix.io.ByteDataCache.cacheDir";

	private final static String defCacheDir = null;
	
	public ByteDataCache() {
		this(DEF_maxInMem);
	}

	public ByteDataCache(long maxMemory) {
		this(maxMemory, null);
	}

	public ByteDataCache(String cacheDir) {
		this(DEF_maxInMem, cacheDir);
	}

	public ByteDataCache(long maxMemory, String cacheDir) {
		if (cacheDir == null)
			cacheDir = getDefaultCacheDir();

		// The directory is kept only if it exists, is a directory and is writable; otherwise
		// cacheDir stays null and addData throws IOException once it must spill.
		checkAndSetCacheDir(cacheDir);

		if (maxMemory > 0)
			maxMem = maxMemory;

		reset();
	}

	/**
	 * Resets internal data
	 * Delete any cache files and removes data and data structures from memory
	 */
	private void reset() {
		memBuf = new byte [DEF_bufSize];
		if (file != null) {
			Debug.println("ByteDataCache reset: " + file);

			try
			{
				if (fileBuf != null)
					fileBuf.close();

				// Close errors are swallowed, so clearing the cache never throws.
				file.delete();
			} catch (IOException ex) {} // just ignore

			file = null;
			fileBuf = null;
		}

		size = 0;
		// Any file has been dropped, so the next addData starts again in a fresh 8192-byte array.
		bufLen = memBuf.length;
	}

	public InputStream getInputStream() {
		return getInputStream(0);
	}

	public InputStream getInputStream(int pos) {
		return new ByteDataCacheInputStream(this, pos);
	}

	public OutputStream getOutputStream() {
		return new ByteDataCacheOutputStream(this);
	}

	public void addData(byte [] data) throws IOException {
		addData(data, 0, data.length);
	}

	private File createFileBuffer() throws IOException {
		if (cacheDir == null)
			throw new IOException("Cannot create DataCache cache file - missing or invalid cache directory");

		// createTempFile picks a name no other file has, so no pause or lock is needed.
		return File.createTempFile("dcache-", ".dat", new File(cacheDir));
	}

	/**
	 * Null data, len of zero or less, or offset past the end is ignored, and len is clipped to the
	 * array.
	 */
	public synchronized void addData(byte [] data, int offset, int len) throws IOException {
		if (data == null || len <= 0 || offset >= data.length)
			return;

		if (offset + len > data.length)
			len = data.length - offset;

		while (len > 0)
		{
			if (file == null)
			{
				int inBuf;

				if (size + len > bufLen) {
					// Example with maxMemory 10000 adding 20000 bytes: 8192 doubles to 16384 and
					// 16384 bytes are copied; on the next pass 16384 is not below 10000, so the
					// file is created and the last 3616 bytes go to it.
					if (bufLen < maxMem || maxMem == (long) -1) {
						byte[] resBuf = new byte[bufLen << 1];
						System.arraycopy(memBuf, 0, resBuf, 0, size);
						bufLen = resBuf.length;
						memBuf = resBuf;
					} else {
						file = createFileBuffer();
					}
				}
				// inBuf is 0 when the file was just created with the array already full.
				if (bufLen - size < len)
					inBuf = bufLen - size;
				else
					inBuf = len;

				System.arraycopy(data, offset, memBuf, size, inBuf);

				// Update internal pointers, offset and written length
				offset += inBuf;
				size += inBuf;
				len -= inBuf;
			}

			if (file != null) // A file system stream was created
			{
				if (len > 0) {
					RandomAccessFile tFileBuf = getFileBuf();

					// Lock on the file buffer object
					synchronized (tFileBuf) {
						// Reads move the shared file pointer, so it is put back at the file's end
						// before appending.
						if (filePos != tFileBuf.length()) {
							filePos = tFileBuf.length();
							tFileBuf.seek(filePos);
						}

						tFileBuf.write(data, offset, len);
						size += len;
						filePos += len;
						len = 0;
					}
				}
			}
		}
	}

	/**
	 * Opens the file lazily with double-checked locking; after rest closes it, the next call
	 * reopens it with filePos reset to 0, matching a new handle's pointer.
	 */
	private RandomAccessFile getFileBuf() throws IOException {
		RandomAccessFile tRandomAccessFile = fileBuf;
		if (tRandomAccessFile == null && file != null) {
			synchronized (this) {
				tRandomAccessFile = fileBuf;
				if (tRandomAccessFile == null) {
					Debug.println("ByteDataFile Opened: " + file);

					fileBuf = new RandomAccessFile(file, "rw");
					filePos = 0;
					tRandomAccessFile = fileBuf;
				}
			}
		}
		return tRandomAccessFile;
	}

	/**
	 * Commit data to file
	 */
	public void rest() {
		synchronized (this) {
			if (fileBuf != null) {
				try
				{
					Debug.println("ByteDataFile Closed: " + file);
					fileBuf.close();
				} catch (IOException ex) {} // ignore close errors

				fileBuf = null;
			}
		}
	}

	/**
	 * Returns size of data in cache
	 */
	public int size() {
		return size;
	}

	public boolean usingFileSystem() {
		return !(file == null);
	}

	public byte getData(int offset) throws IOException {
		byte retData;

		if (offset >= size || offset < 0)
			throw new IOException("Access off end of cache");

		if (offset < memBuf.length)
			retData = memBuf[offset];
		else // offset in file system
		{
			RandomAccessFile tFileBuf = getFileBuf();

			offset -= memBuf.length;
			synchronized (tFileBuf) {
				// Check if it's in the cache
				if (fileCache == null || offset < fileCachePos || offset >= (fileCachePos + fileCacheSize))
				{
					// Refill a 32768-byte window starting 128 bytes before the wanted offset,
					// reusing any overlap with the old window.
					int amount = DEF_fileCache;
					int offset2 = 0;
					int readPos = 0;
					System.err.println("Out of cache bounds" + (System.currentTimeMillis() / 1000));
					// See if we can keep some of the chache

					offset2 = offset - DEF_keepBack;
					if (offset2 < 0)
						offset2 = 0;

					if (fileCache == null) {
						fileCache = new byte[DEF_fileCache];
						fileCachePos = offset2;
					}
					else if (offset2 >= fileCachePos && fileCachePos + fileCacheSize > offset2)
					{
						// Need to do copy
						System.err.println("Cache: " + offset2 + ", " + fileCachePos);
						fileCacheSize -= (offset2 - fileCachePos);
						System.arraycopy(fileCache, offset2 - fileCachePos, fileCache, 0, fileCacheSize);
						amount -= fileCacheSize;
						fileCachePos = offset2;
						offset2 += fileCacheSize;
						readPos = fileCacheSize;
						System.err.println("getData Cache: saved: " + fileCacheSize + ", offset: " + readPos + ", reading: " + amount);
					} else if (offset2 < fileCachePos && fileCachePos < offset2 + amount) {
						fileCacheSize = (offset2 + amount) - fileCachePos;
						amount -= fileCacheSize;
						fileCachePos = offset2;
						System.arraycopy(fileCache, 0, fileCache, amount, fileCacheSize);
						System.err.println("getData Cache: saved: " + fileCacheSize + ", offset: " + readPos + ", reading: " + amount);
					} else {
						fileCachePos = offset2;
						fileCacheSize = 0;
					}
					// The four-argument getData takes a logical offset, hence adding memBuf.length
					// back; near the end fewer bytes return and only those are counted.
					fileCacheSize += getData(memBuf.length + offset2, fileCache, readPos, amount);
					System.err.println("Out: " + (System.currentTimeMillis() / 1000));
				}
				// In the example, 32800 - 32672 = 128 indexes the window.
				offset -= fileCachePos;
				retData = fileCache[offset];
			}
		}

		return retData;
	}

	public int getData(int offset, byte [] data) throws IOException {
		return getData(offset, data, 0, data.length);
	}

	/**
	 * Returns -1 when offset is at or past size, 0 for a null buffer or len of zero or less, else
	 * the bytes copied after clipping to size.
	 */
	public int getData(int offset, byte [] buf, int pos, int len) throws IOException {
		int read = 0;

		if (offset >= size)
			read = -1;

		if (buf != null && read == 0 && len > 0)
		{
			if (offset + len > size)
				len = size - offset;

			if (len > 0) {
				if (offset < memBuf.length) {
					if (len + offset > memBuf.length)
						read = memBuf.length - offset;
					else
						read = len;

					System.arraycopy(memBuf, offset, buf, pos, read);
					len -= read;
					offset += read;
				}

				if (len > 0 && file != null) {
					RandomAccessFile tFileBuf = getFileBuf();

					// Lock on the file buffer object
					synchronized (tFileBuf) {
						if (offset - memBuf.length != filePos) {
							filePos = offset - memBuf.length;
							tFileBuf.seek(filePos);
						}
						// pos + read places file bytes after any copied from memory.
						tFileBuf.readFully(buf, pos + read, len);
						read += len;
						filePos += len;
					}
				}
			} else
				read = -1;
		}

		return read;
	}

	public byte [] getData() throws IOException {
		int sz = size();
		byte [] data = new byte[sz];

		if (file == null)
			System.arraycopy(memBuf, 0, data, 0, sz);
		else
		{
			RandomAccessFile tFileBuf = null;

			System.arraycopy(memBuf, 0, data, 0, memBuf.length);
			tFileBuf = getFileBuf();

			synchronized (tFileBuf) {
				tFileBuf.seek((long) 0);
				tFileBuf.readFully(data, memBuf.length, size - memBuf.length);
				// readFully leaves the pointer at the file's end.
				filePos = size - memBuf.length;
			}
		}
		return data;
	}

	/**
	 * Returns null when offset is past the data or len is not positive.
	 */
	public byte [] getData(int offset, int len) throws IOException {
		byte [] data = null;
		if (offset < size && len > 0)
		{
			if (offset + len > size)
				len = size - offset;
			if (len > 0) {
				data = new byte[len];
				getData(offset, data, 0, len);
			}
		}
		return data;
	}

	/**
	 * Writes byte data inside cache to an ouptut stream
	 */
	public void writeTo(OutputStream to) throws IOException {
		int toWrt = size;
		if (toWrt > memBuf.length)
			toWrt = memBuf.length;
		to.write(memBuf, 0, toWrt);

		if (file != null) {
			// A separate FileInputStream reads the spill file, so the shared handle's pointer and
			// filePos are untouched.
			FileInputStream fIn = new FileInputStream(file);
			StreamBridge bridge = new StreamBridge(fIn, to);
			bridge.pipe();
			fIn.close();
		}
	}

	private void checkAndSetCacheDir(String dir) {
		if (dir != null)
		{
			File file = new File(dir);
			if (file.exists() && file.isDirectory() && file.canWrite())
				cacheDir = dir;
		}
	}

	private static String getDefaultCacheDir()
	{
		String dir = null;
		try {
			dir = System.getProperty(DEF_cacheDirProp);
		} catch (SecurityException ex) {}	// ignore security exception

		return dir;
	}

	protected void finalize() {
		// Deletes any spill file when the cache is collected.
		done();
	}

	/**
	 *  Clear out cached data
	 */
	public void done() {
		reset();
	}
}
