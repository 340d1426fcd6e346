/*
 * Runs CGIServletEngine over an in-memory environment. run() fills a Hashtable of CGI variables
 * behind an Env, maps servlet names to classes through a key-lookup lambda, and returns what the
 * engine wrote. The PATH_INFO segment after "/_" selects the servlet. Echo reports how the path
 * was split, and Script hands the request to ServletCGIRunner, which runs the command held in the
 * static script field.
 */
package com.torbetix.servlet.cgi;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbetix.util.Env;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class CGIEngineTest {

    /** Writes its servlet path and path info as text. */
    public static class Echo extends HttpServlet {
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.setContentType("text/plain");
            resp.getWriter().print(req.getServletPath() + "|" + req.getPathInfo());
        }
    }

    /** Runs the CGI script named "echo" of the settings. */
    public static class Script extends HttpServlet {
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            try {
                // Only cgi.echo.execfile resolves, and it yields the command the test stored in
                // script.
                new ServletCGIRunner(key -> key.equals("cgi.echo.execfile") ? script : null).run("echo", req, resp);
            } catch (Exception e) {
                // Any failure becomes a ServletException whose message is the original exception's
                // toString.
                throw new ServletException(e.toString());
            }
        }
    }

    /**
     * Set by the test before run. Script reads it here because the engine creates Script from its
     * class name alone.
     */
    static String script;

    static String run(String pathInfo, String body) throws Exception {
        Hashtable<String, String> vars = new Hashtable<>();
        vars.put("REQUEST_METHOD", "POST");
        vars.put("SCRIPT_NAME", "/cgi-bin/shop");
        vars.put("PATH_INFO", pathInfo);
        vars.put("CONTENT_TYPE", "text/plain");
        // The char count equals the byte count because the test bodies are ASCII.
        vars.put("CONTENT_LENGTH", String.valueOf(body.length()));
        Env env = new Env() {
            public String getEnv(String name) { return vars.get(name); }
            public void setEnv(String name, String value) { vars.put(name, value); }
        };
        // Keys follow servlet.<name>.code; any other key resolves to null.
        CGIServletEngine engine = new CGIServletEngine(key ->
            key.equals("servlet.echo.code") ? Echo.class.getName()
            : key.equals("servlet.script.code") ? Script.class.getName() : null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        engine.run(new ByteArrayInputStream(body.getBytes()), out, new CGIEnv(env));
        return out.toString("ISO-8859-1");
    }

    @Test
    void pathInfoNamesTheServletAndKeepsTheRest() throws Exception {
        assertTrue(run("/_echo/orders/7", "").endsWith("/cgi-bin/shop/_echo|/orders/7"));
        // The output ends right after "|", so path info is an empty string here; a null would have
        // printed as "null".
        assertTrue(run("/_echo", "").endsWith("/cgi-bin/shop/_echo|"));
    }

    @Test
    @Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void scriptReadsTheBodyToItsEndAndSetsTheStatus(@TempDir Path dir) throws Exception {
        File file = dir.resolve("echo.sh").toFile();
        // The script prints a Status header and a blank line, then copies stdin with cat. cat ends
        // only at end of input, so the test finishes only once the runner has passed the whole
        // body and closed the script's stdin; the 30-second timeout stops it otherwise.
        Files.writeString(file.toPath(), "printf 'Status: 202 Accepted\\n\\n'\ncat\n");
        // Running through /bin/sh makes this test need a POSIX shell.
        script = "/bin/sh " + file;

        String reply = run("/_script", "order=7");

        // The script ends the Status line with LF, but it comes back ending in CRLF.
        assertTrue(reply.contains("Status: 202 Accepted\r\n"), reply);
        assertTrue(reply.endsWith("order=7"), reply);
    }
}
