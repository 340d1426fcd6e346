package com.torbetix.util;

/**
 * Utility class for conversion between bytes and hex strings.<br>
 * See the individual methods for details.
 */
public class Hex {
    public static String RCS_REVISION = "$Revision: 1.9 $";

    /**
     * Converts an integer into a string representing the integer as 8 hex chars.
     *
     * @param i The integer to convert.
     * @return String 8 hex chars that rep the int
     */
    public static String toString(int i) {
        byte[] bytes = new byte[4];
        // The mask keeps only the top byte, but ">>" on an int is signed, so bits 8 and up can be
        // 1s. The byte cast drops them. For example, 0xAB000000 shifts to 0xFFFFFFAB and is stored
        // as 0xAB.
        bytes[0] = (byte)((i & 0xFF000000) >> 24);
        bytes[1] = (byte)((i & 0x00FF0000) >> 16);
        bytes[2] = (byte)((i & 0x0000FF00) >> 8);
        // The result is always 8 digits, high byte first. For example, 255 gives "000000ff" and -1
        // gives "ffffffff".
        bytes[3] = (byte)((i & 0x000000FF));

        return Hex.toString(bytes);
    }

    /**
     * Converts a short into a string representing the integer as 4 hex chars.
     *
     * @param s The short to convert.
     * @return String 4 hex chars that rep the short
     */
    public static String toString(short s) {
        byte[] bytes = new byte[2];
        // The short is widened to int before masking, so a negative short still gives its own top
        // byte. For example, (short)0x8001 gives "8001".
        bytes[0] = (byte)((s & 0xFF00) >> 8);
        bytes[1] = (byte)((s & 0x00FF));

        return Hex.toString(bytes);
    }

    /**
     * Converts the contents of a byte array into a string representing the contents as hex.<br>
     * The string contains 2 hex digits per byte in the array.<br>
     * All bytes are converted, starting at byte 0 of the array.
     *
     * @param b Byte array to convert.
     * @return String hex chars that rep the byte array.
     */
    public static String toString(byte[] b) {
        StringBuffer sb = new StringBuffer();

        // A null array gives an empty string, the same as a zero-length array.
        if (b != null) {
            for (int i = 0; i < b.length; i++) {
                // "b[i] & 0xF0" is computed as an int, so this shift brings in no sign bits. For
                // example, byte 0xC3 gives 'c' and then '3'.
                sb.append(nibble2char((byte)((b[i] & 0xF0) >> 4)));
                sb.append(nibble2char((byte)((b[i] & 0x0F))));
            }
        }

        return sb.toString();
    }

    /**
     * Converts a string containing hex chars into a byte array.<br>
     * Each 2 hex digits is converted to a byte.<br>
     * If there is an odd number of digits in the string, the 'extra' digit is not converted.<br>
     * All hex digits are converted, starting at the beginning (leftmost) of the string.
     *
     * @param s The string to convert.
     * @return byte[] byte array representation of the hex in the input string.
     */
    public static byte[] fromString(String s) {
        // A null string gives null, not an empty array. An empty string gives an empty array.
        byte[] bytes = null;

        if (s != null) {
            // Integer division drops a trailing odd digit. For example, "abc" gives one byte,
            // 0xab.
            int sLen = s.length() / 2;
            int sPos = 0;

            bytes = new byte[sLen];

            for (int i = 0; i < sLen; i++) {
                // The cast keeps the low 8 bits, so a high nibble of 8 or more makes the byte
                // negative. That is harmless, because the OR below only sets the low 4 bits.
                bytes[i] = (byte)(char2nibble(s.charAt(sPos++)) << 4);
                bytes[i] |= char2nibble(s.charAt(sPos++));
            }
        }

        return bytes;
    }

    /**
     * Converts a string containing hex chars into an integer.<br>
     * If there are too many hex digits, higher 'order' hex digits
     * are 'dropped'.<br>
     * All hex digits are converted, starting at the beginning (leftmost) of the string.
     *
     * @param s The string to convert.
     * @return int integer representation of the hex in the input string.
     */
    public static int fromStringToInt(String s) {
        int result = 0;

        byte resultByte[] = Hex.fromString(s);

        if (resultByte != null) {
            for (int i = 0; i < resultByte.length; i++) {
                // Masking with 0xFF stops a negative byte from sign-extending over the bits
                // already shifted in. Each new byte pushes older ones left, so only the last 4
                // bytes survive. For example, "0102030405" gives 0x02030405.
                result = (result << 8) | (resultByte[i] & 0xFF);
            }
        }

        return result;
    }

    /**
     * Converts a string containing hex chars into an short.<br>
     * If there are too many hex digits, higher 'order' hex digits
     * are 'dropped'.<br>
     * All hex digits are converted, starting at the beginning (leftmost) of the string.
     *
     * @param s The string to convert.
     * @return short short representation of the hex in the input string.
     */
    public static short fromStringToShort(String s) {
        short result = 0;

        byte resultByte[] = Hex.fromString(s);

        if (resultByte != null) {
            for (int i = 0; i < resultByte.length; i++) {
                short result2 = (short)(result << 8);
                short test = resultByte[i];

                if (test < 0) {
                    short negValue = (short)-test;
                }

                // The mask keeps sign bits of a negative byte out of the OR. Only the last 2 bytes
                // survive the shifts. For example, "aabbcc" gives (short)0xbbcc.
                short result3 = (short)(resultByte[i] & 0xFF);

                result = (short)(result2 | result3);
            }
        }

        return result;
    }

    /**
     * Maps a nibble (4 bits) to a lower case hex digit.
     *
     * @param nibble byte to convert - only need lowest 4 bits.
     * @return char rep of the low order nibble in the byte.
     */
    public static char nibble2char(byte nibble) {
        char ret;

        // Only the low 4 bits are used, so the output is always one of '0'-'9' or 'a'-'f'.
        nibble &= 0x0F;

        if (nibble < 10) {
            ret = (char)('0' + nibble);
        } else {
            ret = (char)('a' + (nibble - 10));
        }

        return ret;
    }

    /**
     * Maps a hex digit to a nibble (4 bits). Chars that are not hex digits give 0.
     *
     * @param c char to convert.
     * @return byte rep with high order nibble zeroed out.
     */
    public static byte char2nibble(char c) {
        // A char that is not a hex digit stays 0 here, so bad input is read as '0' digits rather
        // than rejected.
        byte nibble = 0;

        // Upper and lower case digits give the same value, but output from nibble2char is always
        // lower case.
        if (c >= 'A' && c <= 'F') {
            nibble = (byte)(c - 'A' + 10);
        }

        if (c >= 'a' && c <= 'f') {
            nibble = (byte)(c - 'a' + 10);
        }

        if (c >= '0' && c <= '9') {
            nibble = (byte)(c - '0');
        }

        return nibble;
    }
}
