/*
 * Carries no state of its own; each constructor forwards its optional cause and message unchanged
 * to BaseException.
 */
package com.torbetix.util;

import com.torbetix.core.BaseException;

public class SequenceNumberException extends BaseException
{
   public SequenceNumberException()
   {
      super();
   }

   public SequenceNumberException(String message)
   {
      super(message);
   }

   public SequenceNumberException(Exception e)
   {
      super(e);
   }

   public SequenceNumberException(Exception e, String message)
   {
      super(e, message);
   }
}
