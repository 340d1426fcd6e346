/*
 * Checks line reading and pushback in UtilInputStream and UtilReader. Each input mixes lines ended
 * by CRLF, a lone CR and a lone LF.
 */
package com.torbetix.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

class UtilStreamsTest {

    @Test
    void inputStreamPushbackAndReadLine() throws Exception {
        UtilInputStream in = new UtilInputStream(new ByteArrayInputStream("A\r\nB\rC\nD\r\nbody-tail".getBytes("ISO-8859-1")), 14);
        assertEquals("A", in.readLine());
        assertEquals("B", in.readLine());
        assertEquals("C", in.readLine());
        assertEquals("D", in.readLine());
        byte[] four = new byte[4];
        // After 14 bytes (10 for the four lines plus "body") the stream reports end of data,
        // although "-tail" is still in the source. The 14 therefore caps what is read, and bytes
        // pushed back and read again are not counted twice.
        assertEquals(4, in.read(four));
        in.pushback(four, 0, 4);
        assertEquals('b', in.read());
        byte[] rest = new byte[20];
        assertEquals(3, in.read(rest, 0, 3));
        assertEquals("ody", new String(rest, 0, 3, "ISO-8859-1"));
        assertEquals(-1, in.read(rest));
    }

    @Test
    void readerPushbackIsNotChargedTwice() throws Exception {
        // Here 11 chars cover the three lines (7 chars) plus "abcd". Reading "abcd" twice and
        // pushing back "cd" must not use up more of the 11, so readLine gives "cd" and then null
        // while "efgh" stays unread.
        UtilReader in = new UtilReader(new StringReader("A\r\nB\rC\nabcdefgh"), 11);
        assertEquals("A", in.readLine());
        assertEquals("B", in.readLine());
        assertEquals("C", in.readLine());
        char[] four = new char[4];
        assertEquals(4, in.read(four));
        in.pushback(four, 0, 4);
        assertEquals(4, in.read(four));
        assertEquals("abcd", new String(four));
        in.pushback(four, 2, 2);
        assertEquals("cd", in.readLine());
        assertNull(in.readLine());
    }
}
