/*
 * Holds an Accept-Language header value as a list of language selections, each a language tag with
 * optional parameters such as the q weighting. parseValue splits the raw value at commas, skipping
 * whitespace around them, and parses each piece into a Selection backed by a HeaderField.
 * outputValue writes the selections back joined by ", ". The nested list keeps its entries sorted
 * by descending weighting, then by arrival order, so its first entry is the preferred language.
 * Adding or removing a selection through this class clears the inherited value.
 */
package com.torbetix.protocols.http;

import com.torbetix.io.UtilInputStream;
import com.torbetix.protocols.Delimiter;
import com.torbetix.protocols.IODelimiter;
import com.torbetix.protocols.NameValueIOBased;
import com.torbetix.protocols.ProtocolParseException;
import com.torbetix.protocols.mime.HeaderField;
import com.torbetix.util.StringList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An HTTP header Accept-Language field.
 * The field is made up of a number of Selections ( language type code and a numerical weighting).
 */
public class AcceptLanguageField extends NameValueIOBased
{
/**
 * Shared by parsing, output and the language queries; every add re-sorts it.
 */
protected Selection.List selection = new Selection.List();

/**
 * Token delimiter pattern for parseValue: a comma with any amount of whitespace on either side, so
 * "en , fr" yields the tokens "en" and "fr".
 */
protected static int[] selDelim = {
    Delimiter.WHITESPACE_ZEROORMORE,     // skip whitespace
    ',',            // delimiter
    Delimiter.WHITESPACE_ZEROORMORE      // skip whitespace
};
protected static byte[] outputSelDelim = { ',', ' ' };
protected static char[] quoteChars = { '"' };

private static final String PARAM_Weighting = "q";

public
AcceptLanguageField(String name)
{
    super(name);
}

/**
 * Return the list of selections.
 */
public Selection.List getSelections()
{
    // Sorting again here picks up weightings changed through setWeighting after a selection was
    // added, since only add triggers a sort.
    selection.sort();

    return selection;
}

/**
 * Add a new Selection having the specified language type.
 */
public Selection addSelection(String language)
{
    Selection      selection;

    selection = new Selection(language);
    this.selection.add(selection);
    // A newly created selection has no q parameter, so it sorts as weighting 1.0 among the others.
    this.value = null;

    return selection;
}

/**
 * Remove the specified Selection.
 */
public void removeSelection(Selection selection)
{
    this.selection.remove(selection);
    this.value = null;
}

/**
 * Returns the most preferred language type.
 */
public String getPreferredLanguage()
{
    return selection.getPreferredLanguage();
}

/**
 * Returns a list of language types.
 */
public StringList getLanguages()
{
    return selection.getLanguages();
}

/**
 * Parse the specified header value.
 */
public void parseValue(UtilInputStream prb)
            throws
                ProtocolParseException
{
    IODelimiter    dl;
    byte[]         buffer;
    Selection           selection;

    dl = new IODelimiter(selDelim, prb);
    buffer = null;
    selection = null;
    try {
        // Existing selections are kept, so parsing a second value appends to the list rather than
        // replacing it.
        while ((buffer = dl.getByteToken(IODelimiter.FLAG_EndDataMatches)) != null) {
            selection = new Selection();
            selection.parse(buffer);
            this.selection.add(selection);
        }
    } catch (IOException error) {
        throw new ProtocolParseException("Failed finding selection delimiter");
    }
}

/**
 * Output to the specified stream the value for this header.
 */
public void outputValue(OutputStream os)
            throws
                IOException
{
    Selection.List.Iterator       iterator;
    Selection                     selection;
    boolean                 firstFlag;

    iterator = this.selection.getIterator();
    selection = null;
    firstFlag = true;
    while ((selection = this.selection.next(iterator)) != null) {
        // Selections without a language are skipped; firstFlag is cleared only after a write, so
        // no leading or doubled delimiter appears when entries are skipped.
        if (selection.getLanguage() != null) {
            if (firstFlag != true) {
                os.write(outputSelDelim);
            }
            firstFlag = false;
            selection.output(os);
        }
    }
}

public static class Selection
{

/**
 * Parses and outputs one entry: its argument is the language tag and its parameters hold values
 * such as q.
 */
private Field field;
/**
 * Position in arrival order, used to break ties between equal weightings.
 */
private int orderInd;

private
Selection()
{
    field = new Field();
}

private
Selection(String language)
{
    this();
    field.setLanguage(language);
}

public String getLanguage()
{
    return field.getLanguage();
}

public float getWeighting()
{
    // A missing or non-numeric q counts as 1.0, so "fr" outranks "en;q=0.8".
    return getParameter(PARAM_Weighting, (float) 1.0);
}

public void setWeighting(float weighting)
{
    setParameter(PARAM_Weighting, weighting);
}

private void setOrderIndicator(int ind)
{
    orderInd = ind;
}

public int getOrderIndicator()
{
    return orderInd;
}

public void setParameter(String parameterName, float weighting)
{
    // String.valueOf stores the float in Java form, e.g. 0.5f is written as "0.5".
    field.setParameterValue(parameterName, String.valueOf(weighting));
}

private void parse(byte[] buf)
        throws
            ProtocolParseException
{
    field.parseValue(new UtilInputStream(new ByteArrayInputStream(buf)));
}

private void output(OutputStream os)
        throws
            IOException
{
    field.outputValue(os);
}

public float getParameter(String parameterName)
{
    return getParameter(parameterName, (float) 0.0);
}

public float getParameter(String str, float defaultValue)
{
    String value;

    value = field.getParameterValue(str);
    if (value != null) {
        try {
            // An unparsable value falls through to the default instead of raising an error.
            defaultValue = Float.valueOf(value).floatValue();
        } catch (NumberFormatException me) {
        }
    }

    return defaultValue;
}

private static class Field
        extends
            HeaderField
{

public
Field()
{
    super("");
}

public String getLanguage()
{
    String      language;
    int               ind;

    language = getArgument();

    if (language != null) {
        if ((ind = language.indexOf("-")) != -1) {
            // Only the part after the first hyphen is upper-cased, all of it: "en-us" becomes
            // "en-US" and "zh-hant-tw" becomes "zh-HANT-TW"; tags without a hyphen are returned as
            // stored.
            language = new StringBuffer(String.valueOf(language.substring(0, ind))).append("-").append(language.substring(ind + 1).toUpperCase()).toString();
        }
    }

    return language;
}

public void setLanguage(String language)
{
    setArgument(language);
}

} // class Field

public static class List
        extends
            com.torbetix.util.List
{
/**
 * Counts every add and is never decremented, so order indicators stay unique and increasing even
 * after removals.
 */
private int       added;

private void add(Selection selection)
{
    appendItem(selection);
    // The indicator is set before sort() so compare sees the new entry's arrival position.
    selection.setOrderIndicator(added++);
    sort();
}

public void remove(Selection selection)
{
    removeItem(selection);
}

public Iterator getIterator()
{
    return new Iterator();
}

public Selection next(Iterator iter)
{
    return (Selection) nextItem(iter);
}

public Selection getPreferred()
{
    return (Selection) firstItem();
}

public String getPreferredLanguage()
{
    Selection      selection;
    String         language;

    // Reads the first entry without re-sorting, so it reflects the order from the last add or
    // getSelections call.
    selection = getPreferred();
    language = null;
    if (selection != null) {
        language = selection.getLanguage();
    }

    return language;
}

public StringList getLanguages()
{
    StringList                 languageList;
    Selection.List.Iterator    iterator;
    Selection                  selection;

    languageList = new StringList();
    iterator = getIterator();
    selection = null;
    while ((selection = next(iterator)) != null) {
        languageList.append(selection.getLanguage());
    }

    return languageList;
}

protected int compare(Object cc1, Object cc2)
{
    int     diff;
    float   weightDiff;

    Selection   a;
    Selection   b;

    a = (Selection) cc1;
    b = (Selection) cc2;

    diff = 0;
    // Choose the one with highest weighting first (q)
    if ((weightDiff = b.getWeighting() - a.getWeighting()) == 0.0) {
        // if weights are the same then sort so earliest arrived are
        // at top
        diff = a.getOrderIndicator() - b. getOrderIndicator();
    } else {
        // weightDiff is b minus a, so a positive value means b weighs more and a must sort after
        // it: a with q=0.5 and b with q=0.8 gives 0.3, so 1 is returned and b comes first. Equal
        // weights fall back to arrival order, earliest first.
        diff = (weightDiff > 0.0) ? 1 : -1;
    }

    return diff;
}


} // class List

} // class Selection
} // class AcceptLanguageField
