/*
 * Sends an HTTPRequest over TLS to a one-shot server on the loopback address. It then checks the
 * parsed status, one header and the text content. The server's key pair is made at test time by
 * the JDK's keytool in a temporary folder, and that context becomes the JVM default before the
 * request is sent.
 */
package com.torbetix.protocols;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.torbetix.protocols.http.HTTPRequest;
import com.torbetix.protocols.http.HTTPResponse;
import com.torbetix.protocols.mime.TextPart;

class TimedSocketConnectTest {

    @TempDir
    Path dir;

    /** A TLS context whose key (made now with keytool) the JDK's default factory also trusts. */
    SSLContext loopbackTls() throws Exception {
        Path file = dir.resolve("server.p12");
        // keytool runs as a child process and writes a PKCS#12 store into the temporary folder. A
        // nonzero exit code fails the test before any socket is opened. A validity of one day is
        // enough for a single run.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "1",
                "-keystore", file.toString(), "-storepass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance(file.toFile(), "changeit".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store serves as both key and trust material, so this context trusts the
        // server's self-signed certificate.
        trust.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // This changes what SSLContext.getDefault() returns for every later caller in the JVM, not
        // only for this test.
        SSLContext.setDefault(tls);
        return tls;
    }

    @Test
    void secureRequestReadsTheResponseOfALoopbackTlsServer() throws Exception {
        // Port 0 asks for any free port, read back later with getLocalPort. A backlog of 1
        // suffices for the single client.
        try (SSLServerSocket server = (SSLServerSocket) loopbackTls().getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread serving = new Thread(() -> {
                try (Socket client = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
                    // Reads request lines until the empty line that ends the headers. Nothing past
                    // the headers is read before the reply is sent.
                    while (!in.readLine().isEmpty()) {
                    }
                    OutputStream out = client.getOutputStream();
                    // Content-Length 8 matches the eight bytes of "accepted", and the socket is
                    // closed when the try block ends.
                    out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nX-Paid: yes\r\n"
                            + "Content-Length: 8\r\n\r\naccepted").getBytes("ISO-8859-1"));
                    out.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            serving.start();

            HTTPRequest request = new HTTPRequest(HTTPRequest.SECURE, "localhost", server.getLocalPort());
            request.setConnectionTimeout(5000);
            request.setPath("/callback");
            HTTPResponse response = request.send();
            // Joining before the asserts ensures the server thread has finished, so any stack
            // trace it prints appears before the assertion results.
            serving.join();
            assertEquals(200, response.getStatus());
            assertEquals("yes", response.getHeaderValue("X-Paid"));
            assertEquals("accepted", ((TextPart) response.getContent()).getText());
        }
    }
}
