/*
 * Tests that the codecs round-trip data through the stream wrappers. Bytes are encoded by an
 * encoding input stream and restored by a decoding output stream, and characters go through
 * encoding and decoding writers and readers. Malformed input or invalid tokens must raise the
 * codec, invalid-token or parse exception.
 */
package com.torbetix.protocols;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

import com.torbetix.io.UtilInputStream;
import com.torbetix.protocols.http.URLEncodedCodec;
import com.torbetix.protocols.http.URLParameters;

class CodecStreamsTest {

    /**
     * One-element quote set shared by the QuotingCodec cases.
     */
    private static final char[] QUOTES = { '"' };

    @Test
    void byteCodecsRoundTripThroughEncodingInputAndDecodingOutputStreams() throws Exception {
        // The input holds '=', ';', quotes, a backslash, '%', '&' and a byte above 0x7F, so each
        // codec meets its special cases; ISO-8859-1 maps each char to one byte.
        byte[] data = "amount=12.50; note=\"a \\ b\" & 100% \u00a3".getBytes("ISO-8859-1");
        Codec[] codecs = {
            new Base64Codec(),
            new URLEncodedCodec(),
            new QuotingCodec(QUOTES, '\\'),
            new CodecPipeCodec(new URLEncodedCodec(), new Base64Codec()),
            new CodecInverter(new CodecInverter(new Base64Codec())),
        };
        // Expected output exists only for the first three codecs, so the pipe and the double
        // inverter are checked by round trip alone.
        String[] encodings = {
            "YW1vdW50PTEyLjUwOyBub3RlPSJhIFwgYiIgJiAxMDAlIKM=",
            "amount%3D12.50%3B+note%3D%22a+%5C+b%22+%26+100%25+%A3",
            "\"amount=12.50; note=\\\"a \\\\ b\\\" & 100% \u00a3\"",
        };
        for (int i = 0; i < codecs.length; i++) {
            byte[] encoded = new EncodingInputStream(new ByteArrayInputStream(data), codecs[i]).readAllBytes();
            if (i < encodings.length) {
                assertEquals(encodings[i], new String(encoded, "ISO-8859-1"));
            }
            ByteArrayOutputStream decoded = new ByteArrayOutputStream();
            DecodingOutputStream out = new DecodingOutputStream(decoded, codecs[i]);
            out.write(encoded);
            // The decoded bytes are read only after close, so the assertion also covers anything
            // written at close.
            out.close();
            // The codec's class name is the failure message, which tells the loop's cases apart.
            assertArrayEquals(data, decoded.toByteArray(), codecs[i].getClass().getName());
        }
    }

    @Test
    void charCodecRoundTripsThroughReaderAndWriter() throws Exception {
        StringModifierCodec upper = new StringModifierCodec(new StringModifier() {
            public String modifyString(String s) { return s.toUpperCase(); }
            public String unModifyString(String s) { return s.toLowerCase(); }
        });
        StringWriter encoded = new StringWriter();
        EncodingWriter writer = new EncodingWriter(encoded, upper);
        // CRLF, lone CR and LF all come out as a single LF in the expected text, which is also
        // upper-cased.
        writer.write("first\r\nsecond\rthird\n");
        writer.close();
        assertEquals("FIRST\nSECOND\nTHIRD\n", encoded.toString());

        StringWriter decoded = new StringWriter();
        DecodingWriter back = new DecodingWriter(decoded, upper);
        back.write(encoded.toString());
        back.close();
        // Decoding uses unModifyString, so the text comes back lower-cased with the normalised
        // line endings kept.
        assertEquals("first\nsecond\nthird\n", decoded.toString());

        char[] read = new char[64];
        // The input is lowered by the inner reader and raised again by the outer one; the expected
        // text gains a newline after the last line.
        int n = new EncodingReader(new DecodingReader(new StringReader("A\r\nB\rC"), upper), upper).read(read);
        assertEquals("A\nB\nC\n", new String(read, 0, n));
    }

    @Test
    void malformedInputRaisesTheCodecException() {
        // Rejected Base64 input: a character outside the alphabet, then a five-character input.
        assertThrows(ProtocolCodecException.class, () -> new Base64Codec().decode("QUJD$".getBytes()));
        assertThrows(ProtocolCodecException.class, () -> new Base64Codec().decode("QUJDR".getBytes()));
        // A truncated percent escape and a non-hex digit after '%'.
        assertThrows(ProtocolCodecException.class, () -> new URLEncodedCodec().decode("100%2".getBytes()));
        assertThrows(ProtocolCodecException.class, () -> new URLEncodedCodec().decode("%G0".getBytes()));
        // Without an escape character, text containing the quote cannot be encoded, and this still
        // holds after space is added as a special character.
        assertThrows(ProtocolCodecException.class, () -> new QuotingCodec(QUOTES).encode("say \"hi\"".getBytes()));
        QuotingCodec spaceQuoted = new QuotingCodec(QUOTES);
        spaceQuoted.addSpecialChars(new char[] {' '});
        assertThrows(ProtocolCodecException.class, () -> spaceQuoted.encode("say \"hi\"".getBytes()));
    }

    @Test
    void invalidTokensAndUndecodablePairsRaiseTheParseException() {
        IODelimiter fields = new IODelimiter(";", new UtilInputStream(new ByteArrayInputStream("a<b;c".getBytes())));
        fields.setInvalidSet(new int[] {'<'});
        // '<' is in the invalid set, so reading the token before ';' fails.
        assertThrows(IODelimiterInvalidException.class, () -> fields.getByteToken(IODelimiter.FLAG_EndDataMatches));
        // A bad escape inside a parameter value surfaces as a parse exception.
        assertThrows(ProtocolParseException.class, () -> new URLParameters().parse("a=1&b=%G0".getBytes()));
    }
}
