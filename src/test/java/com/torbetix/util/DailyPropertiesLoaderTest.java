/*
 * Checks that DailyPropertiesLoader, given a base path, falls back to the newest dated file when
 * today's file is missing, and that it saves back into that same file. daysAgo builds the GMT
 * yyyy-MM-dd suffix used in the file names.
 */
package com.torbetix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DailyPropertiesLoaderTest {

    static String daysAgo(int days) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        day.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The product is computed as a long because of 86400000L; an int product would overflow
        // beyond about 24 days.
        return day.format(new Date(System.currentTimeMillis() - days * 86400000L));
    }

    @Test
    void withNoFileOfTodayTheNewestIsReadAndWritten(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("rates.properties." + daysAgo(2)), "GBP_USD=1.10\n");
        Files.writeString(dir.resolve("rates.properties." + daysAgo(1)), "GBP_USD=1.20\n");
        DailyPropertiesLoader loader = new DailyPropertiesLoader(dir.resolve("rates.properties").toString());

        // Only the files from 2 days ago and 1 day ago exist, so the 1-day-old file (1.20) is the
        // newest and becomes the current file.
        Properties rates = loader.load(null);
        assertEquals("1.20", rates.getProperty("GBP_USD"));
        assertEquals(daysAgo(1), loader.getCurrentFileDateStr());

        rates.setProperty("GBP_USD", "1.30");
        // save writes to the current file from one day ago, not to a new file for today, as the
        // read-back below shows.
        loader.save(rates, null);
        Properties written = new Properties();
        try (InputStream in = new FileInputStream(new File(dir.toFile(), "rates.properties." + daysAgo(1)))) {
            written.load(in);
        }
        assertEquals("1.30", written.getProperty("GBP_USD"));
    }
}
