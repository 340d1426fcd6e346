/*
 * Runs HTTPRequest, HTTPResponse and CookieStore against a JDK HttpServer on the loopback
 * interface. The server echoes each request back as one text line, so a test can compare what the
 * client actually sent. Each test gets a fresh server from startServer and stops it in stopServer.
 * The cookie case chains two requests: the Set-Cookie of the first reply goes through CookieStore
 * into the second. The last test makes no network call and checks that an Accept-Language value
 * rebuilt after an edit parses back with the new entry.
 */
package com.torbetix.protocols.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import com.torbetix.util.StringList;

class HttpClientTest {

    private HttpServer server;
    private String host;
    private int port;

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 lets the system pick a free port and a backlog of 0 takes the default, so the
        // real host and port are only known once the server has started.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Echoes what it got: method, path, query, Cookie, the type of a POST and its body;
        // parameters are sorted, as the client keeps no order
        server.createContext("/", ex -> {
            // ISO-8859-1 maps every byte to one char, so the body echoes byte for byte; an empty
            // body, as in a GET, drops the type and body parts from the echo.
            String body = new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1");
            String echo = ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath()
                    + " q=" + sorted(ex.getRequestURI().getRawQuery())
                    + " cookie=" + ex.getRequestHeaders().getFirst("Cookie")
                    + (body.isEmpty() ? "" : " type=" + ex.getRequestHeaders().getFirst("Content-Type")
                    + " body=" + sorted(body));
            byte[] out = echo.getBytes("ISO-8859-1");
            ex.getResponseHeaders().add("Content-Type", "text/plain");
            ex.getResponseHeaders().add("X-Echo", "yes");
            ex.getResponseHeaders().add("Set-Cookie", "session=abc123; path=/");
            // The length is the exact byte count of the echo, so the reply has a fixed length
            // rather than being chunked.
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        host = server.getAddress().getHostString();
        port = server.getAddress().getPort();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    private static String sorted(String params) {
        // Splitting on & and sorting through a TreeSet gives a stable order, so "b=2&a=1" becomes
        // "a=1&b=2"; identical pairs would collapse into one, and null stays null so an absent
        // query shows as q=null.
        return params == null ? null : String.join("&", new TreeSet<>(Arrays.asList(params.split("&"))));
    }

    private static String body(HTTPResponse response) throws Exception {
        return new String(response.getContent().getInputStream().readAllBytes(), "ISO-8859-1");
    }

    @Test
    void getWithParametersAndCookieSentBack() throws Exception {
        HTTPRequest request = new HTTPRequest(host, port);
        request.setURL("/shop/item?id=7");
        request.addParameter("name", "a b&c");
        HTTPResponse response = request.send();

        assertEquals(HTTPResponse.OK, response.getStatus());
        assertEquals("yes", response.getHeaderValue("X-Echo"));
        // The query from the URL and the added parameter end up in one query string, with the
        // space encoded as + and & as %26, so "a b&c" arrives as a+b%26c.
        assertEquals("GET /shop/item q=id=7&name=a+b%26c cookie=null", body(response));

        CookieStore cookies = new CookieStore();
        // The cookie is stored against the first request's host and port, which is why the next
        // request to that address carries session=abc123 without the path attribute.
        cookies.setFrom(response, request.getHostAndPort());
        HTTPRequest next = new HTTPRequest(host, port);
        next.setPath("/shop/basket");
        cookies.addTo(next);
        assertEquals("GET /shop/basket q=null cookie=session=abc123", body(next.send()));

        HTTPRequest root = new HTTPRequest();
        // The no-argument constructor has no host, so host and port come from this URL; with no
        // path before the query, / is sent.
        root.setURL("http://" + host + ":" + port + "?id=8");
        assertEquals("GET / q=id=8 cookie=null", body(root.send()));
    }

    @Test
    void postFormBody() throws Exception {
        HTTPRequest request = new HTTPRequest(host, port);
        request.setPath("/pay");
        request.setMethod(HTTPRequest.POST);
        request.addParameter("amount", "12.50");
        request.addParameter("note", "two words");
        HTTPResponse response = request.send();

        assertEquals(200, response.getStatus());
        // A POST carries its parameters form-encoded in the body instead of the query, so q is
        // null.
        assertEquals("POST /pay q=null cookie=null type=application/x-www-form-urlencoded"
                + " body=amount=12.50&note=two+words", body(response));
    }

    @Test
    void acceptLanguageValueFollowsEdits() throws Exception {
        HTTPHeaders headers = new HTTPHeaders();
        headers.setValue(HTTPHeaders.ACCEPT_Language, "fr;q=0.5, en-gb");
        AcceptLanguageField languages = headers.getAcceptableLanguages();
        // en-gb has no q, so it takes the standard default weight of 1 and beats fr at 0.5; the
        // region comes back in upper case.
        assertEquals("en-GB", languages.getPreferredLanguage());
        // Reading the value before the field changes means the check below shows a later getValue
        // reflecting the added language, not the text seen here.
        headers.getValue(HTTPHeaders.ACCEPT_Language); // read before the edit
        languages.addSelection("de").setWeighting(0.8f);

        HTTPHeaders received = new HTTPHeaders();
        received.setValue(HTTPHeaders.ACCEPT_Language, headers.getValue(HTTPHeaders.ACCEPT_Language));
        StringList order = received.getAcceptableLanguages().getLanguages();
        assertEquals(3, order.size());
        // Parsed from the rebuilt text, de at 0.8 falls between en-GB at 1 and fr at 0.5, so it is
        // second in the weighted order.
        assertEquals("de", order.at(1));
    }
}
