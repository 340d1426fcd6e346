package com.torbetix.text.html;

/**
 * Defines U items which underline text in HTML.
 * <p>
 * Example:
 * <pre>
 * Here is an &lt;U&gt;incorrect&lt;/U&gt; data input
 * </pre>
 * </p>
 *
 */

public class U extends NoParamHTMLContainer {

    /**
     * The keyword "U" is used for both the opening and closing tags.
     */
    public U() {
	super("U");
    }

}
