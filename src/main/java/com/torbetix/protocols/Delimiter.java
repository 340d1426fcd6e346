package com.torbetix.protocols;

import com.torbetix.io.ByteDataCache;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * <p>Delimiter class. Matches character, byte and int input streams
 * with a simple match pattern "regular expression" and returns the
 * position of the first match in the input, followed on further
 * calls by subsequent matches. Various flags allow matching of 'or'
 * and 'not' patterns.
 */
public class Delimiter {

	public static String RCS_REVISION = "$Revision: 1.25 $";

	// Multiplier flags
	/** This expression can appear 0 or more times */
	public static final int ZEROORMORE    = 0x01 << 24;
	/** This expression can appear 1 or more times */
	public static final int ONEORMORE     = 0x02 << 24;
	/** This expression can appear 0 or 1 times */
	public static final int ZEROORONE     = 0x04 << 24;

	// Modifier flags - combine with the above using & or |
	/** This expression is NOT the given pattern */
	public static final int NOT        = 0x08 << 24;
	/** This expression is not included in the match start and end */
	public static final int CONTEXT    = 0x10 << 24;
	/** This expression is matched but not included in the delimiter start and end */
	public static final int IGNORE     = 0x20 << 24;
	/** This expression is preceded by OR - either this or the next pattern will match */
	public static final int OR         = 0x40 << 24;
	/** Internal flag, combined into NEXTOR and ANDNOT. */
	private static final int EXTRA     = 0x80 << 24;
	/** OR combined with the internal flag */
	public static final int NEXTOR     = OR | EXTRA;
	/** NOT combined with the internal flag */
	public static final int ANDNOT		 = NOT | EXTRA;

	// Mask for unpacking the above.
	private static final int FLAGMASK = 0xFFF00000;
	/**
	 * The low 20 bits hold the special class and the literal character, so they never overlap the
	 * flags above.
	 */
	private static final int NONFLAGMASK = 0x000FFFFF;
	/**
	 * Bits 16 to 19 select a special class; zero means the low bits are a literal.
	 */
	private static final int SPECIALMASK = 0x000F0000;
	/**
	 * The literal character, compared byte-wise by doCheck; NEWLINE also stores a pending carriage
	 * return here.
	 */
	private static final int CHARMASK = 0x0000FFFF;

	/** Special matches - combine with one of the above "multiplier flags" */
	public static final int WHITESPACE = 0x01 << 16;
	public static final int WHITESPACE_ZEROORMORE = WHITESPACE | ZEROORMORE;
	public static final int WHITESPACE_ONEORMORE  = WHITESPACE | ONEORMORE;
	public static final int WHITESPACE_ONEORZERO  = WHITESPACE | ZEROORONE;

	public static final int ALPHANUM = 0x02 << 16;
	public static final int ALPHANUM_ZEROORMORE = ALPHANUM | ZEROORMORE;
	public static final int ALPHANUM_ONEORMORE  = ALPHANUM | ONEORMORE;
	public static final int ALPHANUM_ONEORZERO  = ALPHANUM | ZEROORONE;

	public static final int NUM      = 0x03 << 16;
	public static final int NUM_ZEROORMORE = NUM | ZEROORMORE;
	public static final int NUM_ONEORMORE  = NUM | ONEORMORE;
	public static final int NUM_ONEORZERO  = NUM | ZEROORONE;

	public static final int ALPHA    = 0x04 << 16;
	public static final int ALPHA_ZEROORMORE = ALPHA | ZEROORMORE;
	public static final int ALPHA_ONEORMORE  = ALPHA | ONEORMORE;
	public static final int ALPHA_ONEORZERO  = ALPHA | ZEROORONE;

	public static final int NEWLINE  = 0x05 << 16;
	public static final int STARTLINE = 0x06 << 16;

	public static final int WHITESPACENONL   = 0x07 << 16;
	public static final int WHITESPACENONL_ZEROORMORE = WHITESPACENONL | ZEROORMORE;
	public static final int WHITESPACENONL_ONEORMORE  = WHITESPACENONL | ONEORMORE;
	public static final int WHITESPACENONL_ONEORZERO  = WHITESPACENONL | ZEROORONE;

	public static final short IGNOREBLOCK = -1;

	/**
	 * parseStart is where the current attempt began, so a failed attempt can restart from it; -1
	 * means no attempt in progress.
	 */
	private int parseStart = -1, matchStart, matchEnd;
	private int delimStart, delimEnd, invalidMatch = -1;
	/**
	 * minLen is cached lazily by getSequenceMinLength; -1 means not yet computed.
	 */
	private int pos, minLen = -1, cur, finish;
	private boolean matchedEOD = false;
	private int[] delim, invalid;
	/**
	 * matchStartLine tracks whether the next input element is at a line start, seeded from
	 * lineStart on each find.
	 */
	private boolean lineStart = true, lineEnd = true, matchStartLine = lineStart;
	private boolean caseSensitive = true;

	private byte[] byteBuffer;
	private char[] charBuffer;
	private ByteDataCache byteCache;

	protected static final short TYPE_Byte = 0, TYPE_Char = 1, TYPE_ByteCache = 2;
	private short type = TYPE_Byte;

	private QuotingCodec quoteHandler;



	/**
	 * <p>Constructor for Delimiter.</p>
	 */
	public Delimiter() {
	}

	/**
	 * <p>Constructor for Delimiter.</p>
	 *
	 * @param d an array of {@link int} objects.
	 */
	public Delimiter(int[] d) {
		setPattern(d);
	}

	/**
	 * <p>Constructor for Delimiter.</p>
	 *
	 * @param d an array of {@link byte} objects.
	 */
	public Delimiter(byte[] d) {
		setPattern(d);
	}

	/**
	 * <p>Constructor for Delimiter.</p>
	 *
	 * @param d an array of {@link char} objects.
	 */
	public Delimiter(char[] d) {
		setPattern(d);
	}

	/**
	 * <p>Constructor for Delimiter.</p>
	 *
	 * @param d a {@link java.lang.String} object.
	 */
	public Delimiter(String d) {
		setPattern(d);
	}


	/**
	 * <p>setPattern.</p>
	 *
	 * @param d an array of {@link int} objects.
	 */
	public void setPattern(int[] d) {
		// Clearing first makes addToPattern replace rather than append.
		delim = null;
		addToPattern(d);
	}

	/**
	 * <p>setPattern.</p>
	 *
	 * @param d an array of {@link byte} objects.
	 */
	public void setPattern(byte[] d) {
		delim = null;
		addToPattern(d);
	}

	/**
	 * <p>setPattern.</p>
	 *
	 * @param d an array of {@link char} objects.
	 */
	public void setPattern(char[] d) {
		delim = null;
		addToPattern(d);
	}

	/**
	 * <p>setPattern.</p>
	 *
	 * @param d a {@link java.lang.String} object.
	 */
	public void setPattern(String d) {
		delim = null;
		addToPattern(d);
	}

	/**
	 * <p>setPatternChars.</p>
	 *
	 * @param d a {@link java.lang.String} object.
	 */
	public void setPatternChars(String d) {
		delim = null;
		addToPatternChars(d);
	}

	/**
	 * <p>addToPatternChars.</p>
	 *
	 * @param d a {@link java.lang.String} object.
	 */
	public void addToPatternChars(String d) {
		if (d != null) addToPattern(d.toCharArray());
	}

	/**
	 * <p>addToPattern.</p>
	 *
	 * @param d a {@link java.lang.String} object.
	 */
	public void addToPattern(String d) {
		if (d != null) {
			try {
				// Each char becomes one byte, so characters above 0xFF cannot be matched through
				// this path; addToPatternChars keeps them whole.
				addToPattern(d.getBytes("ISO-8859-1"));
			} catch (UnsupportedEncodingException ex) {
				throw new NullPointerException("VM doesn't support ISOLatin1");
			}
		}
	}

	/**
	 * <p>addToPattern.</p>
	 *
	 * @param d an array of {@link int} objects.
	 */
	public void addToPattern(int[] d) {
		if (d != null) {
			int nextStart = newDelimStorage(d.length);
			System.arraycopy(d, 0, delim, nextStart, d.length);
		}
	}

	/**
	 * <p>addToPattern.</p>
	 *
	 * @param d an array of {@link char} objects.
	 */
	public void addToPattern(char[] d) {
		if (d != null) {
			int nextStart = newDelimStorage(d.length);
			for (int i=0; i<d.length; i++) delim[nextStart++] = d[i];
		}
	}

	/**
	 * <p>addToPattern.</p>
	 *
	 * @param d an array of {@link byte} objects.
	 */
	public void addToPattern(byte[] d) {
		if (d != null) {
			int nextStart = newDelimStorage(d.length);
			// Bytes are masked to 0 to 0xFF so their top bits never collide with the flag bits.
			for (int i=0; i<d.length; i++) delim[nextStart++] = d[i] & 0xFF;
		}
	}


	public void setInvalidSet(int[] d) {
		invalid = d;
	}

	/**
	 * <p>hasPattern.</p>
	 *
	 * @return a boolean.
	 */
	public boolean hasPattern() {
		if (delim == null) return false;
		return true;
	}

	public void setQuotingCodec(QuotingCodec q) {
		quoteHandler = q;
	}

	public void setCaseSensitive(boolean c) {
		caseSensitive = c;
	}

	/**
	 * Grows the pattern by newsize elements and returns the index where the new elements start;
	 * for 3 existing and 2 new it returns 3 with length 5.
	 */
	private int newDelimStorage(int newsize) {
		int index = 0;
		if (delim != null) {
			index = delim.length;
			int[] newdelim = new int[delim.length + newsize];
			System.arraycopy(delim, 0, newdelim, 0, delim.length);
			delim = newdelim;
		} else {
			delim = new int[newsize];
		}
		return index;
	}


	public int getStart() {
		return matchStart;
	}

	/**
	 * <p>getEnd.</p>
	 *
	 * @return a int.
	 */
	public int getEnd() {
		return matchEnd;
	}

	/**
	 * <p>getDelimiterStart.</p>
	 *
	 * @return a int.
	 */
	public int getDelimiterStart() {
		return delimStart;
	}

	/**
	 * <p>getDelimiterEnd.</p>
	 *
	 * @return a int.
	 */
	public int getDelimiterEnd() {
		return delimEnd;
	}

	/**
	 * <p>getPos.</p>
	 *
	 * @return a int.
	 */
	public int getPos() {
		return pos;
	}

	/**
	 * <p>getInvalidMatch.</p>
	 *
	 * @return a int.
	 */
	public int getInvalidMatch() {
		return invalidMatch;
	}

	public Object getMatchedDelimiter() {
		Object ret = null;
		// Only valid straight after a real match: find returns -1 and it was not the end-of-data
		// match.
		if (delimStart > -1 && delimEnd > -1 && pos == -1 && !matchedEOD) {
			switch(type) {
				case TYPE_Byte : {
					// Delimiter bounds are inclusive, so delimStart 4 and delimEnd 6 copy 3
					// elements.
					byte[] temp = new byte[delimEnd - delimStart + 1];
					System.arraycopy(byteBuffer, delimStart, temp, 0, delimEnd - delimStart + 1);
					ret = temp;
					} break;
				case TYPE_Char : {
					char[] temp = new char[delimEnd - delimStart + 1];
					System.arraycopy(charBuffer, delimStart, temp, 0, delimEnd - delimStart + 1);
					ret = temp;
					} break;
				case TYPE_ByteCache : {
					try {
						ret = byteCache.getData(delimStart, delimEnd - delimStart + 1);
					} catch (IOException e) {
						// Ignore
					}
					} break;
			}
		}
		return ret;
	}

	public boolean matchedEOD() {
		return matchedEOD;
	}


	/**
	 * <p>Setter for the field <code>buffer</code>.</p>
	 *
	 * @param buf an array of {@link byte} objects.
	 */
	public void setBuffer(byte[] buf) {
		setBuffer(buf, 0, buf.length);
	}

	/**
	 * <p>Setter for the field <code>buffer</code>.</p>
	 *
	 * @param bufin an array of {@link byte} objects.
	 * @param start the start offset.
	 * @param len the length to search.
	 */
	public void setBuffer(byte[] bufin, int start, int len) {
		byteBuffer = bufin;
		charBuffer = null;
		byteCache = null;
		type = TYPE_Byte;
		reset(start, len);
	}

	/**
	 * <p>Setter for the field <code>buffer</code>.</p>
	 *
	 * @param buf an array of {@link char} objects.
	 */
	public void setBuffer(char[] buf) {
		setBuffer(buf, 0, buf.length);
	}

	/**
	 * <p>Setter for the field <code>buffer</code>.</p>
	 *
	 * @param bufin an array of {@link char} objects.
	 * @param start the start offset.
	 * @param len the length to search.
	 */
	public void setBuffer(char[] bufin, int start, int len) {
		charBuffer = bufin;
		byteBuffer = null;
		byteCache = null;
		type = TYPE_Char;
		reset(start, len);
	}

	/**
	 * <p>Setter for the field <code>byteCache</code>.</p>
	 *
	 * @param bufin a {@link ByteDataCache} object.
	 */
	public void setCache(ByteDataCache bufin) {
		setCache(bufin, 0, bufin.size());
	}

	/**
	 * <p>Setter for the field <code>byteCache</code>.</p>
	 *
	 * @param bufin a {@link ByteDataCache} object.
	 * @param start the start offset.
	 * @param len the length to search.
	 */
	public void setCache(ByteDataCache bufin, int start, int len) {
		charBuffer = null;
		byteBuffer = null;
		byteCache = bufin;
		type = TYPE_ByteCache;
		reset(start, len);
	}

	/**
	 * <p>Getter for the field <code>type</code>.</p>
	 *
	 * @return an int.
	 */
	protected int getType() { return type; }

	public void reset(int start, int length) {
		cur = start;
		// finish is exclusive, so start 10 and length 5 search positions 10 to 14.
		finish = cur + length;
		matchEnd = 0;
		matchStart = -1;
		delimStart = -1;
		delimEnd = -1;
		parseStart = -1;
		matchedEOD = false;
	}

	public void setStartStatus(boolean isStart) {
		lineStart = isStart;
	}

	public void setEndStatus(boolean isEnd) {
		lineEnd = isEnd;
	}

	/**
	 * Counts elements without ZEROORMORE; ONEORMORE elements count, and the result is cached until
	 * minLen is reset.
	 */
	public int getSequenceMinLength() {
		if (minLen == -1) {
			minLen = 0;
			for (int i=0; i< delim.length; i++) {
				if ((delim[i] & ZEROORMORE) == 0) minLen++;
			}
		}
		return minLen;
	}

	/**
	 * Returns -1 on a match with cur just past it, -3 when an invalid-set element is seen first
	 * (position in getInvalidMatch), -2 when cur is past finish, and otherwise the pattern index
	 * reached when input ran out, 0 meaning no partial match.
	 */
	public int find(boolean eod, QuotingCodec.ParseContext pc) {
		pos = 0;
		// With no pattern the whole range counts as consumed and, when lineEnd is set, matches at
		// the end of data.
		if (delim == null) eod = true;
		if (delim == null || delim.length <= 0) {
			cur = finish;
		} else {
			int[] delimWorking = resetWorking(null, delim);
			int max = 0;
			switch (type) {
				case TYPE_Byte : max = byteBuffer.length; break;
				case TYPE_Char : max = charBuffer.length; break;
				case TYPE_ByteCache : max = byteCache.size(); break;
			}
			matchStart = -1;
			delimStart = -1;
			parseStart = -1;
			matchStartLine = lineStart;
			if (finish <= cur || cur < 0 || finish > max) {
				if (cur > finish) pos = -2;
			} else {
				int i = 0;
				boolean prevQuotes = false;
				matchedEOD = false;
				invalidMatch = -1;
				while(cur < finish) {
					short b = 0;
					switch (type) {
						case TYPE_Byte : b = byteBuffer[cur]; break;
						case TYPE_Char : b = (short)charBuffer[cur]; break;
						case TYPE_ByteCache :
							try {
								b = byteCache.getData(cur);
							} catch (IOException E) {

							}
							 break;
					}
					// Bytes consumed by the quoting codec take no part in matching.
					if (quoteHandler == null || pc == null || !quoteHandler.parseQuoted(b, pc)) {
						if (quoteHandler != null && pc != null) {
							if (pc.inQuotes() && !prevQuotes) {
								// The first element inside quotes is replaced by -1 so quoted text
								// cannot match a literal, and an opening quote breaks a partial
								// match.
								b = -1;
							}
							prevQuotes = pc.inQuotes();
						}
						if (!caseSensitive) {
							b = (short)Character.toLowerCase((char)b);
						}
						matchByte(delimWorking, b);
						// A partial match failed: rewind to one past where the attempt started and
						// try again from a fresh copy of the pattern, since matchByte mutates it.
						if (pos == 0 && parseStart != -1) {
							cur = parseStart;
							parseStart = -1;
							matchStart = -1;
							delimStart = -1;
							delimWorking = resetWorking(delimWorking, delim);
						} else {
							// pos beyond the pattern means every element matched.
							if (pos > delimWorking.length) {
								cur = matchEnd + 1;
								pos = -1;
								break;
							} else if (pos == -3) {
								invalidMatch = cur;
								break;
							}
						}
					}
					cur++;
				}
				// At end of input, a partial match still counts when every remaining element is
				// optional.
				if (lineEnd && pos >= 0) {
					i = pos;
					// pos 0 is treated as being at the first element, so a wholly optional pattern
					// matches at the end.
					if (i == 0) i = 1;
					while(i <= delimWorking.length && (delimWorking[i-1] & (ZEROORMORE | ZEROORONE)) != 0) i++;
					if (i > delimWorking.length) {
						cur = matchEnd + 1; // moved the cur position back to the end of the matched string.
						pos = -1;
					}
				}
			}
		}
		// Matching end of data sets all bounds to finish and steps cur past it so the next call
		// returns -2 rather than matching again.
		if (pos >=0 && eod && lineEnd && cur == finish) {
			delimStart = delimEnd = finish;
			matchStart = matchEnd = finish;
			pos = -1;
			matchedEOD = true;
			cur++;
		}
		return pos;
	}

	/**
	 * Copies the pattern so matchByte's in-place changes (ONEORMORE becoming ZEROORMORE, stored
	 * carriage returns) never alter delim; lower-cases the literals when case-insensitive.
	 */
	private int []resetWorking(int[] working, int[] src) {
		if (working == null) working = new int[src.length];
		System.arraycopy(src, 0, working, 0, src.length);
		if (!caseSensitive) {
			for (int i = 0; i < working.length; i++) {
				char c = (char)(working[i] & 0xFFFF);
				working[i] &= ~0xFFFF;
				working[i] |= (short)Character.toLowerCase(c);
			}
		}
		return working;
	}

	private void setLimits(int[] working) {
		// Records the first element of the attempt so a failure can restart one past it.
		if (parseStart == -1) parseStart = cur;
		// CONTEXT elements extend neither the match nor the delimiter bounds; IGNORE elements
		// extend only the match.
		if ((working[pos-1] & CONTEXT) == 0) {
			if (matchStart == -1) matchStart = cur;
			matchEnd = cur;
			if ((working[pos-1] & IGNORE) == 0) {
				if (delimStart == -1) delimStart = cur;
				delimEnd = cur; // The match end is the junction of the delimiter and real match
			}
		}
	}

	private boolean doCheck(short b, int delimSoFar) {
		boolean hit = false;
		switch(delimSoFar & SPECIALMASK) {
			case NUM :
				if (Character.isDigit((char)b)) hit = true;
				break;
			case ALPHA :
				if (Character.isLetter((char)b)) hit = true;
				break;
			case ALPHANUM :
				if (Character.isLetterOrDigit((char)b)) hit = true;
				break;
			case WHITESPACE :
				if (b == '\r' || b == '\n') hit = true;
				// fall through...
			case WHITESPACENONL :
				if (b == ' ' || b == '\t') hit = true;
				break;
			case NEWLINE :
				if (b == 0xD) {
					// A carriage return counts once; a second one while one is already pending
					// does not.
					if ((delimSoFar & CHARMASK) != 0xD) hit = true;
				} else if (b == 0xA) {
					hit = true;
				}
				break;
			case STARTLINE :
				if (matchStartLine) hit = true;
				break;
			default :
				// Only the low 8 bits of the literal are compared, so a char above 0xFF matches
				// its low byte.
				if (((byte)(delimSoFar & 0xFF)) == b) hit = true;
		}
		if ((delimSoFar & NOT) != 0) hit = !hit;
		return hit;
	}


	private void matchByte(int[] delimWorking, short b) {
		boolean byteMatches, forward;
		int delimSoFar;
		if (pos == 0) {
			if (invalid != null) {
				for(int i=0; i<invalid.length; i++) {
					if (doCheck(b, invalid[i])) {
						pos = -3; // INVALID MATCH
						break;
					}
				}
			}
			// Every attempt first checks the invalid set; any hit ends the search with -3.
			if (pos != -3) pos = 1;
		}

		while (pos > 0 && pos <= delimWorking.length) {
			delimSoFar = delimWorking[pos-1];
			byteMatches = doCheck(b, delimSoFar);
			// Tricky logic here to deal with NOT Statement.
			// If NOT then just invert the boolean.
			if ((delimSoFar & NOT) == 0 == byteMatches) {
				switch (delimSoFar & SPECIALMASK) {
					case NEWLINE :
						if (b == '\r') delimWorking[pos-1] |= '\r';
						if (b == '\n') delimWorking[pos-1] &= ~0xFFFF;
						break;
					case STARTLINE :
						// a start of line consumes no byte, so try the next pattern element
						pos++;
						continue;
				}
			}
			matchStartLine = false;
			// Now deal with the current byte and the current mask character.
			forward = false;
			if (byteMatches) {
				setLimits(delimWorking);
				// After a carriage return, stay on this element to see whether a line feed
				// follows.
				if (((delimSoFar & SPECIALMASK) == NEWLINE) && (0xFFFF & delimWorking[pos-1]) == '\r') break;
				if ((delimSoFar & ZEROORMORE) != 0) break;
				if ((delimSoFar & ONEORMORE) != 0) {
					// After the first hit the element behaves as ZEROORMORE for the rest of this
					// attempt.
					delimWorking[pos-1] |= ZEROORMORE;
					break;
				}
				forward = true;
			} else if ((delimSoFar & (ZEROORMORE | ZEROORONE)) != 0) {
				nextPos(true, delimSoFar, delimWorking);
				if (((delimSoFar & SPECIALMASK) == NEWLINE) && ((delimSoFar & CHARMASK) == '\r')) {
					delimWorking[pos-2] &= ~0xFFFF;
					// A pending carriage return not followed by a line feed steps back two so,
					// after the loop's increment, the non-matching element is re-read.
					cur -= 2; // if we've got an invalid *optional* match, move the cursor back.
					break;
				}
				continue;
			}
			// After the byte has been processed, we need to modify the routing:
			if (!nextPos(forward, delimSoFar, delimWorking)) break;
		}

		// A newline means the next byte starts a line.
		if (b == '\n') matchStartLine = true;
	}

	/**
	 * Advances pos after an element; returns true when the same input element must be tried
	 * against the new position: the next OR alternative after a miss, or an ANDNOT follower after
	 * a NOT hit. Sets pos to 0 on a failed match.
	 */
	private boolean nextPos(boolean forward, int delimSoFar, int[] delimWorking) {
		boolean ret = false;
		pos++;
		if (forward) {
			if (pos <= delimWorking.length) {
				if ((delimSoFar & OR) != 0) {
					// We've now got an OR block... so skip past the remaining alternatives.
					while (pos <= delimWorking.length && (delimWorking[pos -1] & NEXTOR) == OR) {
						pos++;
					}
				}
				if ((delimSoFar & NOT) != 0) {
					// An ANDNOT element following a NOT is tested against the same input element.
					if ((delimWorking[pos -1] & ANDNOT) == ANDNOT) ret = true;
				}
			}
		} else {
			// step forward, then to get to the next pattern we've got to check if we're in an OR block.
			if (pos <= delimWorking.length && (delimSoFar & OR) != 0) {
				// The next element is a further alternative of this OR block, so
				// the match can still go on.
				if ((delimWorking[pos -1] & NEXTOR) == OR) ret = true;
			}
			if (!ret) pos = 0; // Failed to match.
		}
		return ret;
	}

}
