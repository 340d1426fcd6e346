package com.torbetix.util;

import java.io.File;
import java.util.Enumeration;

/**
 * Static functions to manipulate null, empty and otherwise awkward
 * Strings.
 *
 * This class contains some very useful string manipulation routines.
 */
public abstract class StringUtil
{
   /** RCS embedded revision */
   public static String RCS_REVISION = "$Revision: 1.14 $";

   /**
    * Returns true if the String passed in is null or
    * a zero length string.
    */
   public static boolean isEmpty(String s)
   {
      // A string of spaces is not empty here; use trimToNull to treat it as empty.
      return s == null || s.length() == 0;
   }

   /**
    * Returns a trimmed String, or null if the passed in String
    * was null or empty.
    */
   public static String trimToNull(String s)
   {
      if (s == null)
         return null;

      s = s.trim();

      if (s.length() == 0)
         return null;
      else
         return s;
   }

   /**
    * Returns "" if passed in String was null, otherwise returns
    * the return of s.trim().
    */
   public static String trim(String s)
   {
      if (s == null)
         return "";

      return s.trim();
   }

   /**
    * Count how many times a particular character occurs in a String.
    *
    * @param strToCount source string
    * @param ch character to search for
    *
    * @return number of occurrences found
    */
   public static int countCharIn(String strToCount, char ch)
   {
      int count = 0;
      int pos = -1;

      while (true)
      {
         // Starts one past the last hit, so every occurrence is counted once; a null string throws
         // NullPointerException.
         pos = strToCount.indexOf(ch, pos+1);
         if (pos < 0)
            break;

         count++;
      }

      return count;
   }

   /**
    * Returns number of separator characters in given String.
    */
   public static int countFieldsIn(String fieldInfo, char separator, boolean emptyMatchesFirst)
   {
      int count = 0;
      int pos = -1;

      while (true)
      {
         pos = fieldInfo.indexOf(separator, pos+1);
         if (pos < 0)
            break;

         count++;
      }

      return count;
   }

   /**
    * Appends converted exception text to the given message.
    *
    * The "converted exception text" is a nicer form of
    * the e.toString() output, with the "SomeException: " bit
    * stripped off if it's found.
    *
    * An example:
    *   com.borland...SQLException: ORA-00942: table or view does not exist
    * becomes:
    *   ORA-00942: table or view does not exist
    *
    * @param message may be empty or contain something better
    * @param sep used if message already has content
    * @param e exception that occurred
    *
    * @return the message with the converted e appended
    */
   public static String appendException(
      String message,
      String sep,
      Exception e
      )
   {
      // e.toString gives the class name, then ": ", then the message; the prefix is cut off here.
      String exStr = stripExceptionClass(e.toString());
      String resultMessage;

      if (isEmpty(message))
         resultMessage = exStr;
      else
         resultMessage = message + sep + exStr;

      return resultMessage;
   }

   /**
    * Removes the exception class name from given exception strings.
    *
    * E.G. this:
    *   com.borland.dx.sql.dataset.FooException: The proof is in the pudding
    * becomes:
    *   The proof is in the pudding
    *
    * This:
    *   What's the word for batman?
    * becomes:
    *   What's the word for batman?
    *
    * Only the text after the last "Exception: " is kept.
    */
   public static String stripExceptionClass(
      String exception
      )
   {
      String result;

      // Uses the last match, so in nested exception text only the innermost message is kept.
      int exClassPos = exception.lastIndexOf("Exception: ");
      if (exClassPos == -1)
         result = exception;
      else
      {
         // +1 to skip the space
         exClassPos = exception.indexOf(' ', exClassPos)+1;
         result = exception.substring(exClassPos);
      }

      return result;
   }

   /**
    * Create a valid file path name from the supplied parts.
    */
   public static String filePathConcat(String p1, String p2)
   {
      // Adds a separator only when p1 lacks one, so "dir" and "a" become "dir" + separator + "a".
      String filePath = p1 + (p1.endsWith(File.separator) ? "" : File.separator)
                            + p2;

      return filePath;
   }

   /**
    * Zero pad a left justified number by given amount
    * and then return the last "numPad" characters only.
    *
    * @param number numeric number to zero pad
    * @param numpad number of chars to return
    */
   public static String zpad(long number, int numPad)
   {
      // Pads with 26 zeros on the left, so zpad(42, 5) gives "00042"; a numPad above the padded
      // length throws.
      String initString = "00000000000000000000000000" + number;

      // Numbers longer than numPad lose their leading digits, so zpad(123456, 4) gives "3456".
      return initString.substring(initString.length() - numPad);
   }

   /**
    * Convert an array of String to a single concatenated String
    *
    * @param arrS Array to convert
    * @param sep String to separate elements within array
    * @return the converted String with sep separating each element of array
    */
   public static String arrayToString(String[] arrS, String sep)
   {
      if (arrS == null)
         return "";

      StringBuffer res = new StringBuffer();

      boolean first = true;
      for (int i=0; i<arrS.length; i++)
      {
         // The separator goes only between elements; a null element adds "null".
         res.append(first ? "":sep).append(arrS[i]);
         first = false;
      }
      return res.toString();
   }

   /**
    * Convert a StringList to a single concatenated String.
    *
    * @param arrS List to convert
    * @param sep String to separate elements within List
    * @return the converted String with sep separating each element of List
    */
   public static String listToString(StringList arrS, String sep)
   {
      if (arrS == null)
         return "";

      StringBuffer res = new StringBuffer();

      boolean first = true;
      List.Iterator iter = arrS.getIterator();
      String str;
      // Stops at the first null item in the list.
      while( (str = arrS.next(iter)) != null)
      {
         res.append(first ? "":sep).append(str);
         first = false;
      }

      return res.toString();
   }

   /**
    * Convert an Enumeration of String to a single concatenated String
    *
    * @param enumS Enumeration to convert
    * @param sep String to separate elements within Enumeration
    * @return the converted String with sep separating each element of Enumeration
    */
   public static String enumToString(Enumeration enumS, String sep)
   {
      // A null enumeration throws NullPointerException, unlike the array and list forms.
      StringBuffer res = new StringBuffer();

      boolean first = true;
      while (enumS.hasMoreElements())
      {
         res.append(first ? "":sep).append(enumS.nextElement());
         first = false;
      }

      return res.toString();
   }

   /**
    * Compare two Strings, but ignore all non alpha-numeric characters.
    *
    * @param s1  String to compare
    * @param s2  String to compare
    *
    * @return comparison result (-1...0...+1)
    */
   public static int fuzzyCompare(String s1, String s2)
   {
      // Squashed forms are compared, so "A-1" and "a 1" compare equal and null counts as empty.
      return fuzzySquash(s1).compareTo(fuzzySquash(s2));
   }

   /**
    * Test for a fuzzy equality between two Strings, but ignore
    * all non alpha-numeric characters.
    *
    * @param s1  String to compare
    * @param s2  String to compare
    *
    * @return <code>true</code> if the two Strings are fuzzily equal,
    *      <code>false</code> otherwise
    */
   public static boolean fuzzyEquals(String s1, String s2)
   {
      return fuzzySquash(s1).equals(fuzzySquash(s2));
   }

   /**
    * Concatenates all the alpha-numeric characters in a String, in lower
    * case, and returns the result.
    *
    * @param s  String to fuzzify
    *
    * @return the fuzzified String
    */
   public static String fuzzySquash(String s)
   {
      StringBuffer sb = new StringBuffer();

      if (s == null)
         return "";

      for (int i=0; i<s.length(); i++)
      {
         char c = s.charAt(i);
         // Character.isLetterOrDigit also passes letters and digits outside ASCII.
         if (Character.isLetterOrDigit(c))
            sb.append(Character.toLowerCase(c));
      }

      return sb.toString();
   }

   /**
    * Test if a character is an ASCII character.
    *
    * @return is the character in the range 0-255.
    */
   public static boolean isASCII(char c)
   {
      // A char is never negative, so only the upper bound of 255 matters here.
      if (c< 0)
         return false;
      if (c>255)
         return false;

      return true;
   }

   /**
    * Test if a character is a printable ASCII character.
    *
    * @return is the character in the printable range 32-126.
    */
   public static boolean isPrintableASCII(char c)
   {
      if (c < 32)
         return false;
      if (c > 126)
         return false;

      return true;
   }

   /**
    * Evaluate a String reppresentation of a boolean value.
    *
    * Strings starting with a 'y', 'Y', 't', 'T', or '1' are considered
    * to be true - everything else is false.
    */
   public static boolean isTrue(String bool)
   {
      bool = trimToNull(bool);
      if (bool == null)
         return false;

      // Only the first non-blank character counts, so "yes", "True" and "1x" are all true.
      char c = bool.charAt(0);
      switch(c)
      {
         case 'y':
         case 'Y':
         case 't':
         case 'T':
         case '1':
            return true;

         default:
            return false;
      }
   }

   /**
    * Evaluate if a String reppresentation of a boolean value is false.
    *
    * Strings starting with a 'n', 'N', 'f', 'F', or '0' are considered
    * to be false - these values only return true.
    */
   public static boolean isFalse(String bool)
   {
      // Blank or null is neither true nor false, so isFalse is not the same as !isTrue.
      bool = trimToNull(bool);
      if (bool == null)
         return false;

      char c = bool.charAt(0);
      switch(c)
      {
         case 'n':
         case 'N':
         case 'f':
         case 'F':
         case '0':
            return true;

         default:
            return false;
      }
   }

   /**
    * Return true if given string is a valid name.
    * A valid name can contain alphanumerics, underscores and dashes.
    *
    * @param str string to test for validity
    */
   public static boolean isValidName(String str)
   {
      boolean nameOk = true;

      // An empty string is valid; a null string throws NullPointerException.
      for (int i=0; i<str.length(); i++)
      {
         char c = str.charAt(i);
         if ((c < 'a'  ||  c > 'z')
            && (c < 'A'  ||  c > 'Z')
            && (c < '0'  ||  c > '9')
            && c != '_'  &&  c != '-')
         {
            nameOk = false;
            break;
         }
      }

      return nameOk;
   }
}
