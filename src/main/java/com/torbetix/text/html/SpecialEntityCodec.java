package com.torbetix.text.html;

/**
 * Provides encoding/decoding for any 'special' HTML characters in a string.
 *
 * <p>The following table details the mappings. The char
 * row refers to the decoded character while the str row refers to its encoded
 * equivalent in the encoded string. In other words, decoding maps str to char
 * and encoding maps char to str.
 *
 * <p><b>Mappings</b>
 *
 * <br>
 * <br><blockquote><table border="1">
 * <tr><td><b>char</b></td><td><b>str</b></td></tr>
 * <tr><td>&amp;</td><td>&amp;amp;</td></tr>
 * <tr><td>&lt;</td><td>&amp;lt;</td></tr>
 * <tr><td>&gt;</td><td>&amp;gt;</td></tr>
 * <tr><td>&quot;</td><td>&amp;quot;</td></tr>
 * </table></blockquote>
 *
 * <p>Note that the special &lt;CR&gt; character is encoded to the empty
 * string and hence is lost when decoding.
 *
 * <p>As well as these mappings, the codec has a list of safe characters which
 * are written unaltered:-
 * &nbsp;&nbsp;`!$%^*()-_+=[]{}:;@'#~,./?|\&lt;TAB&gt;<br>
 *
 * <p>Newlines are either safe characters or, if requested on construction,
 * encoded to a &lt;BR&gt; tag.
 *
 */

public class SpecialEntityCodec extends EntityCodecBase {
    
    public static String RCS_REVISION = "$Revision: 1.8 $";
        
    static final Mapping[] basicMappings = {
	new Mapping('&', "&amp;"),
	new Mapping('<', "&lt;"),
	new Mapping('>', "&gt;"),
	new Mapping('"', "&quot;")
    };

    static final String basicSafeChars = " `!$%^*()-_+=[]{}:;@'#~,./?|\\\t";
    
  

    /**
     * Constructs a new HTML entity codec, with basic mappings.
     * Typically used as a parameter to <code>CodecPipeCodec</code>.
     */
    public SpecialEntityCodec() {
	this(false);
    }

    public SpecialEntityCodec(boolean newlinesToBR) {
	super(basicMappings, basicSafeChars);
	// Carriage returns map to nothing, so CRLF line ends end up as a bare newline or a single BR.
	addMapping('\r', "");
	if (newlinesToBR) {
	    // With this option set, newlines become BR tags rather than passing through unchanged.
	    addMapping('\n', "<BR>");
	} else {
	    addSafeChar('\n');
	}
    }

    /**
     * The extra mapping is added after the defaults, on top of the basic table with newlines kept
     * as safe characters.
     */
    public SpecialEntityCodec(char sourceChar, String targetString) {
	this();
	addMapping(sourceChar, targetString);
    }

}
