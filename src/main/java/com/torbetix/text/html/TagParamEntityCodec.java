package com.torbetix.text.html;

/** Does not alter newline characters to BR tag.
 *
 */

class TagParamEntityCodec extends SpecialEntityCodec {

    public static String RCS_REVISION = "$Revision: 1.4 $";
    
    static final String basicSafeChars = " `!$%^*()-_+=[]{}:;@'#~,./?|\\\t";
    
  

    /**
     * Constructs a new HTML entity codec, with basic mappings.
     * Typically used as a parameter to <code>CodecPipeCodec</code>.
     */
    public TagParamEntityCodec() {
	// Passing false keeps newlines as safe characters, so newlines in tag parameter values are not
	// turned into BR tags.
	super(false);
    }

}
