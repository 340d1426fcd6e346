/*
 * Formats the items of a List as text, using one pattern set by applyPattern. printList walks the
 * items in order and passes each one, with its index, to printListItem. That method scans the
 * pattern and appends quoted literals and looked-up values to one shared buffer. The buffer grows
 * across calls until resetOutput clears it, and getString returns what it holds so far.
 */
package com.torbetix.util;

import java.text.ParseException;

public class ListPrinter {
	String format;
	StringBuffer output;
	
	public void applyPattern(String s) {
		format = s;
	}

	/**
	 * Stops with a ParseException at the first item that is not a NameValueObj, and the output for
	 * the items before it stays in the buffer.
	 */
	public void printList(List list) throws ParseException {
		int max = list.size();
		for (int i=0; i<max; i++) {
			Object o = list.itemAt(i);
			if (o instanceof NameValueObj) 
				printListItem((NameValueObj)o, i);
			else
				throw new ParseException("Item with index "+i+" was not a "+
					"NameValueObject", i);
		}
	}
	
	public String getString() {
		return output.toString();
	}
	
	/**
	 * Text between single quotes is copied as it is, %name% or %name' inserts a value, %% writes
	 * one %, and spaces outside tokens are skipped. Any other character outside a token throws.
	 * For example, the pattern "'#' %@%" with item 3 outputs "#3".
	 */
	public void printListItem(NameValueObj no, int item) throws ParseException {
		int max = format.length();
		boolean inUnevalName = false;
		boolean inLiteral = false;
		boolean inName = false;
		String unevalName = null;
		String literal = null;
		
		for (int i=0; i<max; i++) {
			char item_char = format.charAt(i);
			if (inLiteral) {
				if (item_char == '\'') {
					inLiteral = false;
					doOutput(literal);
				} else
					literal += item_char;
			} else
			if (!inUnevalName) {
				if (item_char == '%') {
					inUnevalName = true;
					unevalName = "";
				} else 
				if (item_char == '\'') {
					inLiteral = true;
					literal = "";
				} else
				if (item_char != ' ')
					throw new ParseException("Expected either % or '", item);
			} else {
				// An empty name closed at once by a second % is the escape for a literal percent
				// sign.
				if ((unevalName.length()==0) && (item_char == '%')) {
					inUnevalName = false;
					doOutput(String.valueOf(item_char));
				} else
				if (((item_char == '%') || (item_char == '\'')) && !inName) {
					// an unevaluated name is ended by a % or ' outside of
					// double quotes; spaces in it are skipped
					inUnevalName = false;
					outputName(unevalName, no, item);
					// When a single quote closes a name, it also opens a literal straight away.
					if (item_char == '\'') {
						inLiteral = true;
						literal = "";
					} 
				} else { 
					// Double quotes toggle inName, so % and ' inside them stay part of the name,
					// and the quote marks themselves are kept in the name passed to the lookup.
					if (item_char != ' ')
						unevalName += item_char;
					if (item_char == '"') {
						if (inName)
							inName = false;
						else 
							inName = true;
					}
				}
			}
		}
		// A name still open at the end of the pattern is looked up and output, just as if it had
		// been closed.
		if (inUnevalName) {
			if (unevalName.length()==0) {
				// Ok, here we have a trailing % on the end - we might as well
				// output it as a single % sign...
				doOutput(String.valueOf('%'));
			} else
				outputName(unevalName, no, item);
		}
	}

	/**
	 * Creates the buffer on first use and skips null strings, such as a lookup that returned null.
	 */
	protected void doOutput(String s) throws ParseException {
		if (output==null) output = new StringBuffer();
		if (s!=null) output.append(s);
	}
	
	public void resetOutput() {
		if(output!=null) output.setLength(0);
	}
	
	/**
	 * The special name "@" gives the item's zero-based index instead of asking the object.
	 */
	protected String matchName(String unevalName, NameValueObj no, int item) 
			throws ParseException {
		if (unevalName.equals("@"))
			return String.valueOf(item);
		return no.getValueString(unevalName);
	}	

	protected void outputName(String unevalName, NameValueObj no, int item) 
			throws ParseException {
		doOutput(matchName(unevalName, no, item));
	}
}
