package com.torbetix.util;

import com.torbetix.protocols.EncodingWriter;
import com.torbetix.protocols.StringModifier;
import com.torbetix.protocols.StringModifierCodec;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Useful class to handle debugging output.
 * A global or internal Context is used to output debugging statements.
 * Each Context has a debug level controlling its output.
 * The static methods of this class proxy the global context.
 * <p>
 * Debugging statements, such as print() and println(),
 * are synchronized within the Context class, so multiple threads can use the same Context.
 * <p>
 * The Debug class maintains a global debugging context which all other classes should use.
 * Context objects are PrintWriter like classes which allow conditional printing.
 * A Context can be cloned so that copies of the global context can be used.
 * <p>
 * Output is prefixed with a stamp showing the time and the thread name,
 * preceded by the process id if one has been set.
 * <p>
 * The following switches can be used:
 * <ul>
 * <li> -Ddebug.level=&lt;level&gt; , set the default debug level that contexts are initialised to.
 * <li> -Ddebug.pid=&lt;pid&gt;, process id to show in the stamp.
 * </ul>
 *
 * @version $Revision: 1.19 $
 */
public class Debug {
   public static String RCS_REVISION = "$Revision: 1.19 $";

   /** Default level to initialise contexts to */
   private static int DEFAULT_DEBUGLEVEL;

   /** The default level that print statements print out at */
   private static final int DEFAULT_PRINTDEBUGLEVEL = 1;

   /** List of different debugging contexts */
   private static Vector debugContexts = new Vector();

   /** Global context for debugging - all classes use this */
   public static Context global = new Context();

   /** The identified process id */
   private static String processId;

   /**
    * Return a copy of the global debug context
    * @return A copy of the global Context
    */
   public static Context copyGlobalDebug() {
      return (Context)global.clone();
   }

   /** Proxy for global context ifDebug() */
   public static boolean ifDebug(int level) {
      return global.ifDebug(level);
   }

   /** Proxy for global context ifDebug() */
   public static boolean ifDebug() {
      return global.ifDebug();
   }

   /** Proxy for global context print() */
   public static void print(Object o) {
      global.print(o);
   }

   /** Proxy for global context println() */
   public static void println(Object o) {
      global.println(o);
   }

   /** Proxy for global context printStackTrace() */
   public static void printStackTrace(Throwable e) {
      global.printStackTrace(e);
   }

   /** Proxy for global context printMemory() */
   public static void printMemory(boolean doGC, long sleep) {
      global.printMemory(doGC, sleep);
   }

   /** Proxy for global context print() */
   public static void print(int level, Object o) {
      global.print(level, o);
   }

   /** Proxy for global context println() */
   public static void println(int level, Object o) {
      global.println(level, o);
   }

   /** Proxy for global context printStackTrace() */
   public static void printStackTrace(int level, Throwable e) {
      global.printStackTrace(level, e);
   }

   /** Proxy for global context printMemory() */
   public static void printMemory(int level, boolean doGC, long sleep) {
      global.printMemory(level, doGC, sleep);
   }

   /**
    * Flush all contexts
    */
   public static void flush() {
      for (Enumeration e = debugContexts.elements(); e.hasMoreElements(); ) {
         Context c = (Context)e.nextElement();
         c.flush();
      }
   }

   /**
    * Identifies the current thread and process id.
    */
   public static String getPrintableThreadId() {
      String s = Thread.currentThread().getName();
      if (processId != null) {
         s = processId + ":" + s;
      }
      return s;
   }

   /** Shows the process id */
   public static String getProcessId() {
      return processId;
   }

   /**
    * Uses getPrintableThreadId() to obtain the printable string from thread id.
    * It's made safe to be added to loggers by keeping only letters and digits
    * and replacing ':' with '_'. Also gets converted to UPPERCASE.
    */
   public static String getThreadId() {
      // Uppercasing first means lowercase letters in the thread name are kept rather than dropped.
      String s = getPrintableThreadId().toUpperCase();
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         // Every other character, including spaces and '-', is dropped, e.g. "7:main-1" becomes
         // "7_MAIN1".
         if ( (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z')) {
            sb.append(c);
         }
         else if (c == ':') {
            sb.append('_');
         }
      }
      return sb.toString();
   }

   /**
    * This method creates a prefix String containing a timestamp and the
    * printable thread id, to be displayed at the beginning of the log output.
    */
   public static String logStamp() {
      // Gives for example "[<time> (7:main)] "; the process id part only appears when debug.pid is
      // set.
      return "[" + TorbeTixDateFormat.getLoggingString(new Date()) + " (" + getPrintableThreadId() + ")" + "] ";
   }

   /**
    * Debug Context object.
    * Debugging statements are synchronized with the context object.
    * Each context only issues statements up to its debug level.
    *
    * @version $Revision: 1.19 $
    */
   public static class Context implements StringModifier {

      /**
       * Starts at -1 so the first setDebugLevel() call always differs and always announces the new
       * level.
       */
      private int debugLevel = -1;

      private PrintWriter out;

      private boolean autoFlush = false;

      private boolean includeStamp = true;

      static {
         try {
            // Read once when Context is first loaded; a missing property gives
            // DEFAULT_PRINTDEBUGLEVEL, and a non-numeric one falls back to it as well.
            DEFAULT_DEBUGLEVEL = Integer.parseInt(System.getProperty("debug.level", "" + DEFAULT_PRINTDEBUGLEVEL));
         }
         catch (NumberFormatException e) {
            DEFAULT_DEBUGLEVEL = DEFAULT_PRINTDEBUGLEVEL;
         }
      }

      /**
       * Default constructor.
       * Set the context to print to standard error.
       * Default setting of flush is true.
       */
      public Context() {
         this(System.err, true);
      }

      /**
       * Constructor which accepts a PrintStream.
       * Default setting of flush is false.
       */
      public Context(PrintStream ps) {
         this(ps, false);
      }

      /**
       * Constructor which accepts a PrintWriter.
       * Default setting of flush is false.
       */
      public Context(PrintWriter printWriter) {
         this(printWriter, false);
      }

      private void init1() {
      }

      private void init2() {
         // Every Context is registered here and never removed, so Debug.flush() reaches clones and
         // discarded contexts too, and keeps them reachable.
         debugContexts.addElement(this);
         // Runs after the writer is set, so the "Debug level set to" message goes to this
         // context's own output at level -1, which prints unless the default level is below -1.
         setDebugLevel();
      }

      /**
       * Constructor which accepts a PrintStream and autoFlush setting.
       */
      public Context(PrintStream ps, boolean autoF) {
         init1();
         setPrintStream(ps);
         setAutoFlush(autoF);
         init2();
      }

      /**
       * Constructor which accepts a PrintWriter and autoFlush setting.
       */
      public Context(PrintWriter printWriter, boolean autoF) {
         init1();
         setPrintWriter(printWriter);
         setAutoFlush(autoF);
         init2();
      }

      /**
       * Clone a context and its related values.
       * The PrintWriter is shared with the copy.
       * @return The returned object will be of class Context
       */
      public Object clone() {
         // The new Context registers itself and prints its own level message to standard error
         // before the fields below are overwritten.
         Context cloneContext = new Context();
         cloneContext.debugLevel = debugLevel;
         // The copy writes through the same PrintWriter, whose stamp codec still refers to the
         // original context, so the stamp setting of the original decides for both.
         cloneContext.out = out;
         cloneContext.autoFlush = autoFlush;
         cloneContext.includeStamp = includeStamp;
         return cloneContext;
      }

      /**
       * Specify where to stream the debug statements to.
       */
      public void setPrintStream(PrintStream ps) {
         setPrintWriter(new PrintWriter(ps));
      }

      /**
       * Specify where to stream the debug statements to.
       */
      public void setPrintWriter(PrintWriter printWriter) {
         // Flushes the previous writer first so buffered output is not lost when the target
         // changes.
         flush();
         // Output passes through a codec that calls modifyString() on this context, which is where
         // the log stamp is added.
         out = new PrintWriter(new EncodingWriter(printWriter, new StringModifierCodec(this)));
      }

      /** Set the output to be a File */
      public void setOutputFile(String filename, boolean append) throws IOException {
         setPrintWriter(new PrintWriter(new FileWriter(filename, append)));
      }

      /** Retrieves the PrintWriter */
      public PrintWriter getPrintWriter() {
         return out;
      }

      /**
       * Set the debug statements to be flushed immediately,
       * without having to be flushed by the caller program.
       * @param autoF If set to true, every debugging statement will be flushed
       */
      public void setAutoFlush(boolean autoF) {
         autoFlush = autoF;
      }

      /**
       * Sets the debugging level to the default level
       */
      public void setDebugLevel() {
         setDebugLevel(DEFAULT_DEBUGLEVEL);
      }

      /**
       * The debugging level used for debugging statements
       *
       */
      public void setDebugLevel(int l) {
         if (l != debugLevel) {
            println(-1, "Debug level set to " + l);
         }
         debugLevel = l;
      }

      /** Returns the debug level */
      public int getDebugLevel() {
         return debugLevel;
      }

      /**
       * Checks if print statement is to be issued for specified debug
       * value.
       *
       * @return true if debugging statements issued.
       */
      public boolean ifDebug(int level) {
         // Lower levels are more important: a statement prints when its level is at or below the
         // context's level, so level 1 prints at the default level 1 while level 2 does not.
         if (level > debugLevel) {
            return false;
         }
         return true;
      }

      /**
       * Tests if the debugging statement will be issued for
       * the default level.
       * @return true if debugging statements issued.
       */
      public boolean ifDebug() {
         return ifDebug(DEFAULT_PRINTDEBUGLEVEL);
      }

      /** Allows access to default level for print statements */
      public int getDefaultPrintLevel() {
         return DEFAULT_PRINTDEBUGLEVEL;
      }

      /**
       * This method sets a flag which causes the LogStamp to be prepended
       * to the output.
       */
      public void setIncludeStamp(boolean includeStampB) {
         includeStamp = includeStampB;
      }

      /**
       * Print the specified object to the output stream.
       */
      public void print(Object o) {
         print(DEFAULT_PRINTDEBUGLEVEL, o);
      }

      /**
       * Print the specified object to the output stream and
       * append a newline charactor.
       */
      public void println(Object o) {
         println(DEFAULT_PRINTDEBUGLEVEL, o);
      }

      /**
       * Print the stack trace for a given Throwable.
       */
      public void printStackTrace(Throwable e) {
         printStackTrace(DEFAULT_PRINTDEBUGLEVEL, e);
      }

      /** Print memory and collect garbage */
      public void printMemory(boolean doGC, long sleep) {
         printMemory(DEFAULT_PRINTDEBUGLEVEL, doGC, sleep);
      }

      public void print(int level, Object o) {
         if (out == null) {
            return;
         }

         if (ifDebug(level)) {
            // Locking on the writer rather than the context serialises clones that share it.
            synchronized (out) {
               out.print(o);
               if (autoFlush) {
                  flush();
               }
            }
         }
      }

      public void println(int level, Object o) {
         if (out == null) {
            return;
         }

         if (ifDebug(level)) {
            synchronized (out) {
               out.println(o);
               if (autoFlush) {
                  flush();
               }
            }
         }
      }

      public void printStackTrace(int level, Throwable e) {
         if (out == null) {
            return;
         }

         if (ifDebug(level)) {
            // With no Throwable given, one is created and caught here just so the current call
            // stack can be printed.
            if (e == null) {
               try {
                  throw new RuntimeException("Stack trace generated");
               }
               catch (RuntimeException ee) {
                  e = ee;
               }
            }

            synchronized (out) {
               e.printStackTrace(out);
               if (autoFlush) {
                  flush();
               }
            }
         }
      }

      public void printMemory(int level, boolean doGC, long sleep) {
         // Dividing by 1048576 turns byte counts into megabytes, e.g. 52428800 bytes gives 50.0.
         double Mbyte = 1024 * 1024;
         Runtime rt = Runtime.getRuntime();
         double freeMemBefore = new Long(rt.freeMemory()).doubleValue() / Mbyte;
         double freeMem;
         double totalMem;
         double freeMemDiff;
         double freeMemPart;

         if (doGC) {
            // The garbage collection runs before the sleep so it has time to complete before free
            // memory is measured again.
            rt.gc();
            println(level, "-----------------------------");
            println(level, " Requested garbage collection");
         }
         else {
            println(level, "-----------------------------");
         }

         try {
            // sleep is static, so it always pauses the calling thread.
            Thread.currentThread().sleep(sleep);
            println(level, " Waited for " + sleep + " milliseconds");
         }
         catch (Exception e) {
            println(level, "Failed to sleep");
         }

         freeMem = new Long(rt.freeMemory()).doubleValue() / Mbyte;
         totalMem = new Long(rt.totalMemory()).doubleValue() / Mbyte;
         freeMemPart = (freeMem / totalMem) * 100.0;
         // Positive when memory was freed, e.g. 12.5 MB free before and 40.25 MB after gives
         // 27.75.
         freeMemDiff = freeMem - freeMemBefore;
         String freeMemStr = String.valueOf(freeMem);
         String totalMemStr = String.valueOf(totalMem);
         String freeMemPartStr = String.valueOf(freeMemPart);
         String freeMemDiffStr = String.valueOf(freeMemDiff);
         int pos = 0;

         // Truncate to two decimal places (whole number for the percentage)
         pos = freeMemStr.indexOf(".");
         // Keeps the point and two digits, e.g. "40.256" becomes "40.25"; this truncates rather
         // than rounds, and shorter strings such as "40.5" stay as they are.
         if (freeMemStr.length() > pos + 3) {
            freeMemStr = freeMemStr.substring(0, pos + 3);
         }

         pos = totalMemStr.indexOf(".");
         if (totalMemStr.length() > pos + 3) {
            totalMemStr = totalMemStr.substring(0, pos + 3);
         }

         pos = freeMemPartStr.indexOf(".");
         // Cuts at the point to keep the whole number, e.g. "62.87" becomes "62".
         if (freeMemPartStr.length() > pos) {
            freeMemPartStr = freeMemPartStr.substring(0, pos);
         }

         pos = freeMemDiffStr.indexOf(".");
         if (freeMemDiffStr.length() > pos + 3) {
            freeMemDiffStr = freeMemDiffStr.substring(0, pos + 3);
         }

         println(level, "-----------------------------");
         if (doGC) {
            println(level, " Just Collected : " + freeMemDiffStr + "MB");
         }

         println(level, " Free Memory    : " + freeMemStr + "MB");
         println(level, " Total Memory   : " + totalMemStr + "MB");
         println(level, " Free Percent   : " + freeMemPartStr + "%");
         println(level, "-----------------------------");
      }

      /** Flush debugging statements */
      public void flush() {
         if (out == null) {
            return;
         }
         out.flush();
      }

      public String modifyString(String data) {
         if (includeStamp) {
            // The stamp is taken when the text reaches the codec, not when the statement was
            // issued.
            return logStamp() + data;
         }
         else {
            return data;
         }
      }

      public String unModifyString(String data) {
         return data;
      }
   }

   static {
      // Read once at class load; if debug.pid is unset, thread ids carry no process prefix.
      processId = System.getProperty("debug.pid");
   }

}
