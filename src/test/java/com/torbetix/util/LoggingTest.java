/*
 * Covers the logging helpers: Debug.Context level filtering and line prefix, StopWatch reporting,
 * ObjectMonitor summaries, ListPrinter patterns, and TorbeTixDateFormat parsing of 12-hour insert
 * strings. The ObjectMonitor test swaps Debug.global for a context writing into a StringWriter,
 * since the monitor's summary reaches that writer. It restores the original context in finally.
 */
package com.torbetix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class LoggingTest {

    @Test
    void debugWritesAtAndBelowItsLevelOnly() {
        StringWriter sw = new StringWriter();
        Debug.Context context = new Debug.Context(new PrintWriter(sw), true);
        // At level 2, a message at level 2 prints and one at level 3 is dropped. println without a
        // level also prints, so its default level is no higher than 2.
        context.setDebugLevel(2);
        context.println(2, "shown");
        context.println(3, "hidden");
        context.println("default level");
        String out = sw.toString();
        assertTrue(out.contains("] shown\n"), out);
        assertTrue(out.contains("] default level\n"), out);
        assertFalse(out.contains("hidden"), out);
        // Each line opens with a bracketed prefix that ends with the thread name in parentheses.
        assertTrue(out.startsWith("[") && out.contains(" (" + Thread.currentThread().getName() + ")] "), out);

        new StopWatch(context).printIfLonger(-1, 2, "slow");
        assertTrue(sw.toString().contains("slow (took "), sw.toString());
    }

    @Test
    void objectMonitorCountsWhatWasFreedSinceTheLastSummary() {
        StringWriter sw = new StringWriter();
        Debug.Context old = Debug.global;
        Debug.global = new Debug.Context(new PrintWriter(sw), true);
        // With the stamp off, each row starts with the class name, which the row filter below
        // relies on.
        Debug.global.setIncludeStamp(false);
        try {
            StringBuilder a = new StringBuilder(), b = new StringBuilder();
            ObjectMonitor.register(a);
            ObjectMonitor.register(b);
            ObjectMonitor.unregister(a);
            // Two summaries in a row: the first reports one object freed since the last summary,
            // and the second reports none, while the created, freed and lingering totals stay the
            // same.
            ObjectMonitor.printSummary(false, 0);
            ObjectMonitor.printSummary(false, 0);
        } finally {
            Debug.global = old;
        }
        // Rows are fixed width. The counts start at column 32, and runs of spaces are collapsed
        // before comparing.
        String[] rows = sw.toString().lines().filter(l -> l.startsWith(" StringBuilder ")).toArray(String[]::new);
        assertEquals(2, rows.length);
        // just freed, created, freed, lingering
        assertEquals("1 2 1 1", rows[0].substring(32).trim().replaceAll(" +", " "));
        assertEquals("0 2 1 1", rows[1].substring(32).trim().replaceAll(" +", " "));
    }

    @Test
    void listPrinterFillsNamesLiteralsAndIndex() throws Exception {
        ListPrinter printer = new ListPrinter();
        // Read against the result "0 AB=%": %@% gives the item index, quoted text is literal, %a%
        // and %b% look up names, and %% prints one %.
        printer.applyPattern("%@% ' ' %a%%b% '=' %%");
        List list = new List();
        // The item answers any name with its upper case, so a gives A and b gives B.
        list.appendItem((NameValueObj) name -> name.toUpperCase());
        printer.printList(list);
        assertEquals("0 AB=%", printer.getString());
    }

    @Test
    void insertStringTimesAroundNoonAndMidnight() throws Exception {
        // 12 PM stays 12, 12 AM becomes 00, and other PM hours add 12, so 03 becomes 15.
        assertEquals("2004-01-05 12:30:00.000",
                     TorbeTixDateFormat.getLoggingString(TorbeTixDateFormat.parseInsertString("Jan 05 2004 12:30:00:000PM")));
        assertEquals("2004-01-05 00:30:00.000",
                     TorbeTixDateFormat.getLoggingString(TorbeTixDateFormat.parseInsertString("Jan 05 2004 12:30:00:000AM")));
        assertEquals("2004-01-05 15:15:20.000",
                     TorbeTixDateFormat.getLoggingString(TorbeTixDateFormat.parseInsertString("Jan 05 2004 03:15:20:000PM")));
    }
}
