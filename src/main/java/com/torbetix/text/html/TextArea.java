package com.torbetix.text.html;

import com.torbetix.protocols.Delimiter;
import com.torbetix.util.List;
import com.torbetix.util.StringList;

import java.io.UnsupportedEncodingException;

/**
 * Splits <code>&lt;TEXTAREA&gt;</code> input into lines and joins lines
 * into a value.
 *
 */

public abstract class TextArea {
    
    private static final int[] inputDelim = { 
	Delimiter.NEWLINE
    };

    public static StringList parseInput(String input) {
	StringList result = new StringList();
	Delimiter inputDelimiter = new Delimiter(inputDelim);
	
	try {
	    if (input != null) {
		int parsed = 0;
		byte[] buffer = input.getBytes("ISO-8859-1");
		inputDelimiter.setBuffer(buffer);
		// find returns -1 when the delimiter matches. Each match appends the text
		// between the previous line end and this delimiter.
		while (inputDelimiter.find(true, null) == -1) {
		    if (parsed < buffer.length) {
			result.append(new String(buffer, parsed, 
						 inputDelimiter.getDelimiterStart() - parsed,
						 "ISO-8859-1"));
			// The next line starts one byte past the delimiter end.
			parsed = inputDelimiter.getDelimiterEnd() + 1;
		    } else {
			break;
		    }
		}
	    }
	} catch (UnsupportedEncodingException e) { }
	return result;
    }       

    public static String produceValue
	(StringList inputs) {
	String result = "";
	if (inputs != null) {
	    String input = null;
	    for (List.Iterator it = inputs.getIterator();
		 (input = inputs.next(it)) != null;) {
		// The separator goes only between lines, so one line gives no CRLF and an empty or null
		// list gives "".
		if (result.length() > 0) {
		    result += "\r\n";
		}
		result += input;
	    }
	}
	return result;
    }

}
