/*
 * Hands out increasing long values from a range-based Pool, getting a new pool through getNewPool
 * whenever none is held or the current one is used up. Both getNext methods are synchronized, so
 * concurrent callers never receive the same value from one pool; subclasses can override
 * getNewPool to supply other ranges.
 */
package com.torbetix.util;

public class SequenceNumber
{
   protected class Pool
   {
      private long first;
      private long last;

      public Pool(long nFirst, long nLast)
      {
         first = nFirst;
         last = nLast;
      }

      /**
       * A pool built with first greater than last starts out empty.
       */
      public synchronized boolean isEmpty()
      {
         if (first > last)
            return true;

         return false;
      }

      /**
       * Returns first and then advances it, so Pool(0, 2) yields 0, 1 and 2, and then throws.
       */
      public synchronized long getNext() throws SequenceNumberException
      {
         if (first > last)
            throw new SequenceNumberException("SequenceNumber Pool is empty");

         return first++;
      }
   }
   public static String RCS_REVISION = "$Revision: 1.2 $";

   // Member Variables
   private Pool pool;

   /**
    * Constructor
    * Nothing to construct for now
    **/
   public SequenceNumber()
   {
   }

   /**
    * get Next Number in the sequence
    * @return next number in sequence
    * @exception SequenceNumberException thrown if can't get number
    **/
   public synchronized long getNext() throws SequenceNumberException
   {
      // A null from getNewPool is reported as PoolUnavailableException rather than left to fail on
      // the next line.
      if (pool == null || pool.isEmpty())
      {
         pool = getNewPool();
         if (pool == null)
            throw new PoolUnavailableException("Cannot get another sequence number pool");
      }

         return pool.getNext();
   }

   // Protected

   protected Pool getNewPool() throws SequenceNumberException
   {
      // Both bounds are inclusive, and the upper bound needs the L suffix because it is beyond the
      // int range.
      return new Pool(0,9999999999L);
   }

   public static class PoolUnavailableException extends SequenceNumberException
   {
      public PoolUnavailableException()
      {
         super();
      }

      public PoolUnavailableException(String message)
      {
         super(message);
      }

      public PoolUnavailableException(Exception e)
      {
         super(e);
      }

      public PoolUnavailableException(Exception e, String message)
      {
         super(e, message);
      }
   }

}
