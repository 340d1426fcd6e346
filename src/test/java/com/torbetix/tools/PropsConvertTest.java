package com.torbetix.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class PropsConvertTest {

    /** Runs the program as from the command line; returns what it printed on stdout and stderr. */
    private static String run(String... args) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream oldOut = System.out, oldErr = System.err, ps = new PrintStream(out, true);
        System.setOut(ps);
        System.setErr(ps);
        try {
            // main is called directly, so it has to return rather than exit the JVM for the
            // finally block to restore the streams.
            PropsConvert.main(args);
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
        return out.toString();
    }

    @Test
    void convertsUtf8FileToEscapedProperties() throws Exception {
        String out = run("samples/messages-utf8.txt", "UTF-8");
        assertTrue(out.contains("greeting=\\u041F\\u0440\\u0438\\u0432\\u0435\\u0442"), out);
        Properties p = new Properties();
        // ü lies within ISO-8859-1, so it loads correctly whether the converter wrote it raw or
        // escaped.
        p.load(new ByteArrayInputStream(out.getBytes("ISO-8859-1")));
        assertEquals("Z\u00fcrich", p.getProperty("city"));
    }

    @Test
    void printsUsageWithoutArguments() {
        assertTrue(run().startsWith("ARGS:"));
    }
}
