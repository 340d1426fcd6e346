package com.torbetix.protocols;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class Base64CodecTest {

    @Test
    void roundTripThroughCodecStreams() throws Exception {
        byte[] data = "Hello, merchant \u00a3 world!\n".getBytes("ISO-8859-1");

        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        EncodingOutputStream eo = new EncodingOutputStream(encoded, new Base64Codec());
        eo.write(data);
        eo.close();
        assertEquals("SGVsbG8sIG1lcmNoYW50IKMgd29ybGQhCg==", encoded.toString("ISO-8859-1").trim());

        DecodingInputStream di = new DecodingInputStream(new ByteArrayInputStream(encoded.toByteArray()), new Base64Codec());
        assertArrayEquals(data, di.readAllBytes());
    }
}
