package com.torbetix.text.html;

/**
 * Defines I items which mark text as italic.
 * <p>
 * Example:
 * <pre>
 * Here is an &lt;I&gt;incorrect&lt;/I&gt; data input
 * </pre>
 * </p>
 *
 */

public class I extends NoParamHTMLContainer {

    /**
     * The keyword "I" is used for both the opening and closing tags.
     */
    public I() {
	super("I");
    }

}
