package com.torbetix.util;

/**
 * This class is used for keeping track of the time take by
 * some given event or activity.
 * When the stop watch is created, it records the start time, and
 * totalTime() returns the elapsed time in milliseconds.
 *
 * Can be used to write messages to YOUR own Debug.Context.
 *
 * Lap time is the time taken since the lap start was last
 * reset by lapTime(true).
 */
public class StopWatch
{
   public static String RCS_REVISION = "$Revision: 1.3 $";

   // PRIVATE VARIABLES
   private long start;
   /**
    * Lap start is kept apart from start so laps can be reset without changing the total time.
    */
   private long lapStart;
   private Debug.Context   context;

   /**
    * Constructor with Debug context.
    */
   public StopWatch(Debug.Context context)
   {
      init();
      this.context = context;
   }

   /**
    * Constructor (Default)
    */
   public StopWatch()
   {
      init();
      this.context = Debug.global;
   }

   private void init()
   {
      start = System.currentTimeMillis();

      // Sets lapStart to the same instant the watch started, so the first lap and the total time
      // begin together.
      lapTime(true);  // Correctly set the lapStart time.
   }

   /**
    * The time elapsed since the lap start, optionally resetting
    * the lap start to now.
    *
    * @return milliseconds since the lap start
    */
   public long lapTime(boolean resetLapStart)
   {
      long   now = System.currentTimeMillis();
      // Uses the wall clock, so a system clock change can make the result negative or too large.
      long   dur = now - lapStart;

      if(resetLapStart)
      {
         lapStart = now;
      }

      return dur;
   }

   /**
    * The time elapsed since the last lap.
    */
   public long lapTime()
   {
      return lapTime(false);
   }

   /**
    * The time elapsed since the start(totalTime).
    */
   public long totalTime()
   {
      return (System.currentTimeMillis() - start);
   }

   /**
    * Print a message if over interval.
    *
    * @param limit in milliseconds
    * @param message to print
    */
   public void printIfLonger(long limit, Object message)
   {
      printIfLonger(limit, context.getDefaultPrintLevel(), message);
   }

   /**
    * Print a message if over interval.
    *
    * @param limit in milliseconds
    * @param level to print
    * @param message to print
    */
   public void printIfLonger(long limit, int level, Object message)
   {
      // Measures from when the watch was made, not from the lap start.
      long   dur = totalTime(); // Time since creation

      // Strictly greater, so a run lasting exactly the limit is not printed.
      if (dur > limit)
      {
         context.println(level, message + " (took " + dur + "ms, max " + limit + "ms)");
      }
   }

   /**
    * Print a message if lap was over interval.
    *
    * @param limit in milliseconds
    * @param message to print
    */
   public void printIfLapLonger(long limit, Object message)
   {
      printIfLapLonger(limit, context.getDefaultPrintLevel(), message);
   }

   /**
    * Print a message if lap was over interval.
    *
    * @param limit in milliseconds
    * @param level to print
    * @param message to print
    */
   public void printIfLapLonger(long limit, int level, Object message)
   {
      // Does not reset the lap, so repeated checks all measure from the same lap start.
      long   dur = lapTime(); // Lap time, without resetting the lapStart time.

      if (dur > limit)
      {
         context.println(level, message + " (took " + dur + "ms, max " + limit + "ms)");
      }
   }

   /**
    * Print a message, regardless of interval (shows total time at end).
    *
    * @param message to print
    */
   public void print(Object message)
   {
      print(context.getDefaultPrintLevel(), message);
   }

   /**
    * Print a message, regardless of interval (shows total time at end).
    *
    * @param level to print
    * @param message to print
    */
   public void print(int level, Object message)
   {
      context.println(level, message + " (" + totalTime() + "ms)");
   }

   /**
    * Print a message for a lap (shows lap time at end).
    *
    * @param message to print
    */
   public void printLap(Object message)
   {
      printLap(context.getDefaultPrintLevel(), message);
   }

   /**
    * Print a message for a lap (shows lap time at end).
    *
    * @param level to print
    * @param message to print
    */
   public void printLap(int level, Object message)
   {
      // Shows the lap without resetting it; use lapTime(true) to begin a new lap.
      context.println(level, message + " (L: " + lapTime() + "ms)");
   }
}
