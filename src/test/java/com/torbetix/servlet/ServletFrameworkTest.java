/*
 * Exercises the servlet framework through CLIServlet, which serves as request, response and
 * session at once, with GreetingServlet as the application. run() sets one request parameter,
 * captures System.out, where the page is written, and restores it in finally. Sessions are found
 * again by id across CLIServlet instances. ServletContext.init binds a request and response pair
 * so that session lookup, the response writer and invalidation can be checked. recording()
 * subclasses CLIServlet to keep the status and headers in a Hashtable for the assertions.
 */
package com.torbetix.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbetix.servlet.example.GreetingServlet;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;

import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;

class ServletFrameworkTest {

    /** Runs the example servlet on the request and returns the page written to the console. */
    private static String run(CLIServlet cli, String name, String value) throws Exception {
        cli.setParameter(name, value);
        PrintStream console = System.out;
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        System.setOut(new PrintStream(page, true));
        try {
            new GreetingServlet().service(cli, cli);
        } finally {
            System.setOut(console);
        }
        // Decoding as ISO-8859-1 maps each byte to one char, so the page text matches byte for
        // byte.
        return page.toString("ISO-8859-1");
    }

    /** A CLIServlet that keeps the status and headers sent to it. */
    private static CLIServlet recording(Hashtable sent) {
        return new CLIServlet() {
            // The status is stored as a boxed Integer, so the assertions compare it with 302 as
            // objects.
            public void setStatus(int sc) { sent.put("status", sc); }
            public void setHeader(String name, String value) { sent.put(name, value); }
        };
    }

    @Test
    void dispatchesOpcodesAndKeepsTheSessionAcrossInstances() throws Exception {
        CLIServlet first = new CLIServlet();
        // The value greet-World carries both the opcode and its argument.
        String page = run(first, "op", "greet-World");
        assertTrue(page.contains("<title>Greeting</title>"), page);
        assertTrue(page.contains("Hello, World (greeting 1)"), page);

        // Built from the first instance's id, this instance sees the same session, so the counter
        // goes on to 2.
        CLIServlet second = new CLIServlet(first.getId());
        // Here the opcode is in the parameter name itself, followed by .x as an image input sends
        // it.
        assertTrue(run(second, "op-greet-Again.x", "4").contains("Hello, Again (greeting 2)"));
        assertEquals("2", second.getValue("greetings"));
        assertTrue(Arrays.asList(first.getValueNames()).contains("greetings"));
        ServletContext context = new ServletContext();
        // init binds the context to this request and response before the session lookup by id.
        context.init(second.getRequest(), second.getResponse());
        assertEquals("2", context.getSessionFromId(first.getId()).getValue("greetings"));
    }

    @Test
    void replaysTheLastOutputForARepeatedRequest() throws Exception {
        CLIServlet first = new CLIServlet();
        String page = run(first, "op", "greet-World");
        // An identical second request in the same session returns the same page. The counter stays
        // at 1, so the greeting handler did not run again.
        assertEquals(page, run(new CLIServlet(first.getId()), "op", "greet-World"));
        assertEquals("1", first.getValue("greetings"));
    }

    @Test
    void reportsAnUnknownOpcode() {
        // The framework wraps the dispatch failure, so the message is read from the cause.
        TorbeTixServletException e = assertThrows(TorbeTixServletException.class,
                () -> run(new CLIServlet(), "op", "wave"));
        assertEquals("No handler able to process request", e.getCause().getMessage());
    }

    @Test
    void redirectsWithStatusAndLocation() throws Exception {
        Hashtable sent = new Hashtable();
        // The leave opcode writes nothing to the page; its 302 status and Location header go
        // through setStatus and setHeader.
        assertEquals("", run(recording(sent), "op", "leave"));
        assertEquals(302, sent.get("status"));
        assertEquals("/goodbye.html", sent.get("Location"));

        sent.clear();
        // Used directly, sendRedirect makes the Location visible to containsHeader at once, and
        // after responseDone both the status and the header have reached the recorder.
        TorbeTixServletResponse resp = recording(sent).getResponse();
        resp.sendRedirect("/elsewhere");
        assertTrue(resp.containsHeader("Location"));
        resp.responseDone();
        assertEquals(302, sent.get("status"));
        assertEquals("/elsewhere", sent.get("Location"));
    }

    @Test
    void requestCarriesHeadersAndReachesTheContainersRequest() throws Exception {
        CLIServlet cli = new CLIServlet() {
            public String getScheme() { return "https"; }
        };
        // With no Accept-Language header, the locale falls back to the JVM default.
        assertEquals(Locale.getDefault(), cli.getRequest().getLocale());
        cli.setRequestHeader("Accept-Language", "fr-ca");
        TorbeTixServletRequest req = cli.getRequest();
        // The header fr-ca becomes language fr and country CA.
        assertEquals(new Locale("fr", "CA"), req.getLocale());
        // isSecure follows the overridden https scheme.
        assertTrue(req.isSecure());
        req.setAttribute("basket", "3 items");
        // An attribute set on the request is visible through the CLIServlet, the object behind it.
        assertEquals("3 items", cli.getAttribute("basket"));
    }

    @Test
    void responseWriterKeepsTextAcrossCalls() throws Exception {
        CLIServlet cli = new CLIServlet();
        TorbeTixServletResponse resp = cli.getResponse();
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            // getWriter is called twice, and both prints reach the console as one text when
            // responseDone runs.
            resp.getWriter().print("Thank ");
            resp.getWriter().print("you");
            resp.responseDone();
        } finally {
            System.setOut(console);
        }
        assertEquals("Thank you", out.toString("ISO-8859-1"));
    }

    @Test
    void invalidatedSessionIsReplacedBeforeClose() throws Exception {
        // After invalidate, getValue throws and getSession hands out a fresh CLIServlet. The test
        // checks that close still completes and keeps the output written before invalidation.
        CLIServlet cli = new CLIServlet() {
            boolean dead;
            public void invalidate() { dead = true; }
            public HttpSession getSession(boolean create) { return dead ? new CLIServlet() : this; }
            public Object getValue(String name) {
                if (dead) throw new IllegalStateException("invalidated");
                return super.getValue(name);
            }
        };
        ServletContext context = new ServletContext();
        context.init(cli.getRequest(), cli.getResponse());
        context.getResponseWriter().print("Logged out");
        context.invalidateSession();
        context.close();
        assertTrue(context.hasOutput());
    }
}
