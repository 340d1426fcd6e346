package com.torbetix.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * UtilInputStream. This Filter Stream implements a FilterInputStream.
 * Useful if you need to set a limit on how much data can be read from a stream
 * (e.g. for Content-Length-limited HTTP data).
 * Also provides additional features:
 * o  The "readLine" method to allows reading to line termination sequence,
 *    which works properly with a variety of terminators.
 * o  The "setIdleTimeout" method enable applications to specify maximum
 *    idle durations during read operations.
 * o  The read methods throw IOException when quiet timeout has expired.
 *    This same exception is thrown even if some data has already been read.
 * o  The pushback method can be used to return data to the input.
 * o  The "available" method returns the remaining bytes of the read limit.
 */
public class UtilInputStream extends FilterInputStream {
    public static String RCS_REVISION = "$Revision: 1.12 $";

    /**
     * Reused by read() so no one-byte array is allocated per call; read() is synchronized, so
     * callers do not share it mid-use.
     */
    private byte[] singleByte = new byte[1];

    /**
     * Line-ending state kept between readLine calls: the last terminator seen, and whether a CR LF
     * pair has been met.
     */
    private byte prev_nl;
    private boolean crlf = false;

    /**
     * Remaining bytes allowed from the underlying stream, or -1 for no limit. A value of 0 makes
     * reads report end of data even when the stream has more.
     */
    private int readMax = -1;
    private int markedReadMax = -1;

    /**
     * Useful for where we wish to "pushback" data which have been
     * read on an input stream. This is particularly useful where
     * it's necessary to process the first part of some data in
     * order to determine how/by whom it should be processed, but
     * the process doesn't include consuming the preliminary part
     * of the data.  Pushed-back data is output by subsequent reads
     * before data is pulled in afresh from the original stream.
     *
     * Buffer and size control data structures for the pushback option.
     */
    private static int pushbackIncrement = 32;
    /**
     * Pushed-back bytes sit at the tail of this array, in the last pushbackSize positions. The
     * next byte to read is at index length - pushbackSize.
     */
    private byte[] pushbackBuffer = new byte[pushbackIncrement];
    private int pushbackSize = 0;

    /**
     * Sets a maximum time quiet period during which no data is received.
     * This timeout is set to 0 by default, and a read will only generate an
     * exception if the input stream returns an exception.
     *
     * Timeout set by user
     */
    private long timeoutPeriod = 0;
    /**
     * Deadline in milliseconds for the current quiet spell, or 0 while no spell is being timed.
     */
    private long timeout = 0;

    /**
     * Construct a UtilInputStream from the input stream
     * supplied as a parameter.
     *
     * @param stream input stream on which data should be read.
     *
     */
    public UtilInputStream (InputStream stream) {
        super (stream);
    }

    /**
     * Construct a UtilInputStream from the input stream
     * supplied as a parameter, and associating with this
     * stream a read limit - the number of remaining
     * bytes allowed to be read.
     * Where no read limit is to be imposed, any negative value of readMax
     * is valid, this parameter will be taken to mean "-1"
     *
     * @param stream input stream on which data should be read.
     * @param readMax read limit - bytes to be read before EOF is
     * faked
     */
    public UtilInputStream (InputStream stream, int readMax) {
        super (stream);
        // Every negative limit collapses to -1, so the single -1 checks elsewhere cover them all.
        if (readMax < 0)
            readMax = -1;
        this.readMax = readMax;
    }

    /**
     * Method to return remaining bytes of data expected.
     * If this returns -1, the number of bytes is unknown.
     */
    public int getRemainingBytes() {
        return readMax;
    }

    /**
     * Return the remaining readMax of content, or -1 if
     * no read limit is set.
     */
    public int available()
            throws IOException
    {
        // This is the remaining limit, not the count the underlying stream could deliver without
        // blocking; -1 means unlimited.
        int remain = readMax;

        if (readMax != -1) {
            // Still call the underlying available so that problems
            // on the stream are reported; its result is not used.
            super.available();
        }

        return remain;
    }

    /**
     * Set idle timeout - maximum time to wait without
     * receiving any data. 0 = wait forever.
     */
    public void setIdleTimeout(long period) {
        // Negative periods become 0, which turns the idle check off.
        timeoutPeriod = (period > 0) ? period : 0;
    }

    /**
     * Report timeout period
     */
    public long getIdleTimeout() {
        return timeoutPeriod;
    }

    /**
     * Read a character from the input stream - always returns
     * -1 on error condition.
     */
    synchronized public int read ()
            throws IOException
    {
        int retVal = -1;
        int count = read(singleByte, 0, 1);
        if (count == 1) {
            // Got a byte proceed
            retVal = singleByte[0];
            // Java bytes are signed, so 0xFF arrives as -1 and would look like end of data. Adding
            // 256 gives 255, keeping results in 0 to 255.
            if (retVal < 0)
                // Map byte to 0-255
                retVal = retVal + 256;
        }
        return retVal;
    }

    /**
     * Read data to fill the supplied buffer.
     * If timeout period is specified, the read fails when
     * a no-data quiet period lasts too long.
     *
     * @param destBuffer bytes array to which data are copied
     *
     * @return bytesRead the number of bytes read from the input.
     *
     * @exception IOException if there are problems reading data
     * from the input.
     */
    public int read (byte[] destBuffer)
            throws IOException
    {
        return read (destBuffer, 0, destBuffer.length);
    }

    /**
     * Read data to the buffer supplied. The method keeps reading
     * until the requested amount of data has been transferred,
     * end of data is reached, or the idle timeout expires.
     *
     * @param destBuffer bytes array to which data are copied
     * @param offset offset into destination to start reading data
     * @param length amount of data to be read.
     *
     * @return bytesRead the number of bytes read from the input -
     * zero or more on success; -1 if no data are available
     *
     * @exception IOException if there are problems reading data
     * from the input - including if timeout expires
     */
    public int read (byte[] destBuffer, int offset, int length)
            throws IOException
    {
        int totalRead = 0;
        // A zero length passes these checks and returns 0 without touching the stream.
        if ( (destBuffer == null) ||
                (offset < 0) ||
            (length < 0) ||
            ( (offset + length) > destBuffer.length) )
            throw new IOException ("Invalid destination buffer parameters");

        timeout = 0;

        // Read the data
        while (length > 0) {
            // Each pass adds to the result, so the call returns only when the buffer is full, data
            // ends, or the idle deadline passes.
            int transferred = readData(destBuffer, offset, length);
            if (transferred < 0) {
                // We had read to terminator before encountering invalid data,
                // so return total read - if any - or -1 to indicate EOF
                totalRead = (totalRead > 0) ? totalRead : -1;
                break;
            }

            if (transferred > 0) {
                // Moved on offset and count, and reset the idle timer
                offset += transferred;
                length -= transferred;
                totalRead += transferred;
                timeout = 0;
            }
            else {
                // Didn't transfer anything: start or check the idle timer.
                if (timeout == 0 && timeoutPeriod > 0)
                    timeout = System.currentTimeMillis() + timeoutPeriod;
                // Example: with a period of 5000, the first empty pass sets the deadline 5 s
                // ahead, and any arriving byte resets it to 0. Only a spell of more than 5 s
                // without a byte throws, even if earlier bytes were already copied.
                if (timeout > 0 && System.currentTimeMillis() > timeout) {
                    throw new IOException ("Read timed out - quiet period too long");
                }
            }
        }
        return totalRead;
    }

    /**
     * The readData method does the actual reading of data from the
     * original input stream - extracted from the overridden read methods
     * so there's only one occurrence of the read code.  This method
     * will simply make a single READ attempt - but first, it will
     * check the "pushback" buffer," to see if there's any data which
     * has been pushed back...
     *
     * @return transferred number of bytes transferred, or -1 at end of data
     */
    private int readData (byte[] destBuffer, int offset, int length)
            throws IOException
    {
        int transferred = 0;
        int pushbackRead = 0;

        synchronized (this)
        {
            // First, if there's push-back data, pull that in...
            if (pushbackSize > 0) {
                // Pull in as much as there is to read, up to
                // the space we've got in the destination...

                // if amount required is bigger, use full pushback
                pushbackRead = pushbackSize;

                if (pushbackRead > length) {
                    pushbackRead = length;
                }

                // The oldest bytes of the tail region are taken first, so a partial take leaves
                // the rest in order for the next read.
                System.arraycopy (pushbackBuffer, pushbackBuffer.length - pushbackSize, destBuffer, offset, pushbackRead);

                // Adjust for what we've read...
                offset += pushbackRead;
                pushbackSize -= pushbackRead;
                length -= pushbackRead;
            }
        }

        // Pushed-back bytes are not deducted from readMax; only bytes pulled from the underlying
        // stream are. With readMax 10, reading 4 leaves 6, and pushing those 4 back lets the next
        // read return them plus up to 6 more.
        if (length > 0) {
            // Only read data when we've still got space...
            if (readMax != -1) {
                // readMax == 0 (ie we read ALL the data) is validly
                // handled (rejected) by the "if" statement.
                // Fine adjust the amount of data we try to read -
                // can't read more than we expect!
                if (length > readMax)
                    length = readMax;
            }

            // With the limit used up, -1 is reported without calling the underlying stream.
            if (length > 0) {
                transferred = super.read(destBuffer, offset, length);
                if ( (readMax != -1) && (transferred > 0)) {
                    // Now readMax = readMax - transfered.
                    readMax -= transferred;
                }
            }
            else
                transferred = -1;
        }

        // Check for pushback data amount: it may have caused the difference
        // between an -1 end of data + this result, or not...

        if (pushbackRead > 0) {
            // If we read from the pushback buffer we mustn't return just
            // -1 to indicate EOF...
            transferred = (transferred > 0) ? transferred : 0;
            // Pushed-back bytes turn an end-of-data -1 into a positive count, so a false end never
            // hides them.
            transferred += pushbackRead;
        }

        return transferred;
    }

    /**
     * Push back data read from stream - so "unknown" data isn't lost.
     */
    public void pushback (byte[] data, int offset, int length)
            throws IOException
    {
        // A null array is ignored.
        if (data != null) {
            // verify and process the buffer...
            if ( (offset < 0) ||
                    (length <= 0) ||
                    ( (offset + length) > data.length) )
                throw new IOException ("Invalid buffer to push back");

            // Get this synchronised, as we want to monitor the pushBack
            // stream...
            synchronized (this) {
                // Growth is in 32-byte steps. With 32 slots, 30 in use and 10 more pushed, 40 are
                // needed and the array grows to 64.
                if (length + pushbackSize > pushbackBuffer.length) {
                    int bufferSize = pushbackBuffer.length;
                    while (bufferSize < length + pushbackSize)
                        bufferSize += pushbackIncrement;

                    // Increase the buffer
                    byte[] tempBuffer = new byte[bufferSize];
                    // Old data moves to the tail of the new array so the tail layout still holds.
                    System.arraycopy(pushbackBuffer, pushbackBuffer.length - pushbackSize, tempBuffer, tempBuffer.length - pushbackSize, pushbackSize);
                    pushbackBuffer = tempBuffer;
                }

                // New data goes just in front of what is already waiting, so it is read first:
                // pushing "ab" then "cd" reads back as "cdab".
                pushbackSize += length; // increase the size of the buffer

                // And copy the new data into the new space...
                System.arraycopy (data, offset, pushbackBuffer, pushbackBuffer.length - pushbackSize, length);
            }
        }
    }

    /**
     * Read a string from the stream up to the next newline.  Since we
     * support reading from streams which may have different message separators,
     * we are somewhat subject to anomalies in the processing of messages.
     * For example, if we receive a message through a stream with form
     *   bodycontent1<CR>
     *   bodycontent2<CR><LF><LF>
     * we might find we don't report the <LF> shown here.  We should really track
     * the message and ensure that the <LF><LF> separator isn't confused with a
     * prefixed <CR> too.
     *
     */
    public String readLine()
            throws IOException
    {
        byte[] buffer = new byte[1];
        StringBuffer line = null;

        // A line cut off by end of data is returned without a terminator. Null comes only when
        // data ends before any byte of a line.
        while (read(buffer) != -1)
            // End of line - or line beginning if current line is empty
        {
            if (line == null) {
                // A LF right after a line that ended in CR completes that CR LF pair. It is
                // dropped rather than read as an empty line, and CR LF mode is switched on.
                if (prev_nl == '\r' && buffer[0] == '\n') {
                    crlf = true;  // We are in a <CR><LF> sequence
                    continue; // Ignore the LF and try next character
                }
                else {
                    // Start a new line buffer
                    line = new StringBuffer (256);
                }
            }
            if (buffer[0] == '\r') {
                // If it is a <CR><LF> pair, swallow the <LF>; push back anything else.
                if (crlf && read(buffer) != -1 && buffer[0] != '\n') {
                    pushback(buffer, 0, 1);
                    buffer[0] = '\r';
                }
                // prev_nl becomes LF when the pair was consumed, so a blank line after CR LF is
                // still reported.
                prev_nl = buffer[0];
                break;
            }
            if (buffer[0] == '\n') {
                prev_nl = buffer[0];
                break;
            }
            // NB: This encoding is more or less ok for casual purposes,
            // but if the input includes non-ISO-8859-1 chars, they'll be rendered
            // as unknown (black box) characters...  For example "Latin-2" characters
            // aren't expected to be transferred with the same names as in ISO-8859-1...
            line.append(new String(buffer,"ISO-8859-1"));
        }

        if (line == null) {
            return null;
        }
        else {
            return line.toString();
        }
    }

    /**
     * This version of the object is not designed to cope with
     * mark/reset operations.
     */
    public boolean markSupported() {
        return false;
    }

    /**
     * Does nothing; markSupported reports false and reset always throws.
     */
    public void mark(int readlimit) {
    }

    public void reset()
            throws IOException {
        throw new IOException ("UtilInputStream doesn't support marking");
    }
}
