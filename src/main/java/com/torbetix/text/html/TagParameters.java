package com.torbetix.text.html;

import com.torbetix.protocols.Codec;
import com.torbetix.protocols.CodecPipeCodec;
import com.torbetix.protocols.Delimiter;
import com.torbetix.protocols.NVPairs;
import com.torbetix.protocols.NameValue;
import com.torbetix.protocols.ProtocolParseException;
import com.torbetix.protocols.QuotingCodec;

/**
 * Provides parsing of parameters for HTML tags.
 * <p>
 * The TagParameters allows the parsing of &lt;TAG OPTION = "Value" ..
 * OPTION = Value&gt; style tag option strings. <tt>TagParameters</tt> is not
 * synchronized.
 *
 */

public class TagParameters extends NVPairs {

    public static String RCS_REVISION = "$Revision: 1.15 $";
    
    private static int[] nvDelim = { 
	Delimiter.WHITESPACE_ZEROORMORE, 
	'=',
	Delimiter.WHITESPACE_ZEROORMORE 
    };

    private static byte[] outputNVDelim = {
	'=' 
    };

    private static int[] pairDelim = { 
	402653245, 
	-1744764928, 
	Delimiter.WHITESPACE_ONEORMORE,
	402653245
    };

    private static byte[] outputPairDelim = {
	' '
    };

    private static int[] termDelim = { 
	Delimiter.WHITESPACE_ZEROORMORE, 
	'>'
    };

    private static byte[] outputTermDelim = {
	'>'
    };

    private static char[] quoteChars = { '"', '\'' };
    /**
     * Values containing any of these characters must be quoted on output, since unquoted they
     * would break the name=value or tag syntax.
     */
    private static char[] quoteSpecials = { ';', ' ', '\t', '=', '<', '>', '\n', '\r' };

    private static int[] invalidChars = { '<' };

    static final QuotingCodec quotingCodec = new QuotingCodec(quoteChars);
    static {
	quotingCodec.addSpecialChars(quoteSpecials);
    }

    // Decodes entities and parses quoted values
    private Codec valueCodec = new CodecPipeCodec(new TagParamEntityCodec(),
						  quotingCodec);

    // Cleared once the first parameter has been added
    private boolean firstArg = true;

    private String primary;

    public TagParameters() {
	// Order preservation is switched on so that the first parameter, the primary, and the output
	// order follow the source tag.
	super(false, false);
	setNameValueDelimiter(nvDelim, outputNVDelim);
	setPairDelimiter(pairDelim, outputPairDelim);
	setTerminationSequence(termDelim, outputTermDelim);
	setCodecs(null, valueCodec);
	setQuotingCodec(quotingCodec);
	setOutputEmptyValues(false);
	setOrderPreservation(true);
	// When a parse fails, the consumed bytes are pushed back so that the caller can treat the text
	// as plain data.
	setPushbackFailedParseData(true);
	setInvalidSet(invalidChars);
    }

    /**
     * Adds a codec in front of the existing value codec, in a new
     * codec pipeline.
     * @param valueCodec the new codec to add to the existing codepipe codec
     */
    public void addValueCodec(Codec valueCodec) {
	if (valueCodec != null) {
	    // The new codec is put in front of the existing value pipeline, so on decoding it runs
	    // after entity decoding and unquoting.
	    setCodecs(getNameCodec(),
		      new CodecPipeCodec(valueCodec, getValueCodec()));
	}
    }

    public String getValue(String name) {
	String value = null;
	NameValue nv = getFirst(name);
	if (nv != null) {
	    value = nv.getValueISOLatin1();
	}
	return value;
    }

    /**
     * Sets whether the termination sequence may be omitted.
     * @param allow <tt>true</tt> if termination is not required
     */
    public void allowStandalone(boolean allow) {
	setTerminationRequired(!allow);
    }

    public byte[] getValueData(String name) {
	byte[] blob = null;
	NameValue nv = getFirst(name);
	if (nv != null) {
	    blob = nv.getValueBytes();
	}
	return blob;
    }

    public String getPrimary() {
	String primary = null;
	// The result is null until a parameter has been added, and again after clear().
	if (!firstArg) {
	    if (this.primary != null) {
		primary = this.primary;
	    } 
	}
	return primary;
    }

    public int getIntValue(String name) 
	throws NumberFormatException {
	String value = getValue(name);
	if (value == null) {
	    throw new NumberFormatException("Value not set");
	}
	return Integer.parseInt(value);
    }

    public long getLongValue(String name) 
	throws NumberFormatException {
	String value = getValue(name);
	if (value == null) {
	    throw new NumberFormatException("Value not set");
	}
	return Long.parseLong(value);
    }

    public void addValue(String name, String value) {
	// Set a string value using the text codec
	NameValue nv = add(name);
	setNameValueStr(nv, value);
    }

    public void addIntValue(String name, int value) {
	NameValue nv = add(name);
	setNameValueStr(nv, String.valueOf(value));
    }

    public void addLongValue(String name, long value) {
	NameValue nv = add(name);
	setNameValueStr(nv, String.valueOf(value));
    }

    public void setValue(String name, String value) {
	NameValue nv = set(name);
	setNameValueStr(nv, value);
    }

    public void setIntValue(String name, int value) {
	NameValue nv = set(name);
	setNameValueStr(nv, String.valueOf(value));
    }

    public void setLongValue(String name, long value) {
	NameValue nv = set(name);
	setNameValueStr(nv, String.valueOf(value));
    }

    public NameValue add(String name) {
	// Only the first add() since construction or clear() sets the primary name. The set* methods
	// record it only if set() calls add().
	if (firstArg) {
	    primary = name;
	    firstArg = false;
	}
	return super.add(name);
    }

    public void clear() {
	super.clear();
	firstArg = true;
	primary = null;
    }

    /**
     * Sets the NameValue's value, encoding the value if necessary.
     */
    protected void setNameValueStr(NameValue param, String value) {
	if (param == null) {
	    throw new NullPointerException("Setting value of null NameValue");
	}
	// A value that cannot be stored as ISO-8859-1 is silently dropped, leaving the NameValue with
	// whatever value it had before.
	try {
	    param.setValueISOLatin1(value);
	} catch (ProtocolParseException e) {
	    // ignored
	}
    }

}
