/*
 * Feeds scripted stdin answers to each interactive main and checks that it reaches its last
 * prompt. run() swaps System.in, out and err, calls main by reflection, and restores the streams.
 * runsToItsEnd then requires the output to end with the expected final prompt and contain a known
 * value. It also requires that the output shows no "Caught" message and no stack-trace line.
 */
package com.torbetix.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** Runs each console self-test main with the sample files and the answers the README lists. */
class ConsoleMainsTest {

    private static String run(Class<?> main, String input, String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream oldIn = System.in;
        PrintStream oldOut = System.out, oldErr = System.err, ps = new PrintStream(out, true);
        System.setIn(new ByteArrayInputStream(input.getBytes()));
        System.setOut(ps);
        System.setErr(ps);
        try {
            // The cast to Object makes invoke pass the array as the one String[] argument instead
            // of spreading it as varargs.
            main.getMethod("main", String[].class).invoke(null, (Object) args);
        } finally {
            System.setIn(oldIn);
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
        return out.toString();
    }

    private static void runsToItsEnd(String lastPrompt, String shown, Class<?> main, String input, String... args)
            throws Exception {
        String out = run(main, input, args);
        // trim drops any whitespace printed after the final prompt.
        assertTrue(out.trim().endsWith(lastPrompt), out);
        assertTrue(out.contains(shown), out);
        // printStackTrace indents each frame as "\tat ", so this catches a printed stack trace
        // even when main carries on.
        assertFalse(out.contains("Caught") || out.contains("\tat "), out);
    }

    @Test
    void eachMainRunsToItsEnd() throws Exception {
        // Each input line is one answer; the run of empty lines at the end supplies the carriage
        // returns that close each nested loop.
        runsToItsEnd("Continue with another HierarchicalProperties? [CR to finish]:", "all values=first, second",
                     HierarchicalProperties.class,
                     "n\napp.properties\n\nn\nnew\nv\n\nname\n\n\n\n\n\n", "10", "samples/a", "samples/b");
        runsToItsEnd("Continue with new parameters? [CR to finish]:", "all values=first, second",
                     CachingHierarchicalProperties.class,
                     "app.properties\n\nn\nn\nname\n\n\n", "10", "samples/a", "samples/b");
        runsToItsEnd("Name of property to get [CR to finish]:", "value=first", UpdateableProperties.class,
                     "name\ny\nsize\n\n\n", "samples/a/app.properties", "10");
        runsToItsEnd("Name of file [CR to finish]:", "name=second", UpdateablePropertiesCache.class,
                     "\nsamples/a/app.properties\np\nsamples/b/app.properties\nr\n\n");
        runsToItsEnd("Run put and get again? [CR to finish]:", "Property a=1", Cache.class,
                     "60000\n1000\n\n\n\na\n1\n\na\nzz\n\n1\n\n\n");
        runsToItsEnd("Name of file [CR to finish]:", "? true", FileResource.class,
                     "app.properties\nsamples/a\napp.properties\nsamples/a\n\n");
        // The expected "en" is the part of page_en.html that stands where page%.html has %.
        runsToItsEnd("filename to subst:", "Substitution was: en", FilePath.class, "page%.html\npage_en.html\n\n");
    }
}
