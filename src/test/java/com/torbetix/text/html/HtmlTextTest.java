/*
 * Tests the HTML text package: SpecialEntityCodec encoding and decoding, HTMLItem and Font parsing
 * and producing tags, and tolerance of unclosed tags. It also tests HTMLParsingCodec filling a
 * template's wp tags from URLParameters, a message bundle, an included file and a loop. The
 * template test runs twice to show that messages supplied through setMessagesLookup and through
 * setSubstitutor give the same page.
 */
package com.torbetix.text.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ListResourceBundle;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.torbetix.io.UtilInputStream;
import com.torbetix.protocols.http.URLParameters;
import com.torbetix.text.messages.MessagesLookup;

class HtmlTextTest {

    @Test
    void specialEntityCodecRoundTrips() throws Exception {
        SpecialEntityCodec codec = new SpecialEntityCodec();
        String html = "<a href=\"x\">Tom & Jerry</a> \u00e9";
        String encoded = new String(codec.encode(html.getBytes("ISO-8859-1")), "ISO-8859-1");
        // é (code 233) becomes a numeric entity, while <, >, & and the double quote get named
        // ones.
        assertEquals("&lt;a href=&quot;x&quot;&gt;Tom &amp; Jerry&lt;/a&gt; &#233;", encoded);
        assertEquals(html, new String(codec.decode(encoded.getBytes("ISO-8859-1")), "ISO-8859-1"));
    }

    @Test
    void tagsParseAndProduce() {
        HTMLItem img = new HTMLItem("img");
        img.setParameterValue("alt", "a \"q\" b");
        img.setParameterIntValue("width", 3);
        // The text attribute is quoted with its inner quotes as &quot;, while the integer width
        // stays unquoted.
        assertEquals("<img alt=\"a &quot;q&quot; b\" width=3>", img.produce());

        HTMLItem again = new HTMLItem("img");
        // parse finds the tag inside surrounding text, matches the name regardless of case, and
        // decodes &quot; back to a quote.
        assertTrue(again.parse("text <IMG alt=\"a &quot;q&quot; b\" width=3> more"));
        assertEquals("a \"q\" b", again.getParameterValue("alt"));
        assertEquals(3, again.getAllParameters().getIntValue("width"));

        Font font = new Font();
        assertTrue(font.parse("<font color=red size=2>hi</font>"));
        assertEquals("red", font.getColour());
        assertEquals("hi", font.getContents());
        // Font produces its tag name in upper case and keeps the attributes as parsed.
        assertEquals("<FONT color=red size=2>hi</FONT>", font.produce());
    }

    @Test
    void unclosedTagDoesNotFailTheParse() throws Exception {
        // A missing end tag or an unfinished start tag makes parse return false rather than throw.
        assertFalse(new Font().parse("<font size=2>no end tag"));
        assertFalse(new Font().parse("<font size=2"));
        // On a stream, an unfinished start tag at end of input still counts as parsed.
        assertTrue(new HTMLItem("b").parseFromStream(new UtilInputStream(new ByteArrayInputStream("<b x".getBytes()))));
    }

    @Test
    void templateFillsItemLoopFileAndMessages(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("inc.html"), "[<wp msg=hello> <wp item=name>]");
        URLParameters values = new URLParameters();
        values.setValue("name", "Ann");
        values.setValue("row1", "x");
        values.setValue("row2", "y");
        MessagesLookup messages = new MessagesLookup(new ListResourceBundle() {
            protected Object[][] getContents() {
                return new Object[][] {{"hello", "Hi"}};
            }
        });
        // Expected result: item=name gives Ann and msg=hello gives Hi. The tags inside the
        // included file are filled too. The loop runs once for each rowN value, row1 and then
        // row2, with msg still available inside the loop.
        String template = "<wp item=name> <wp msg=hello> <wp file=inc.html> "
                + "<wp loop=i>(<wp loopitem=row>:<wp msg=hello>)</wp> <wp msg=hello>";
        // "msg" given as the messages lookup, or registered as any other substitutor
        for (int way = 0; way < 2; way++) {
            HTMLParsingCodec codec = new HTMLParsingCodec("wp", values);
            if (way == 0) codec.setMessagesLookup(messages);
            else codec.setSubstitutor("msg", messages);
            codec.setFileBaseDir(dir.toString());
            codec.setMaxEmbedDepth(3);
            assertEquals("Ann Hi [Hi Ann] (x:Hi)(y:Hi) Hi", codec.decodeString(template));
        }
    }
}
