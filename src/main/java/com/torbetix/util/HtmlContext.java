package com.torbetix.util;

import com.torbetix.protocols.http.HTTPURL;
import com.torbetix.servlet.LookFeel;

/**
 * A class to generate the HTML tags for one screen together with any other
 * shared look-and-feel settings.
 *
 *@version    $Revision: 1.25 $
 */
public class HtmlContext {

    /**
     *  CVS Revision number assigned to each delivered file.
     */
    public static String RCS_REVISION = "$Revision: 1.25 $";

    /**
     *  Look and feel for this context
     */
    protected LookFeel look;


    /**
     *  Where images should be fetched from.
     */
    private String imagePrefix = "";


    /**
     *  Current form's action
     */
    protected String formAction;


    /**
     * The form's encoding type
     */
    protected String encType;


    /**
     *  Current font
     */
    protected String font;


    /**
     *  Current font size
     */
    protected String fontSize;



    /**
     * Set the look and feel
     *
     *@param  look The LookFeel for this context
     */
    public void setLook(LookFeel look) {
        this.look = look;
    }


    /**
     * Returns the look.
     *
     *@return    The look
     */
    public LookFeel getLook() {
        return look;
    }


    /**
     * Set the HTML prefix for images
     *
     *@param  imagePrefix  Set HTML prefix for images
     */
    public void setImagePrefix(String imagePrefix) {
        this.imagePrefix = imagePrefix;
    }


    /**
     * Get the HTML prefix for images
     *
     *@return    Prefix for images
     */
    public String getImagePrefix() {
        return imagePrefix;
    }


    /**
     * Set the HTML encoding type that should be used on the form
     */
    public void setEncType(String encType) {
        this.encType = encType;
    }


    /**
     * Return the HTML encoding type that should be used on the form
     */
    public String getEncType() {
        return encType;
    }


    /**
     * Overloaded method to construct an html header
     *
     *@param  title       Document title.
     *@param  head        Optional extra text to go in the <head></head>
     *@param  formAction  URL for an HTML form get method action, or
     *      <i>null</i> if the document doesn't need a form.
     *@param  method      HTML form method, specified as string, i.e. POST, GET or null.
     *@return             String of appropriate HTML tags
     *@see                makeFooter
     */
    public String makeHeader(String title, String head,
			String formAction, String method) {

	return this.makeHeader(title, head, formAction, method, null, null, null);

    }



    /**
     * Overloaded method to construct an html header
     *
     *@param  title       Document title.
     *@param  head        Optional extra text to go in the <head></head>
     *@param  formAction  URL for an HTML form get method action, or
     *      <i>null</i> if the document doesn't need a form.
     *@param  method      HTML form method, specified as string, i.e. POST, GET or null.
     *@param  bgColor     Raw HTML for the background colour, or <i>null</i>.
     *@return             String of appropriate HTML tags
     *@see                makeFooter
     */
    public String makeHeader(String title, String head,
			String formAction, String method, String bgColor) {

	return this.makeHeader(title, head, formAction, method, bgColor, null, null);

    }



    /**
     * Overloaded method to construct an html header
     *
     *@param  title       Document title.
     *@param  head        Optional extra text to go in the <head></head>
     *@param  formAction  URL for an HTML form get method action, or
     *      <i>null</i> if the document doesn't need a form.
     *@param  method      HTML form method, specified as string, i.e. POST, GET or null.
     *@param  bgColor     Raw HTML for the background colour, or <i>null</i>.
     *@param  body        Optional extra text to go in the <body>
     *@return             String of appropriate HTML tags
     *@see                makeFooter
     */
    public String makeHeader(String title, String head,
			String formAction, String method, String bgColor, String body) {

	return this.makeHeader(title, head, formAction, method, bgColor, body, null);

    }







    /**
     * Returns a String of appropriate HTML to produce the start of an html document.
     *
     *@param  title             Document title.
     *@param  head              Optional extra text to go in the <head></head>
     *@param  formAction        URL for an HTML form get method action, or
     *      <i>null</i> if the document doesn't need a form.
     *@param  method            HTML form method, specified as string, i.e. POST, GET or null.
     *@param  bgColor           Raw HTML for the background colour, or <i>null</i>.
     *@param  body              Optional extra text to go in the <body>, 
     *      that would otherwise look like
     *      <body bgcolor=bgColor>
     *@param  encType           Optional extra text to use if the encoding type is not to be the default
     *@return                   String to start an HTML document.
     *@see    makeFooter
     */
    public String makeHeader(String title, String head,
			String formAction, String method, String bgColor, String body, String encType) {
	// The footer reads this field, so a header built with a form action makes the next footer emit
	// a closing form tag; call makeHeader and makeFooter on the same context in that order.
	this.formAction = formAction;

	StringBuffer result = new StringBuffer();
	result.append("<html>\n");
	result.append("<head>\n");

	// The title is escaped, so a title such as "A & B" appears as "A &amp; B" in the source and
	// reads literally in the browser; a null title produces "null" in the tag.
	result.append("<title>" + escapeHtml(title) + "</title>\n");

	// The head text is inserted as raw HTML, so callers can add style or script tags here; it is
	// not escaped.
	if (head != null)
	    {
		result.append(head + "\n");
	    }

	result.append("</head>\n");
	// A supplied body string replaces the whole opening body tag and wins over bgColor, so it must
	// include the body tag itself.
	if (body != null)
	    {
		result.append(body + "\n");
	    }
	else if (bgColor == null || bgColor.length() == 0)
	    {
		result.append("<body>\n");
	    }
	else
	    {
		// The colour is written unquoted and unescaped, so callers pass it as a ready attribute
		// value; link colours are only set when a background colour is given.
		result.append("<body bgcolor=" + bgColor +
			" link=\"#007b9c\" vlink=\"#017c9d\" alink=\"#017c9d\">\n");
	    }

	// With no action no form is opened, and makeFooter will not close one.
	if (formAction != null)
	    {
		// The method is appended unquoted; a null method produces the text "method=null".
		result.append("<form action=\"" + formAction +
			"\" method=" + method);

		// Extra option for changed encoding types
		if (encType != null)
		{
			result.append(" enctype=" + encType + ">\n");
		}
		// Default encoding type
		else if (this.encType != null)
		{
			result.append(" enctype=" + this.encType + ">\n");
		}
		else
		{
			result.append(">\n");
		}
	    }

	return result.toString();
    }


    /**
     * Like
     * <BR><FONT color=blue>
     * {@link #makeHeader(java.lang.String,java.lang.String,java.lang.String,java.lang.String) makeHeader(title,head,null,null)}.
     * </FONT>
     *@param  title       Document title.
     *@param  head        Optional extra text to go in the <head></head>
     *@return             String of appropriate HTML tags
     *@see                makeFooter
     */
    public String makeHeader(String title, String head) {
	return makeHeader(title, head, null, null, null, null);
    }


    /**
     * Returns a String of appropriate HTML to produce the end of an html
     * document.
     *
     *@return    String to end an HTML document.
     *@see       makeHeader
     */
    public String makeFooter() {
	return makeFooter(null);
    }


    /**
     * Returns a String of appropriate HTML to produce the end of an html
     * document.
     *
     *@param  body  The html to use in place of the default </body> tag. 
     *@return       String to end an HTML document.
     *@see          makeFooter
     */
    public String makeFooter(String body) {
	StringBuffer result = new StringBuffer();

	// This relies on formAction left by the most recent makeHeader call on this context, which
	// keeps the closing tag matched with the opening one.
	if (formAction != null)
	    result.append("</form>\n");

	// As in makeHeader, the body string replaces the closing body tag entirely and must contain it
	// if it is wanted.
	if (body != null)
	    {
		result.append(body + "\n");
	    }
	else
	    {
		result.append("</body>\n");
	    }

	result.append("</html>\n");
	return result.toString();
    }


    /**
     * Sets the font used in font tags
     *
     *@param  font  String name of font.
     *@return       Prior font
     *@see          getFontPrefix
     */
    public String setFont(String font) {
	// The prior value is returned so a caller can restore it after a temporary change.
	String result = this.font;
	this.font = font;
	return result;
    }


    /**
     * Sets the font size used in font tags
     *
     *@param  size  String name of font size
     *@return       Prior font size
     *@see          getFontPrefix
     */
    public String setSize(String size) {
	String result = this.fontSize;
	this.fontSize = size;
	return result;
    }


    /**
     * Makes the HTML to define a font, size and colour
     *
     *@return    A string with the HTML for the font tag
     *@see       getFontSuffix
     */
    public String getFontPrefix() {
	return getFontPrefix(null);
    }


    /**
     * Makes the HTML to define a font, size and colour
     *
     *@param  color  Colour string
     *@return        A string with the HTML for the font tag
     *@see           getFontSuffix
     */
    public String getFontPrefix(String color) {

	// Each attribute is left empty when its setting is null, so with nothing set this returns just
	// the bare font tag.
	String fontDef = "";
	String sizeDef = "";
	String colorDef = "";

	if (fontSize != null) {
	    sizeDef = " size=" + fontSize;
	}

	if (color != null) {
	    colorDef = " color=" + color;
	}

	if (font != null) {
	    // Only the face is quoted; size and colour are written as given, so they must not contain
	    // spaces.
	    fontDef = (" face=\"" + font + "\"");
	}

	return "<font" + fontDef + sizeDef + colorDef + ">\n";
    }


    /**
     * Makes the HTML to set the font back to normal
     *
     *@return    A string to set the font back to normal
     *@see       getFontPrefix
     */
    public String getFontSuffix() {
	return "</font>\n";
    }


    /**
     * Makes a submit button with the appropriate font.
     *
     *@param  name      Button name
     *@param  label     Button label
     *@return           HTML, currently a String
     *@see              makeHeader
     *@see              getFontPrefix
     *@see              getFontSuffix
     */
    public String makeButton(String name, String label) {
	// The label is escaped but the name is not, so names must not contain a double quote.
	return getFontPrefix() +
		"<input type=submit name=" +
		"\"" + name + "\" value=\"" + escapeHtml(label) + "\">\n" +
		getFontSuffix();
    }


    /**
     * Makes a clear button with the appropriate font.
     *
     *@param  label     Button label
     *@return           HTML, currently a String
     *@see              makeHeader
     *@see              getFontPrefix
     *@see              getFontSuffix
     */
    public String makeClearButton(String label) {
	return getFontPrefix() +
		"<input type=reset value=\"" + escapeHtml(label) + "\">" +
		getFontSuffix();
    }


    /**
     * Makes an html link.
     *
     *@param  url  HTTP URL for the link target.
     *@param  txt  Link text.
     *@return      String of HTML tags.
     */
    public String makeLink(HTTPURL url, String txt) {
	// The link text is not escaped, so it may carry markup, and a plain text containing "<" or "&"
	// must be escaped by the caller.
	return "<a href=\"" + url.produce() + "\">" + txt + "</a>\n";
    }


    /**
     * Makes HTML to output an input field that will display as asterisks
     *
     *@param  name  Control name
     *@param  size  Field size
     *@return       HTML string
     */
    public String makePasswordInput(String name, int size) {
	// The name is not escaped and must not contain a double quote.
	return getFontPrefix() + "<input type=password name=\"" + name + 
		"\" size=\"" + Integer.toString(size) + "\">" + getFontSuffix();
    }


    /**
     * Makes HTML to output an input field that will display as asterisks
     *
     *@param  name  Control name
     *@return       An appropriate representation of a password input field
     */
    public String makePasswordInput(String name) {
	return getFontPrefix() + "<input type=password name=\"" + name + "\">" + getFontSuffix();
    }


    /**
     * Return an HTML representation of a text input field
     *
     *@param  name      Name for the control.
     *@param  value     Initial value for the control.
     *@param  size      Display size of the control.
     *@param  required  A prefix indicating that the input is required, or <code>null</code>.
     *@return           An appropriate representation of a text input field
     */
    public String makeTextInput(String name, String value, int size,
			String required) {
	StringBuffer buf;

	buf = new StringBuffer(getFontPrefix());

	// The required marker is raw HTML placed before the input inside the font tag.
	if (required != null) {
	    buf.append(required);
	}

	buf.append("<input type=text name=\"");
	buf.append(name);
	buf.append("\"");

	// Only the value is escaped; a null value leaves the attribute out so the field starts empty.
	if (value != null) {
	    buf.append(" value=\"");
	    buf.append(escapeHtml(value));
	    buf.append("\"");
	}

	// Zero or a negative size leaves out the size attribute so the browser default applies.
	if (size > 0) {
	    buf.append(" size=");
	    buf.append(Integer.toString(size));
	}

	buf.append(">");
	buf.append(getFontSuffix());
	buf.append("\n");
	return buf.toString();
    }


    /**
     * Makes html to display a checkbox with corresponding text.
     * 
     * @param name    Logical name for the checkbox.
     * @param value   Unique value of the checkbox.
     * @param checked Checked status of the checkbox.
     * @return        An appropriate representation of a checkbox.
     */
    public String makeCheckbox(String name, String value, boolean checked) {
	return makeChoiceControl(name, value, "checkbox", checked);
    }


    /**
     * Makes html to display a radio button with corresponding text.
     * 
     * @param name    Logical name for the radio group.
     * @param value   Unique value of the radio button.
     * @param checked Checked status of the radio button.
     * @return        An appropriate representation of a radio button.
     */
    public String makeRadioButton(String name, String value, boolean checked) {
	return makeChoiceControl(name, value, "radio", checked);
    }


    /**
     * Returns a HTML representation of a choice control.
     * 
     * @param name    Logical name for the choice control name.
     * @param value   Unique value of the choice control.
     * @param type    The type of choice control.
     * @param checked Checked status of the choice control.
     * @return        An appropriate representation of a choice control
     * of the indicated <code>type</code>.
     */
    protected String makeChoiceControl(String name, String value, String type, boolean checked) {
	StringBuffer buf;

	buf = new StringBuffer();

	buf.append(getFontPrefix());

	buf.append("<input type=");
	buf.append(type);

	buf.append(" name=\"");
	buf.append(name);
	buf.append("\"");

	buf.append(" value=\"");
	// The value is escaped; a null value gives the text "null" because the escape returns null and
	// the buffer appends that.
	buf.append(escapeHtml(value));
	buf.append("\"");

	if (checked) {
	    buf.append(" checked");
	}

	buf.append(">");

	buf.append(getFontSuffix());

	buf.append("\n");

	return buf.toString();
    }


    /**
     * Returns a String of appropriate HTML to produce an image.
     *
     *@param  src  url of an image relative to the image prefix
     *@return      String of HTML tags.
     */
    public String makeImage(String src) {
	// An empty params string leaves a trailing space before the closing bracket, which HTML
	// accepts.
	return makeImage(src, "");
    }


    /**
     * Returns a String of appropriate HTML to produce an image.
     *
     *@param  src     Image's source
     *@param  params  Extra HTML specifications
     *@return         String of HTML tags
     */
    public String makeImage(String src, String params) {

	// One leading slash is dropped so the joined path has a single slash: prefix "/img" and src
	// "/a.gif" give "/img/a.gif". Two leading slashes still leave one doubled.
	if (src.startsWith("/")) {
	     src = src.substring(1, src.length());
	}

	// With the default empty prefix, the path becomes rooted, for example "/a.gif".
	return "<img border=0 src=\"" + getImagePrefix() + "/" +
		src + "\" " + params + ">";
    }

    /**
     * Returns the source url of an image, prefixed with the image prefix.
     *
     *@param  src  url of an image relative to the image prefix
     *@return      The full image source url.
     */
    public String makeImageSrc(String src) {
	// Same slash handling as makeImage, so both give the same path for a given src.
	if (src.startsWith("/")) {
	     src = src.substring(1, src.length());
	}

	return getImagePrefix() + "/" + src;
    }


    /**
     * Returns a String of appropriate HTML to produce an image.
     *
     *@param  src     The relative url to be used as the source.
     *@param  params  The parameters to go in an image tag.
     *@return         A String containing HTML to produce an image
     */
    public String makeRelativeImage(String src, String params) {
	// The src is used as given, without the image prefix.
	return "<img border=0 src=\"" + src + "\" " + params + ">";
    }


    /**
     * Returns a String of appropriate HTML to produce an image.
     *
     *@param  src  Relative url of an image.
     *@return      String of HTML tags.
     */
    public String makeRelativeImage(String src) {
	return makeRelativeImage(src, "");
    }


    /**
     * Returns a String of appropriate HTML to produce the start of a table.
     *
     *@param  params  HTML params
     *@return         String of HTML tags.
     */
    public String makeTableStart(String params) {
	// A null params gives a bare table tag; a non-null one is added as raw attributes after one
	// space.
	return "<table" + (params == null ? "" : (" " + params))  + ">\n";
    }


    /**
     * Returns a String of appropriate HTML to produce the start of a table.
     *
     *@return         String of HTML tags.
     */
    public String makeTableStart() {
	return makeTableStart(null);
    }


    /*
     * Returns a String of appropriate HTML to produce the end of a table.
     *
     *@return         String of HTML tags.
     */
    public String makeTableEnd() {
	return "</table>\n";
    }


    /**
     * Returns a String to go between items on a page.
     *
     *@return    String of HTML tags.
     */
    public String makeSeparator() {
	return "<hr>\n";
    }


    /**
     * HTML for a simple line break
     */
    public String makeBreak() {
	return "<br>\n";
    }


    /**
     * Returns a String to go at the start of a paragraph and have the
     * correct font.
     *
     *@param  text  The text to follow the prefix.
     *@return       String of HTML tags.
     */
    public String makeParagraph(String text) {

	return "<p>" + getFontPrefix() + text + getFontSuffix() + "</p>\n";
    }

    /**
     * Like
     * <BR><FONT color=blue>
     * {@link #makeParagraph(java.lang.String) makeParagraph(String())}.
     * </FONT>
     * Returns a String to go at the start of a paragraph.
     *
     *@return    String of HTML tags.
     */
    public String makeParagraph() {
	return "<p>";
    }

    /**
     * Returns a String to go before a line of text so it has the correct font.
     *
     *@param  text  The text on the line.
     *@return       String of HTML tags.
     */
    public String makeLine(String text) {
	return "<br>" + getFontPrefix() + text + getFontSuffix() + "\n";
    }


    /**
     * Returns a String of appropriate HTML to layout supplied contents in a table cell.
     *
     *@param  contents  The contents to be dropped in a table cell
     *@return           String of HTML tags
     */
    public String makeTableCell(String contents) {
	return makeTableCell(contents, null);
    }


    /**
     * Returns a String of appropriate HTML to layout supplied contents in a table cell.
     *
     *@param  contents  The contents to be dropped in a table cell
     *@return           String of HTML tags
     */
    public String makeTableCell(String contents, String attribs) {
	// Contents and attributes are inserted raw, so callers build them as HTML.
	StringBuffer result = new StringBuffer("<td");

	if (attribs != null) {
	    result.append(" " + attribs);
	}

	result.append(">" + contents + "</td>\n");

	return result.toString();
    }


    /**
     * Returns a String of appropriate HTML to start a table cell
     *
     *@return    String of HTML tags.
     */
    public String makeTableCellStart() {
	return makeTableCellStart(null);
    }


    /**
     * Returns a String of appropriate HTML to start a table cell
     *
     *@param  attribs  Extra HTML attributes for the table cell
     *@return          String of HTML tags.
     */
    public String makeTableCellStart(String attribs) {
	return "<td" + (attribs != null ? (" " + attribs) : "") + ">\n";
    }


    /**
     * Returns a String of appropriate HTML to finish a table cell
     *
     *@return    String of HTML tags.
     */
    public String makeTableCellEnd() {
	return "</td>\n";
    }


    /*
     *@param  contents  The contents to be dropped in a table cell
     *@return           String of HTML tags
     */
    public String makeTableHeading(String contents) {
	return makeTableHeading(contents, null);
    }


    /*
     *@param  contents  The contents to be dropped in a table cell
     *@param  attribs	The attributes
     *@return           String of HTML tags
     */
    public String makeTableHeading(String contents, String attribs) {
	StringBuffer result = new StringBuffer("<th");

	if (attribs != null) {
	    result.append(" " + attribs);
	}

	result.append(">" + contents + "</th>\n");

	return result.toString();
    }


    /*
     *@return           String of HTML tags
     */
    public String makeTableHeadingStart() {
	return makeTableHeadingStart(null);
    }


    /*
     *@param  attribs	The attributes
     *@return           String of HTML tags
     */
    public String makeTableHeadingStart(String attribs) {
	return "<th" + (attribs != null ? (" " + attribs) : "") + ">\n";
    }


    /*
     *@return     String of HTML tags
     */
    public String makeTableHeadingEnd() {
	return "</th>\n";
    }


    /**
     * Returns a String of appropriate HTML representing contents in a table row
     *
     *@param  contents  The contents to be put in a table row
     *@return           String of HTML tags
     */
    public String makeTableRow(String contents) {
	return makeTableRowStart(null) +
		contents +
		makeTableRowEnd();
    }


    /**
     * Returns a String of appropriate HTML representing contents in a table row
     *
     *@param  contents  The contents to be put in a table row
     *@param  attribs	The attributes
     *@return           String of HTML tags
     */
    public String makeTableRow(String contents, String attribs) {
	return makeTableRowStart(attribs) + 
		contents +
		makeTableRowEnd();
    }


    /**
     * Returns a String of appropriate HTML to start a table row
     *
     *@return    String of HTML tags.
     */
    public String makeTableRowStart() {
	return makeTableRowStart(null);
    }


    /**
     * Returns a String of appropriate HTML to start a table row
     *
     *@param  attribs	Extra HTML attributes
     *@return           String of HTML tags.
     */
    public String makeTableRowStart(String attribs) {
	return "<tr" + (attribs != null ? (" " + attribs) : "") + ">\n";
    }


    /**
     * Returns a String of appropriate HTML to end a table row
     *
     *@return    String of HTML tags.
     */
    public String makeTableRowEnd() {
	return "</tr>\n";
    }


    /**
     * HTML to display a red text string
     */
    public String makeRed(String txt) {
	return colorText(txt, "red");
    }


    /**
     * Generates a text string, must be used in place of raw text
     *
     *@param  txt  The String to be output as text.
     */
    public String text(String txt) {
	return colorText(txt, null);
    }

    /**
     * Generates a coloured text string, same as {@link #colorText colorText()}
     *
     *@param  aString  The String to be output as text.
     *@param  aColour  The colour of the text, or <code>null</code>.
     */
    public String colourText(String aString, String aColour) {
      return colorText(aString, aColour);
    }

    /**
     * Generates a coloured text string, must be used in place of raw text
     *
     *@param  aString  The String to be output as text.
     *@param  aColor   The colour of the text, or <code>null</code>.
     */
    public String colorText(String aString, String aColor) {
      return getFontPrefix(aColor) + aString + getFontSuffix();
    }

    /**
     * HTML for bolded text
     */
    public String makeBold(String txt) {
	return "<B>" + txt + "</B>";
    }


    /**
     * HTML for italic text
     */
    public String makeItalic(String txt) {
	return "<I>" + txt + "</I>";
    }


    /**
     * HTML for no break text
     */
    public String makeNoBr(String txt) {
	return "<NOBR>" + txt + "</NOBR>";
    }


    /**
     * HTML for neatly centered text
     */
    public String makeCenter(String txt) {
	return "<center>" + txt + "</center>";
    }


    /**
     * Puts the given text in a div with the specified
     * alignment.
     * @param aText   The text to be put in a div tag.
     * @param anAlign The alignment of the text (left, right,
     * center).
     * @return A div tag containing the given text.
     */
    public String makeAlign(String aText, String anAlign) {
	// A null alignment returns the text without a div rather than writing "align=null".
	if (anAlign == null)
	    return(aText);

	return("<DIV align=" + anAlign + ">" + aText + "</DIV>");
    }

    /**
     * Outputs an opening div tag, with the given
     * alignment. Note: must be followed by a call
     * to makeAlignEnd().
     * @param anAlign The alignment of any text in the
     * div (left, right, center, etc.).
     * @return An opening div tag with the given
     * alignment.
     */
    public String makeAlignStart(String anAlign) {
        // Unlike makeAlign, a null alignment here is written out as "align=null".
        return("<DIV align=" + anAlign + ">");
    }

    /**
     * Outputs a closing div tag. Note: a version
     * of this method which accepts a div tag 
     * attribute is not required since it always
     * be a matching makeAlignStart() call, which 
     * specifies any necessary attributes.
     * @return A closing div tag.
     */
    public String makeAlignEnd() {
        return("</DIV>");
    }

	/**
	 * Converts an object to its string form.
	 *
	 * @param  value Object to be converted
	 * @return The object's string form, or an empty string for <code>null</code>
	 */
	public String toURLEncodedString(Object value) {
		// Despite the name, the value is not URL-encoded; null becomes an empty string.
		if(value == null) {
			return "";
		}
		else {
			return value.toString();
		}
	}


	/**
	 * Converts an object to a string for a textarea; <code>null</code> gives an empty string.
	 */
	public String toTextareaString(Object value) {

		if(value == null) {
			return "";
		}
		else {
			// Escaped so text containing "</textarea>" cannot close the element early.
			return escapeHtml(value.toString());
		}
	}


	/**
	 * Encodes the HTML special characters of a plain text value.
	 */
	private static String escapeHtml(String s) {
		// Null passes through as null so callers concatenating it get the text "null" instead of
		// an exception.
		if (s == null) {
			return null;
		}
		// Sized to the input, the usual length when few characters need escaping; the buffer grows
		// if more are needed.
		StringBuffer out = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				// The single quote is escaped too so the result is usable inside single-quoted
				// attributes as well.
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

}
