/*
 * Writes timestamped log lines to a daily select.log file inside a per-day subdirectory of a base
 * path, and hands out Entry objects through which callers add further lines. logEvent and
 * logWarning activate an Entry only when the requested level is at or below the logger's level,
 * while logError and logException always write and activate. Every line goes through the
 * synchronized writeLogEntry. It first calls checkCurrentLog, so the first write after local
 * midnight closes the old file and opens the new day's one. An active Entry can also open its own
 * separate details file in the same day directory.
 */
package com.torbetix.select;

import com.torbetix.util.LogEntry;
import com.torbetix.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public
class SelectLogger implements Logger {

    public static String RCS_REVISION = "$Revision: 1.8 $";

    //------------------------------
    // Entry
    //
    protected class Entry implements LogEntry {

        /**
         * Handle for one operation. It stays inactive, with logLevel -1 and notLogging true, until
         * activate runs. While inactive, every add method except addError and addException returns
         * without writing, and no details file can be opened.
         */
        int   logLevel;
        String logType;
        Date   logDate;
        String logTag;
        boolean notLogging;
        SelectLogger logger;

        //..........................
        Entry(SelectLogger sLogger, String tag) {
            logLevel  = -1;
            notLogging = true;
            logger    = sLogger;
            logTag    = tag;
        }

        //..............................
        public void activate(String logType,
                             int level, Date date)
        {
            // Re-tags the entry with the activation time in milliseconds modulo 1000, without zero
            // padding. A tag of init at a time ending in 123 becomes init-123, and one ending in
            // 007 becomes init-7. A second activate appends again, as in init-123-456.
            logDate   = date;
            logTag    = new StringBuffer(String.valueOf(logTag))
                .append('-')
                .append(date.getTime() % 1000)
                .toString();
            logLevel  = level;
            this.logType = logType;
            notLogging = false;
        } // LogEntry.activate

        //..............................
        public boolean isActive() {
            return !notLogging;
        } // LogEntry.isActive()

        //..............................
        public void addMore(String cmt) {
            if (notLogging)
                return;
            // Each line is stamped with the current time rather than the activation time, and
            // carries the entry's own type, so lines from a logWarning entry are prefixed WARN.
            logger.writeLogEntry(logType, new Date(), logTag, cmt);
        } // LogEntry.addMore

        //..............................
        public void addMore(int level, String comment) {
            if (notLogging)
                return;

            // Compares against the logger's level as it stands at call time. With a logger level
            // of 2, a comment at level 3 is dropped even on an active entry.
            if (level <= logger.getLoggingLevel())
                this.addMore(comment);
        } // LogEntry.addMore

        //..............................
        public void addWarning(String cmt) {
            if (notLogging)
                return;
            logger.writeLogEntry("WARN", new Date(), logTag, cmt);
        } // LogEntry.addWarning

        //..............................
        public void addWarning(int level, String comment) {
            if (notLogging)
                return;

            if (level <= logger.getLoggingLevel())
                addWarning(comment);
        } // LogEntry.addWarning

        //..............................
        public void addError(String error) {
            // Writes whether or not the entry is active, using the tag as it stands before
            // activate adds its millisecond suffix. Activating afterwards makes later addMore
            // calls write under type ERROR.
            Date now = new Date();
            logger.writeLogEntry("ERROR", now, logTag, error);
            activate("ERROR", 0, now);
        } // LogEntry.addError

        //..............................
        public void addException(Exception ex) {
            // Writes the exception message as an *EXCEPTION* line, activates the entry, then dumps
            // the stack trace into a details file opened with level 0 and an empty reason. No
            // exception from these steps reaches the caller.
            Date today = new Date();

            try {
                PrintWriter pw;
                logger.writeLogEntry("*EXCEPTION*", today,
                                     logTag, ex.getMessage());
                activate("EXCEPTION", 0, today);

                // This is to over-ride 'if level > logging level'
                pw = this.getDetailsPrintWriter(0, "");
                ex.printStackTrace(pw);
                pw.close();
            } catch(Exception ig) {
            }
        } // LogEntry.addException

        //..............................
        public OutputStream getDetailsOutputStream(int level, String reason)
        {
            FileOutputStream fos = null;

            // An inactive entry, a level above the logger's or a null reason opens no file.
            if (!notLogging  &&  (level <= logger.getLoggingLevel())  &&  (reason != null)) {
                try {
                    // The name is built from the day directory, an optional type prefix, the
                    // HHmmss activation time, the tag with spaces turned to dashes, and an
                    // optional reason. For example, type WARN, activation at 14:05:09, tag db
                    // load-42 and reason dump give WARN-140509-db-load-42-dump.log. An existing
                    // file of that name is overwritten, and any failure leaves the result null.
                    String lf = logger.getLogDirectory(logDate);
                    String timePart;
                    synchronized (SelectLogger.fileFormat) {
                        timePart = SelectLogger.fileFormat.format(logDate);
                    }
                    if (logType.length() > 0)
                        lf = new StringBuffer(lf).append(logType)
                            .append('-').toString();
                    lf = new StringBuffer(lf)
                        .append(timePart)
                        .append('-')
                        .append(logTag.replace(' ', '-'))
                        .toString();
                    if ((reason != null) && (reason.length() > 0))
                        lf = new StringBuffer(lf)
                            .append('-')
                            .append(reason)
                            .toString();
                    lf = new StringBuffer(lf).append(".log").toString();
                    fos = new FileOutputStream(lf);
                }
                catch(Exception ig) {}
            }

            return fos;
        } // LogEntry.getDetailsOutputStream

        //..............................
        public PrintWriter getDetailsPrintWriter(int level, String reason) {
            // Null whenever getDetailsOutputStream opened nothing, so callers must check before
            // writing.
            OutputStream os = this.getDetailsOutputStream(level, reason);
            PrintWriter pw = null;
            if (os != null)
                pw = new PrintWriter(os);

            return pw;
        } // LogEntry.getDetailsPrintWriter

    } // Entry

    private static final int MILLIS_inDay = 24*3600*1000;

    /**
     * SimpleDateFormat is not thread-safe; subDirFormat and fileFormat are locked on themselves
     * where used, and entryFormat is used only inside the synchronized writeLogEntry.
     */
    private static SimpleDateFormat subDirFormat =
        new SimpleDateFormat("yyyy-MM-dd");
    private static SimpleDateFormat entryFormat =
        new SimpleDateFormat("HH:mm:ss");
    private static SimpleDateFormat fileFormat =
        new SimpleDateFormat("HHmmss");
    private static String EVENT_Filename = "select.log";

    /**
     * Base path exactly as given; getLogDirectory adds a trailing separator if it is missing.
     */
    private String      directoryBase;
    /**
     * Writer on the current day's select.log, flushing on each println. It is null until the first
     * successful open.
     */
    private PrintWriter currentLog;

    private int loggingLevel;
    /**
     * Last millisecond of the local day that currentLog covers. It starts at 0, so the first
     * checkCurrentLog always opens a file.
     */
    private long        endOfDay;
    private long        entryNum = 1;

    //------------------------------
    // 'Passing level' for 'logWarning' type messages
    //
    int getLoggingLevel() {
        return loggingLevel;
    } // getLoggingLevel

    //------------------------------
    // Set 'passing level'; ie currently set logging level
    //
    void setLoggingLevel(int level) {
        // Negative levels are ignored, so setLoggingLevel(-1) keeps the old level. The constructor
        // stores whatever level it is given.
        if (level >= 0)
            loggingLevel = level;
    } // setLoggingLevel

    //------------------------------
    // Log directory
    //
    public SelectLogger(int level, String path) throws SelectException {
        directoryBase = path;
        loggingLevel = level;
        // Opens the day's log at once, so an unusable path fails here with SelectException rather
        // than silently on the first write.
        this.checkCurrentLog(new Date());
    } // SelectLogger

    //------------------------------
    public LogEntry logEvent(int level, String oper, String cmt) {
        // The entry type is empty, so its lines begin directly with the bracket, as in [14:05:09
        // load-123]: done. Below the passing level, the returned entry is inactive and the comment
        // is not written.
        Entry le = this.createEntry(level, oper, cmt, "");
        le.addMore(cmt);
        return le;
    } // logEvent

    //------------------------------
    public LogEntry logWarning(int level, String oper, String cmt) {
        Entry le = this.createEntry(level, oper, cmt, "WARN");
        le.addMore(cmt);
        return le;
    } // logWarning

    //------------------------------
    // Log an error.
    // Always produces a log entry, tagged with the given operation.
    public LogEntry logError(String oper, String error) {
        Entry le = new Entry(this, oper);
        le.addError(error);
        return le;
    } // logError

    //------------------------------
    public LogEntry logException(String oper, Exception ex) {
        Entry le = new Entry(this, oper);
        le.addException(ex);
        return le;
    } // logException

    //..............................
    private Entry createEntry(int level,
                              String operation,
                              String comment,
                              String logType)
    {
        Date now = new Date();
        Entry le = new Entry(this, operation);
        // Only this level check decides activation. An entry that is not activated keeps its plain
        // operation tag with no millisecond suffix.
        if (level <= loggingLevel)
            le.activate(logType, loggingLevel, now);

        return le;
    } // createEntry

    //..............................
    // Does actual writing to log file
    //
    private synchronized void writeLogEntry(String logType,
                                            Date when,
                                            String oper,
                                            String comment)
    {
        try {
            this.checkCurrentLog(when);
            // Stays null only if no file was ever opened. In that case, and whenever
            // checkCurrentLog throws, the line is dropped without notice.
            if (currentLog == null)
                return;

            // Line format is type[HH:mm:ss tag]: comment, for example WARN[14:05:09 db-42]: slow.
            currentLog.println(new StringBuffer(String.valueOf(logType))
                .append('[')
                .append(entryFormat.format(when))
                .append(' ')
                .append(oper)
                .append("]: ")
                .append(comment)
                .toString());
        }
        catch(Exception ex) {
            // Cannot log errors now anyway
        }
    } // writeLogEntry

    //..............................
    private void checkCurrentLog(Date date) throws SelectException {
        long millis = date.getTime();
        // Lock-free fast path for every write within the current day. The check is repeated inside
        // the lock because another thread may have rolled the file over meanwhile.
        if (millis <= endOfDay)
            return;

        synchronized(this) {
            if (millis <= endOfDay)
                return;

            String logPath = getLogDirectory(date);

            // The previous day's writer is closed before the replacement is assigned.
            if (currentLog != null)
                currentLog.close();

            // Last millisecond before the next local midnight, matching the local time zone used
            // for the subdirectory name.
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.add(Calendar.DATE, 1);
            endOfDay = cal.getTimeInMillis() - 1;
            logPath = new StringBuffer(logPath).append(EVENT_Filename)
                .toString();
            try {
                // Opens in append mode with autoflush, so a restart within the same day adds to
                // the existing select.log. A failure becomes SelectException, which writeLogEntry
                // swallows but the constructor passes on.
                currentLog = new PrintWriter(
                    new FileOutputStream(logPath, true),
                    true);
            }
            catch(Exception ex) {
                throw new SelectException(ex, "Cannot create output stream");
            }

            // Runs after endOfDay is updated. The nested writeLogEntry re-enters this monitor,
            // sees the current day and returns early instead of recursing. The line is written
            // only if the logging level is 0 or more.
            this.logEvent(0, "init", "Started Logging");
        }
    } // checkCurrentLog

    //..............................
    private String getLogDirectory(Date date) throws SelectException {
        // Ensures directory path ends in path separator
        String newDir = directoryBase;
        if (!newDir.endsWith(File.separator))
            newDir = new StringBuffer(newDir).append(File.separator)
                .toString();

        // Checks for newly needed subdirectory for the date of this event
        // Naming format is 'yyyy-MM-dd'
        String dayDir;
        synchronized (subDirFormat) {
            dayDir = subDirFormat.format(date);
        }
        // For example, base /logs becomes /logs/ and then /logs/ followed by the yyyy-MM-dd day
        // name. The returned path ends with a separator so file names can be appended directly.
        newDir = new StringBuffer(newDir).append(dayDir)
            .toString();
        File dir = new File(newDir);
        if (!dir.exists())
            dir.mkdirs();

        // The check comes after mkdirs rather than relying on its return value. A directory that
        // another thread created at the same moment still passes, while a plain file of that name
        // fails.
        if (!dir.isDirectory())
            throw new SelectException("Cannot create logging directory");

        return new StringBuffer(newDir).append(File.separator).toString();
    } // getLogDirectory
} // SelectLogger
