package com.torbetix.io;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 * UtilReader. This Filter Stream implements a FilterReader.
 * Useful if you need to set a limit on how much data can be read from a stream
 * (e.g. for Content-Length-limited HTTP data).
 * Also provides additional features:
 * o  The "readLine" method to allows reading to line termination sequence,
 *    which works properly with a variety of terminators.
 * o  The pushback method can be used to return data to the input.
 * o  The "available" method returns the remaining bytes of the read limit.
 */
public class UtilReader extends FilterReader
{
    public static String RCS_REVISION = "$Revision: 1.5 $";

    /**
     * Reused by read() so no new array is made per call; read() is synchronized.
     */
    private char[] singleChar = new char[1];

    /**
     * Line-ending state kept between readLine calls, as in UtilInputStream.
     */
    private char prev_nl;
    private boolean crlf = false;

    /**
     * Remaining chars allowed from the underlying Reader, or -1 for no limit. The limit counts
     * chars, not bytes.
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
     * Pushed-back chars occupy the last pushbackSize slots, with the next char to read at index
     * length - pushbackSize.
     */
    private char[] pushbackBuffer = new char[pushbackIncrement];
    private int pushbackSize = 0;


    /**
     * Construct a UtilReader from the Reader
     * supplied as a parameter.
     *
     * @param reader input stream on which data should be read.
     *
     */
    public UtilReader (Reader reader)
    {
        super (reader);
    }

    /**
     * Construct a UtilReader from the Reader
     * supplied as a parameter, and associating with this
     * stream a read limit - the number of remaining
     * bytes allowed to be read.
     * Where no read limit is to be imposed, any negative value of readMax
     * is valid, this parameter will be taken to mean "-1"
     *
     * @param reader input stream on which data should be read.
     * @param readMax read limit - bytes to be read before EOF is
     * faked
     */
    public UtilReader(Reader reader, int readMax)
    {
        super (reader);
        // Every negative limit becomes -1.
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
        // Reports the remaining limit without consulting the underlying Reader; -1 means
        // unlimited.
        return readMax;
    }

    /**
     * Read a character from the input stream - always returns
     * -1 on error condition.
     */
    synchronized public int read()
        throws IOException
    {
        int retVal = -1;
        int count = read(singleChar, 0, 1);

        // Chars are unsigned, so no mapping is needed: every value from 0 to 65535 stays distinct
        // from the -1 end marker.
        if (count == 1) // Got a byte proceed
            retVal = singleChar[0];

	return retVal;
    }

    /**
     * Read data to fill the supplied buffer.
     *
     * @param destBuffer bytes array to which data are copied
     *
     * @return bytesRead the number of bytes read from the input.
     *
     * @exception IOException if there are problems reading data
     * from the input.
     */
    public int read(char[] destBuffer)
        throws IOException
    {
        return read(destBuffer, 0, destBuffer.length);
    }

    /**
     * Read data to the buffer supplied. The method keeps reading
     * until the requested amount of data has been transferred
     * or end of data (or the read limit) is reached.
     *
     * @param destBuffer bytes array to which data are copied
     * @param offset offset into destination to start reading data
     * @param length amount of data to be read.
     *
     * @return bytesRead the number of bytes read from the input -
     * zero or more on success; -1 if no data are available
     *
     * @exception IOException if there are problems reading data
     * from the input
     */
    public int read(char[] destBuffer, int offset, int length)
        throws IOException
    {
        int totalRead = 0;

        // A zero length passes these checks and returns 0.
        if ((destBuffer == null) ||
            (offset < 0) ||
            (length < 0) ||
            ((offset + length) > destBuffer.length))
            throw new IOException("Invalid destination buffer parameters");

        // Read the data
        while (length > 0) {
            // Unlike UtilInputStream there is no idle timeout; the loop ends only when the buffer
            // is full or data ends.
            int transferred = readData(destBuffer, offset, length);

            if (transferred < 0) {
                // We had read to terminator before encountering invalid data,
                // so return total read - if any - or -1 to indicate EOF
                totalRead = (totalRead > 0) ? totalRead : -1;
                break;
            }

            offset += transferred;
            length -= transferred;
            totalRead += transferred;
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
     * @return transferred number of chars transferred, or -1 at end of data
     */
    private int readData(char[] destBuffer, int offset, int length)
        throws IOException
    {
        int transferred = 0;
        int pushbackRead = 0;

        synchronized(this)
        {
            // First, if there's push-back data, pull that in...

            if (pushbackSize > 0) {
                // Pull in as much as there is to read, up to
                // the space we've got in the destination...

                // if amount required is bigger, use full pushback
                pushbackRead = pushbackSize;
                if (pushbackRead > length)
                    pushbackRead = length;

                // The oldest of the pushed-back chars are taken first.
                System.arraycopy(pushbackBuffer,
                                 pushbackBuffer.length - pushbackSize,
                                 destBuffer,
                                 offset,
                                 pushbackRead);

                // Adjust for what we've read...
                offset += pushbackRead;
                pushbackSize -= pushbackRead;
                length -= pushbackRead;
            }
        }

	if (length > 0) {
            // Fine adjust the amount of data we try to read - can't read
            // more than we expect! Pushed-back data was charged when first read.
            if ((readMax != -1) && (length > readMax))
                length = readMax;

            // When the limit is used up, -1 is reported without calling the underlying Reader.
            // Example: with readMax 3, a 10-char request reads at most 3 chars and leaves readMax
            // at 0.
            if (length > 0) {
                transferred = super.read(destBuffer, offset, length);
                if ((readMax != -1) && (transferred > 0))
                    readMax -= transferred;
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
            // Pushed-back chars keep an end-of-data -1 from hiding them.
            transferred += pushbackRead;
        }

	return transferred;
    }

    /**
     * Push back data read from stream - so "unknown" data isn't lost.
     */
    public void pushback(char[] data, int offset, int length)
        throws IOException
    {
        // A null array is ignored.
        if (data != null) {
            // verify and process the buffer...
            if ((offset < 0) || (length <= 0)
                || ((offset + length) > data.length)) {

                throw new IOException("Invalid buffer to push back");
            }

            // Get this synchronised, as we want to monitor the pushBack
            // stream...
            synchronized(this)
                {
                    // Grows in 32-char steps and moves the old data to the tail of the new array.
                    if (length + pushbackSize > pushbackBuffer.length) {
                        int bufferSize = pushbackBuffer.length;
                        while (bufferSize < (length + pushbackSize)) {
                            bufferSize += pushbackIncrement;
                        }

                        // Increase the buffer
                        char[] tempBuffer = new char[bufferSize];
                        System.arraycopy(pushbackBuffer,
                                         pushbackBuffer.length - pushbackSize,
                                         tempBuffer,
                                         tempBuffer.length - pushbackSize,
                                         pushbackSize);

                        pushbackBuffer = tempBuffer;
                    }

                    // New chars go in front of those already waiting, so the last push is read
                    // first.
                    pushbackSize += length; // increase the size of the buffer

                    // And copy the new data into the new space...
                    System.arraycopy(data,
                                     offset,
                                     pushbackBuffer,
                                     pushbackBuffer.length - pushbackSize,
                                     length);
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
        char[] buffer = new char[1];
        StringBuffer line = null;

        // Null is returned only when data ends before a line starts. A line cut off by end of data
        // is returned without a terminator.
        while (read(buffer) != -1)
        // End of line - or line beginning if current line is empty
            {
                if (line == null) {
                    // A LF just after a CR-ended line completes the pair. It is dropped, and CR LF
                    // mode is turned on.
                    if (prev_nl == '\r' && buffer[0] == '\n') {
                        crlf = true;  // We are in a <CR><LF> sequence
                        continue; // Ignore the LF and try next character
                    }
                    else { // Start a new line buffer
                        line = new StringBuffer(256);
                    }
                }
                if (buffer[0] == '\r') {
                    // If it is a <CR><LF> pair, swallow the <LF>; push back anything else.
                    if (crlf && read(buffer) != -1 && buffer[0] != '\n') {
                        pushback(buffer, 0, 1);
                        buffer[0] = '\r';
                    }
                    // prev_nl becomes LF once the pair is consumed, so a blank line that follows
                    // is still reported.
                    prev_nl = buffer[0];
                    break;
                }
                if (buffer[0] == '\n') {
                    prev_nl = buffer[0];
                    break;
                }
                // Appends the single char the one-element array holds.
                line.append(buffer);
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
    public boolean markSupported()
    {
        return false;
    }

    /**
     * Does nothing; markSupported is false and reset always throws.
     */
    public void mark(int readlimit)
    {
    }

    public void reset()
        throws IOException
    {
        throw new IOException("UtilReader doesn't support marking");
    }
}
