package com.torbetix.protocols;

import com.torbetix.io.UtilInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
A <code>QuotingCodec</code> can add/remove quoted strings from an InputStream.
The string must be preceded with a specific quote character.  The character can
be escaped using a specific escape character. If an escape character is set then
the quote and escape chars will automatically be escaped. Otherwise a set of 
"special" characters are provided which will cause the output to be quoted.
E.g. to change ',' delimited data into tab separated data.
<p>
All the output stream passed into the object methods must be explicitly flushed
to ensure all data has been written.

***/

public class QuotingCodec extends Codec
{
   static public String RCS_REVISION = "$Revision: 1.10 $";

   private char[] quoteChars;
   private char escapeChar;
   private char[] specials;
   private boolean specialsEscapedOnly = false;
   private boolean quoteIsEscape = false;

   /**
   Create the encodec.
   @param quotes an array of chars that can be used as quote characters.
   The first character will be used in the encode method.
   @param escape the char that can be used to escape characters inside the
   quoted string. The quote character will be escaped automatically if it
   occurs in the unquoted string (removal will simply strip this escape).
   If this is set to zero, no escaping will be used.
   */
   public QuotingCodec(char[] quotes, char escape) {
      quoteChars   = quotes;
      escapeChar   = escape;
      addSpecialChars(quotes);
   }
   public QuotingCodec(char[] quotes) {
      this(quotes, '\u0000');
   }


   /**
    When removing quotes, specifies that only known special characters need be 
    escaped. Any others are assumed to have been the result of the user 
    entering them.
   **/
   public void setSpecialsOnlyEscaped(boolean specialsEscapedOnly) {
      this.specialsEscapedOnly = specialsEscapedOnly;
   }

   /***
    Specifies that the quote character is also the escape character (i.e. 
    doubling quotes CSV fashion).
   */
   public void setQuoteIsEscape(boolean quoteIsEscape) {
      this.quoteIsEscape = quoteIsEscape;
   }
   
   /**
    Add special characters to the quoter. They will be escaped if quoting is
    being used (i.e. they are present in the token).
    @param additional the array of chars to add.
   */
   public synchronized void addSpecialChars(char[] additional) {
      if (additional != null && additional.length > 0) {
         char[] tmp;
         int size = 0;
         if (specials != null) size = specials.length;
         tmp = new char[size + additional.length];
         if (size > 0)
            System.arraycopy(specials, 0, tmp, 0, size);
         System.arraycopy(additional, 0, tmp, size, additional.length);
         specials = tmp;
      }
   }

  /***
    Encode the given stream adding a quote to it, if required.
    Note that the outputStream should be explicity flushed if it is re-used
    for further processing, although the InputStream does not need to be.
    @param input the data
    @param output the output stream
    @exception ProtocolCodecException if a quote character has to be written
    without an escape character
   ***/
   public synchronized void encodeStream(UtilInputStream input, 
                                         OutputStream output) 
      throws ProtocolCodecException, IOException 
   {

      int next;
      boolean hasSpecial = false;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ByteArrayInputStream bais = null;
      char quote = quoteChars[0];
      char escape = quoteIsEscape ? quote : escapeChar;

      // need to buffer the input to check for any specials
      while ((next = input.read()) != -1 ) {
         short s = (short) next;
         // only checked until the first special has been found
         if (!hasSpecial) {
            if (contained(s, specials)) {
               hasSpecial = true;
            }
         }
         if ((byte) next == (byte) quote && escape == '\u0000') {
            throw new ProtocolCodecException(
                      "Cannot quote the quote character " +
                      "without an escape character");
         }
         baos.write(next);
      }
      bais = new ByteArrayInputStream(baos.toByteArray());
      
      if (hasSpecial) {
         output.write((byte) quote);
      }
      
      // now read the data, writing out with quotes added as necessary
      while ((next = bais.read()) != -1) {
         if (hasSpecial &&
             (((byte) next == (byte) quote) || ((byte) next == escape)))
         {
            output.write(escape);
         }
         output.write((byte) next);
      }

      if (hasSpecial) {
         output.write((byte) quote);
      }
   }
   
   /**
     Decode the given stream removing a quote if it exists.
     Note that the outputStream should be explicity flushed if it is re-used
     for further processing, although the InputStream does not need to be.
     @param input the data
     @param output where the unquoted stream goes.
   **/
   public synchronized void decodeStream(UtilInputStream input,
                                         OutputStream output)
      throws ProtocolCodecException, IOException
   {
      int next;
      ParseContext context = new ParseContext();
      boolean output_byte = false;
      boolean last_in_quotes = false;
      boolean last_escaped = false;

      while ((next = input.read()) != -1) {
         output_byte = parseQuoted((short)next, context);

         // we only want to output if the following are true:
         if (context.inQuotes()) {
            // 1) we can't allow the current escape char if the previous 
            //     didn't escape something

            if (context.escaped) {
               output_byte = false;
            }


            if (last_escaped && specialsEscapedOnly && 
                !contained((short)next, specials) &&
                next != context.escapeChar) 
            {
               output.write((byte) context.escapeChar);
               output_byte = true;
            }
            

         } else { // not in quotes 

            // 2) if not in quotes, we just want data. NOT a quote or an escape
            output_byte = !output_byte;
            // take note - if quoteIsEscape is true then this could be doubled 
            if (last_in_quotes && (((char) next) == context.quoteChar)) {
               output_byte = false;
            } // end if last in quotes
         } // end else not in quotes
         
         last_in_quotes = context.inQuotes();
         last_escaped = context.escaped;
         if (output_byte) {
            output.write((byte) next);
         }
      } // end while next != -1
   }


   /***
     A method to control a finite state machine, telling us when our data is
     not quoted.
     @param ch a character
     @param context the current parsing state, updated by this call
     @return whether the data was in quotes before this character
   ***/
   public boolean parseQuoted(short ch, ParseContext context) {

      boolean output = context.inQuotes;

      if (context.escaped) {
         // if the escape char isn't the same as the quote char, we're still inquotes.
         // otherwise, this char signals the end of quotes. We removed it, so we output.
         if (context.escapeChar == context.quoteChar && ch != context.quoteChar) {
            output = false;
            context.inQuotes = false;
         }
         context.escaped = false;
      } else {
        if (context.inQuotes) {
            if (ch == escapeChar ||
                 (quoteIsEscape && (ch == context.quoteChar))) {
               context.escaped = true;
               context.escapeChar = (char) ch;
            } else {
                if (ch == context.quoteChar) {
                   context.inQuotes = false;
                }
            }
          } else {
            if (contained(ch, quoteChars)) {
               context.inQuotes = true;
               context.quoteChar = ch;
            }
          }
      } // end else not escaped

      return output;
   }

   private boolean contained(short ch, char[] list) {
      boolean ret = false;
      
      if (list != null) {
         for (int i = 0; i < list.length; i++) {
            if ((short) list[i] == ch) {
               ret = true;
               break;
            }
         }
      }

      return ret;
   }

   // This object is used to keep hold of the parsing context
   public static class ParseContext {
      private boolean inQuotes;
      private short quoteChar;
      private boolean escaped;
      private char escapeChar;

      public ParseContext() {
        reset();
      }
      public boolean inQuotes() {
         return inQuotes;
      }
      public void reset() {
        inQuotes = false;
        quoteChar = '\u0000';
        escaped = false;
        escapeChar = '\u0000';
      }
   }
}
