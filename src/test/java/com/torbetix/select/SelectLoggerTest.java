/*
 * Checks that an entry from a SelectLogger at level 5, writing to a temp folder, opens a details
 * stream for a request at level 5. For protocol details at level 100, above that level, it gives
 * null.
 */
package com.torbetix.select;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.torbetix.util.LogEntry;

import java.io.OutputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SelectLoggerTest {

    @Test
    void detailFilesFollowTheLoggingLevel(@TempDir Path dir) throws Exception {
        LogEntry entry = new SelectLogger(5, dir.toString()).logEvent(0, "callback", "received");

        OutputStream details = entry.getDetailsOutputStream(5, "request");
        assertNotNull(details);
        details.close();
        assertNull(entry.getDetailsOutputStream(100, "protocol"));
    }
}
