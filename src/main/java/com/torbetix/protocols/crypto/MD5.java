package com.torbetix.protocols.crypto;

import com.torbetix.util.Debug;

import java.security.MessageDigest;

/**
 * MD5 message digest implementation.
 *
 * <p>Our implementation of the MD5 digest algorithm.
 * <P>
 * For any instance of this class the method {@link #update update} may be called
 * repeatedly to process successive blocks of data. The digest is calculated
 * when {@link #digest digest} is called and the state of the digest is reset
 * ready to start again.
 * </p><p>
 * Some low level methods are made visible to subclasses to allow implementation
 * of other algorithms, notably MACs based on MD5.  The extra methods are
 *
 * <DL>
 * <DD> getDigestInitState
 * <DD> engineUpdate(byte[], int, int)
 * <DD> transform
 * </DL>
 * </p>
 */
public class MD5  extends MessageDigest {

	/** Standard RCS ID.
	*/
	public static String RCS_REVISION = "$Revision: 1.6 $";

	/**
	 * Digest output size in bytes, four 32-bit words; engineDigest creates its result with this
	 * size.
	 */
	private static final int HASH_LEN = 16;
	/**
	 * Block size in bytes; engineUpdate runs transform only when exactly this many bytes are
	 * buffered.
	 */
	private static final int DATA_LEN = 64;
	/**
	 * Start state for every message; engineReset copies it into digest, so it must stay unchanged
	 * after the constructor.
	 */
	private int[] initDigest = new int[4];

	private int[] digest = new int[4];
	private int[] data = new int[16];
	/**
	 * Total input bytes since the last reset, kept as an int, so the length encoded by
	 * engineDigest is only right below 2^31 bytes.
	 */
	private int count;
	private byte[] buffer = new byte[DATA_LEN];
	private int buffered;

	/**
	 * Scratch array for single-byte updates, so engineUpdate(byte) allocates nothing per call.
	 */
	private byte[] oneByte = new byte[1];

	/***********************************************************************
	 * Set the intial value of the cryptograph. These are numbers that 
	 * are essentially arbitrary, but must be fixed (as long as you want 
	 * to do the same thing again at some later date).
	 */
	public MD5 () {
		super("MD5");
		// The four standard MD5 chaining values; they must be set before engineReset copies them.
		initDigest[0] = 0x67452301;
		initDigest[1] = 0xefcdab89;
		initDigest[2] = 0x98badcfe;
		initDigest[3] = 0x10325476;
                engineReset();
	}


	/*****************************************************************
	 * Return the initial value of the cryptograph. This is needed for
	 * implementing derived algorithms like HMAC.
	 */
	public int[] getDigestInitState () {
		// This is the live array, not a copy; a caller that writes to it changes the start state
		// of every later digest from this instance.
		return (initDigest);
	}


	/*****************************************************************
	 * Clears the current digest. Initialises all the variables to their
	 * default values.
	 */
	protected void engineReset() {
		// Only the four state words are restored; the stale bytes left in buffer are overwritten
		// before they are read again.
		System.arraycopy(initDigest, 0, digest, 0, 4);
		Debug.println("dig: "+digest[0]);
		count =0;
		buffered = 0;
	}


	/*****************************************************************
	 * Update a block of data from a single byte. This simply calls 
	 * the array update method below and just fixes the single-byte packaging.
	 *
	 * @param b Byte to bu added to the hash.
	 */
	protected synchronized void engineUpdate (byte b) {
		// Shares oneByte with other callers, which is why this method is synchronized.
		oneByte[0] = b;
		engineUpdate(oneByte, 0, 1);
	}

	/*****************************************************************
	 * Update a block of input data. It can be in any format and can be any number
	 * of bytes. This method stores the data in a local buffer and ensures
	 * that whenever that buffer is full, then it is transformed and the data
	 * goes into the digest. It is therefore possible to add digests 
	 * in stages.
         *
	 * @param in		Input byte stream
	 * @param offset 	Offset into array
	 * @param length    Length of the data stream (bytes)
	 */

	protected synchronized void engineUpdate (byte[] in, int offset, int length) {
		// Free space in the current block; after the first full block the loop fills a whole 64
		// bytes at a time.
		int bCount = DATA_LEN - buffered;
		while (length > 0) {
			Debug.println("update - Len: "+ length);
			// Copy no more than what is left, so a short tail stays in buffer until the next
			// update or engineDigest.
			bCount = (bCount > length ? length : bCount);
			System.arraycopy(in, offset, buffer, buffered, bCount);
			length -= bCount;
			// For example, 100 bytes from an empty buffer cause one transform, leave buffered at
			// 36 and raise count by 100.
			count += bCount;
			buffered += bCount;
			offset += bCount;
			if (buffered == DATA_LEN) {
				Debug.println("transform - Update");
				// Sixteen little-endian words are read from the 64 buffered bytes, as MD5
				// requires.
				byte2int(buffer, 0, data, 0, buffered / 4);
				transform(data);
				buffered = 0;
				bCount = DATA_LEN;
			}
		}
	}


	/*****************************************************************
	 * Finalise the MD5 digest by producing a final hash value. This is done by
	 * correctly padding the final block according to the MD5 standard and then
	 * calling the transform process accordingly.
	 *
	 * @returns byte[] of the digest
	 */

	protected byte[] engineDigest () {

		// MD5 encodes the message length in bits, so the byte count is widened to long before
		// multiplying by 8.
		long bitCount = (long) count * 8;
		byte[] dig = new byte[HASH_LEN];
		// The single 1 bit that always follows the message; buffered is at most 63 here, so the
		// write stays in range.
		buffer[buffered++] = (byte)0x80;

		// The last 8 bytes of a block hold the length, so once more than 56 bytes are used an
		// extra padding block is needed; at 56 the length still fits.
		if (buffered > 56) {
			/* Need to write out this data and start a new buffer */

			while (buffered < DATA_LEN)
				buffer[buffered++] = 0;
			byte2int(buffer, 0, data, 0, buffered/4);
			transform(data);
			buffered = 0;
		}
		/* Now buffered must be <= 56 */

		while (buffered < 56)
			buffer[buffered++] = 0;
		// Converts fourteen words; words 14 and 15 are set just below to the low and high halves
		// of the bit length.
		byte2int(buffer, 0, data, 0, buffered/4);
		data[14] =(int)(bitCount & 0xffffffffL); // low 32 bits of count
		data[15] =(int)((bitCount >> 32) & 0xffffffffL);	// high 32 bits
		transform(data);
		// Output bytes are little-endian, word 0 first, which gives the standard 16-byte MD5
		// value.
		int2byte(digest, 0, dig, 0, digest.length);

		// we remake the handle, ready to start on the next digest
		engineReset();
		return dig;
	}


	/*****************************************************************
	 * Transforms 3 32-bit values into a single 32-bit value , controlled
	 * by the content of the first parameter. The following logical
	 * expression describes the function in words:
	 * <tt>If x then y else z</tt> (where x,y,z are 32-bit).
	 *
	 * @param x First param
	 * @param y Second param
	 * @param z Third param
	 *
	 * @returns the result of the transform.
	 */
	protected static int F (int x, int y, int z) {
		// Same result as (x & y) | (~x & z), with one operation fewer.
		return ((x & (y^z)) ^ z);
	}

	/*****************************************************************
	 * Transforms 3 32-bit values into a single 32-bit value , controlled
	 * by the content of the third parameter. The following logical
	 * expression describes the function in words:
	 * <tt>If z then x else y</tt> (where x,y,z are 32-bit).
	 *
	 * @param x First param
	 * @param y Second param
	 * @param z Third param
	 *
	 * @returns the result of the calculation.
	 */
	protected static int G (int x, int y, int z) {
		// Same result as (x & z) | (y & ~z).
		return (((x ^ y) & z) ^ y);
	}

	/*****************************************************************
	 * Transforms 3 32-bit values into a single 32-bit value , controlled
	 * by their parity. The following logical expression describes the
	 * function in words:  <tt>Odd parity in x,y,z gives a 1</tt> (where x,y,z
	 * are 32-bit).
	 *
	 * @param x First param
	 * @param y Second param
	 * @param z Third param
	 *
	 * @returns the result of the calculation.
	 */
	protected static int H (int x, int y, int z) {
		return (x ^ y ^ z);
	}


	/*****************************************************************
	 * Module description: the round 4 auxiliary function,
	 * <tt>y ^ (x | ~z)</tt>.
	 *
	 * @param x First param
	 * @param y Second param
	 * @param z Third param
	 *
	 * @returns the result of the calculation.
	 */
	protected static int I (int x, int y, int z) {
		return (y ^ (x | ~z));
	}


	/*****************************************************************
	 * Function details: Apply F, add x and ac, then do a s bit 
	 * rotate to the left and add b
	 *
	 * @param a First param
	 * @param b Second param
	 * @param c Third param
	 * @param d Fourth param
	 * @param x Fifth param
	 * @param s Sxth param
	 * @param ac Seventh param
	 *
	 * @returns the result of the calculation.
	 */

	protected static int FF (int a, int b, int c, int d, int x, int s, int ac) {

		int t;

		t = a + F(b, c, d) + x + ac;
		// A left rotate by s bits; s is always between 4 and 23, so neither shift amount is out of
		// range.
		return ((t << s | (t >>> (32 - s))) + b);
	}

	/*****************************************************************
	 * Function details: Apply G, add x and ac, then do a s bit 
	 * rotate to the left and add b
	 *
	 * @param a First param
	 * @param b Second param
	 * @param c Third param
	 * @param d Fourth param
	 * @param x Fifth param
	 * @param s Sxth param
	 * @param ac Seventh param
	 *
	 * @returns the result of the calculation.
	 */
	protected static int GG (int a, int b, int c, int d, int x, int s, int ac) {
		int t;

		t = a + G(b, c, d) + x + ac;

		return ((t << s | (t >>> (32 - s))) + b);
	}

	/*****************************************************************
	 * Function details: Apply H, add x and ac, then do a s bit 
	 * rotate to the left and add b
	 *
	 * @param a First param
	 * @param b Second param
	 * @param c Third param
	 * @param d Fourth param
	 * @param x Fifth param
	 * @param s Sxth param
	 * @param ac Seventh param
	 *
	 * @returns the result of the calculation.
	 */
	protected static int HH (int a, int b, int c, int d, int x, int s, int ac) {

		int t;

		t = a + H(b, c, d) + x + ac;
		return ((t << s | (t >>> (32 - s))) + b);
	}


	/*****************************************************************
	 * Function details: Apply I, add x and ac, then do a s bit 
	 * rotate to the left and add b
	 *
	 * @param a First param
	 * @param b Second param
	 * @param c Third param
	 * @param d Fourth param
	 * @param x Fifth param
	 * @param s Sxth param
	 * @param ac Seventh param
	 *
	 * @returns the result of the calculation.
	 */

	protected static int II(int a, int b, int c, int d, int x, int s, int ac) {

		int t;

		t = a + I(b, c, d) + x + ac;
		return ((t << s | (t >>> (32 - s))) + b);
	}


	/*************************************************************
	 * Module description:  Implements transform step for MD5
	 *
	 * @param data A fixed size block of data to work with, already
	 *             converted into integers.
	 */
	protected void transform (int[] data) {

		// Works on copies so that the state is updated only once, by addition, after all 64 steps.
		int a, b, c, d;
		a = digest[0];
		b = digest[1];
		c = digest[2];
		d = digest[3];


		// Round 1
		a = FF(a, b, c, d, data[ 0], 7, 0xd76aa478);
		d = FF(d, a, b, c, data[ 1], 12, 0xe8c7b756);
		c = FF(c, d, a, b, data[ 2], 17, 0x242070db);
		b = FF(b, c, d, a, data[ 3], 22, 0xc1bdceee);
		a = FF(a, b, c, d, data[ 4], 7, 0xf57c0faf);
		d = FF(d, a, b, c, data[ 5], 12, 0x4787c62a);
		c = FF(c, d, a, b, data[ 6], 17, 0xa8304613);
		b = FF(b, c, d, a, data[ 7], 22, 0xfd469501);
		a = FF(a, b, c, d, data[ 8], 7, 0x698098d8);
		d = FF(d, a, b, c, data[ 9], 12, 0x8b44f7af);
		c = FF(c, d, a, b, data[10], 17, 0xffff5bb1);
		b = FF(b, c, d, a, data[11], 22, 0x895cd7be);
		a = FF(a, b, c, d, data[12], 7, 0x6b901122);
		d = FF(d, a, b, c, data[13], 12, 0xfd987193);
		c = FF(c, d, a, b, data[14], 17, 0xa679438e);
		b = FF(b, c, d, a, data[15], 22, 0x49b40821);

		// Round 2
		a = GG(a, b, c, d, data[ 1], 5, 0xf61e2562);
		d = GG(d, a, b, c, data[ 6], 9, 0xc040b340);
		c = GG(c, d, a, b, data[11], 14, 0x265e5a51);
		b = GG(b, c, d, a, data[ 0], 20, 0xe9b6c7aa);
		a = GG(a, b, c, d, data[ 5], 5, 0xd62f105d);
		d = GG(d, a, b, c, data[10], 9, 0x02441453);
		c = GG(c, d, a, b, data[15], 14, 0xd8a1e681);
		b = GG(b, c, d, a, data[ 4], 20, 0xe7d3fbc8);
		a = GG(a, b, c, d, data[ 9], 5, 0x21e1cde6);
		d = GG(d, a, b, c, data[14], 9, 0xc33707d6);
		c = GG(c, d, a, b, data[ 3], 14, 0xf4d50d87);
		b = GG(b, c, d, a, data[ 8], 20, 0x455a14ed);
		a = GG(a, b, c, d, data[13], 5, 0xa9e3e905);
		d = GG(d, a, b, c, data[ 2], 9, 0xfcefa3f8);
		c = GG(c, d, a, b, data[ 7], 14, 0x676f02d9);
		b = GG(b, c, d, a, data[12], 20, 0x8d2a4c8a);

		// round 3
		a = HH(a, b, c, d, data[ 5], 4, 0xfffa3942);
		d = HH(d, a, b, c, data[ 8], 11, 0x8771f681);
		c = HH(c, d, a, b, data[11], 16, 0x6d9d6122);
		b = HH(b, c, d, a, data[14], 23, 0xfde5380c);
		a = HH(a, b, c, d, data[ 1], 4, 0xa4beea44);
		d = HH(d, a, b, c, data[ 4], 11, 0x4bdecfa9);
		c = HH(c, d, a, b, data[ 7], 16, 0xf6bb4b60);
		b = HH(b, c, d, a, data[10], 23, 0xbebfbc70);
		a = HH(a, b, c, d, data[13], 4, 0x289b7ec6);
		d = HH(d, a, b, c, data[ 0], 11, 0xeaa127fa);
		c = HH(c, d, a, b, data[ 3], 16, 0xd4ef3085);
		b = HH(b, c, d, a, data[ 6], 23, 0x04881d05);
		a = HH(a, b, c, d, data[ 9], 4, 0xd9d4d039);
		d = HH(d, a, b, c, data[12], 11, 0xe6db99e5);
		c = HH(c, d, a, b, data[15], 16, 0x1fa27cf8);
		b = HH(b, c, d, a, data[ 2], 23, 0xc4ac5665);

		// round 4
		a = II(a, b, c, d, data[ 0], 6, 0xf4292244);
		d = II(d, a, b, c, data[ 7], 10, 0x432aff97);
		c = II(c, d, a, b, data[14], 15, 0xab9423a7);
		b = II(b, c, d, a, data[ 5], 21, 0xfc93a039);
		a = II(a, b, c, d, data[12], 6, 0x655b59c3);
		d = II(d, a, b, c, data[ 3], 10, 0x8f0ccc92);
		c = II(c, d, a, b, data[10], 15, 0xffeff47d);
		b = II(b, c, d, a, data[ 1], 21, 0x85845dd1);
		a = II(a, b, c, d, data[ 8], 6, 0x6fa87e4f);
		d = II(d, a, b, c, data[15], 10, 0xfe2ce6e0);
		c = II(c, d, a, b, data[ 6], 15, 0xa3014314);
		b = II(b, c, d, a, data[13], 21, 0x4e0811a1);
		a = II(a, b, c, d, data[ 4], 6, 0xf7537e82);
		d = II(d, a, b, c, data[11], 10, 0xbd3af235);
		c = II(c, d, a, b, data[ 2], 15, 0x2ad7d2bb);
		b = II(b, c, d, a, data[ 9], 21, 0xeb86d391);
		// Additions wrap mod 2^32 through int overflow, which MD5 relies on.
		digest[0] += a;
		digest[1] += b;
		digest[2] += c;
		digest[3] += d;
	}


	/*****************************************************************
	 * Module description: Convert bytes to ints. Used to convert data 
	 * 				into a form suitable for transform
	 *
	 * @param in Input byte array
	 * @param iOfs Offset into byte array
	 * @param out Ouput data array
	 * @param oOfs Offset into output array
	 * @param len Number of ints to produce
     */
	private static void byte2int (byte[] in, int iOfs, int[] out, int oOfs, int len) {
		while (len-- > 0) {
			// Little-endian assembly; masking each byte with 0xff prevents sign extension from
			// spreading ones into the upper bits.
			out[oOfs++] = (in[iOfs++] & 0xff)
                                | (in[iOfs++] & 0xff) << 8
                                | (in[iOfs++] & 0xff) << 16
                                | (in[iOfs++] & 0xff) << 24;
		} 
	}


	/*****************************************************************
	 * Module description: Convert ints to bytes. Used to convert the
	 * 				digest state into the output bytes
	 *
	 * @param in Input int array
	 * @param iOfs Offset into int array
	 * @param out Ouput data array
	 * @param oOfs Offset into byte array
	 * @param len Number of ints to convert
	 */
	private static void int2byte (int[] in, int iOfs, byte[] out, int oOfs, int len) {

		while (len-- > 0) {
			int tmp = in[iOfs++];
			// Lowest byte first, the reverse of byte2int.
			out[oOfs++] = (byte)tmp;
			out[oOfs++] = (byte)(tmp >>> 8);
			out[oOfs++] = (byte)(tmp >>> 16);
			out[oOfs++] = (byte)(tmp >>> 24);
		}
	}
}
