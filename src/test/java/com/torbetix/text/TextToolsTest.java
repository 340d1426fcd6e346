/*
 * Checks CSV quoting in both directions and round trips through CommonEscapeCodec. row() renders a
 * StringList as bracketed fields, so empty rows and embedded newlines are visible in one string.
 */
package com.torbetix.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

import com.torbetix.io.UtilInputStream;
import com.torbetix.util.StringList;

class TextToolsTest {

    private static String row(StringList l) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < l.size(); i++) b.append('[').append(l.at(i)).append(']');
        return b.toString();
    }

    @Test
    void csvWritesAndReadsQuotedFields() throws Exception {
        String line = CSV.toLine(new String[] {"a", "x,\"y\"\nz", "q"});
        // Fields holding a comma, quote or newline are wrapped in quotes with inner quotes
        // doubled; a and q stay bare.
        assertEquals("a,\"x,\"\"y\"\"\nz\",q", line);
        // After the quoted row, the input adds a CRLF ending, an empty line and a final row to
        // cover each kind of row break.
        CSV csv = new CSV(new UtilInputStream(new ByteArrayInputStream((line + "\r\n\nlast\n").getBytes("ISO-8859-1"))));
        assertEquals("[a][x,\"y\"\nz][q]", row(csv.nextLine()));
        // The empty line reads as a row with one empty field.
        assertEquals("[]", row(csv.nextLine()));
        assertEquals("[last]", row(csv.nextLine()));
        // the final newline ends the last row; it does not start another
        assertNull(csv.nextLine());
    }

    @Test
    void commonEscapeCodecRoundTrips() throws Exception {
        CommonEscapeCodec codec = new CommonEscapeCodec();
        byte[] plain = "a\tb\nc\\d\re".getBytes("ISO-8859-1");
        byte[] escaped = codec.encode(plain);
        // Tab, newline, backslash and CR each become a two-character escape. The backslash itself
        // is doubled, so decode can tell it from the start of an escape.
        assertEquals("a\\tb\\nc\\\\d\\re", new String(escaped, "ISO-8859-1"));
        assertEquals(new String(plain, "ISO-8859-1"), new String(codec.decode(escaped), "ISO-8859-1"));
    }
}
