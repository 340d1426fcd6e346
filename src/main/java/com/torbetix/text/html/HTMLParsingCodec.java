package com.torbetix.text.html;

import com.torbetix.io.StreamBridge;
import com.torbetix.io.UtilInputStream;
import com.torbetix.protocols.Codec;
import com.torbetix.protocols.DecodingInputStream;
import com.torbetix.protocols.ProtocolCodecException;
import com.torbetix.protocols.http.URLParameters;
import com.torbetix.text.messages.MessagesLookup;
import com.torbetix.util.Debug;
import com.torbetix.util.FilePath;
import com.torbetix.util.List;
import com.torbetix.util.StringList;
import com.torbetix.util.StringLookup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * <p>HTMLParsingCodec interprets tags named by the key tag in HTML data and
 * substitutes data for them on decoding.
 *
 * <p>Recognised tag attributes are LOOP, OPTIONS, CHARSET, ITEM, LOOPITEM,
 * FILE, DEFAULT, PRE and POST. Any other attribute name is looked up in the
 * substitutor registered under that name.
 *
 * <p>Encoding is not supported.
 */

public class HTMLParsingCodec extends Codec {

    public static String RCS_REVISION = "$Revision: 1.26 $";
    
    /**
     * Upper bound on loop passes: the loop counter runs from 1 while below this value, so at most
     * 4999 passes are rendered before the loop stops on its own.
     */
    private static int MAX_LOOP_INDEX = 5000;

    private String keytag;

    private FilePath filePath;

    private int maxEmbedDepth;

    private String loopSuffix;

    private Hashtable usage;

    private MessagesLookup messages;

    private boolean doSubstitution = false;

    private char substChar;

    private String substPre;

    private String substPost;

    private String[] substitutions;

    private Hashtable substitutors; 

    public boolean isFlushable() {
        return true;
    }

    public HTMLParsingCodec(String keytag, StringLookup lookup) {
        this.keytag = keytag;
        substitutors = new Hashtable();
        setSubstitutor("item", lookup);
    }

    public HTMLParsingCodec(String keytag) {
        this.keytag = keytag;
        substitutors = new Hashtable();
    }

    private HTMLParsingCodec(String keytag, Hashtable substitutors) {
        this.keytag = keytag;
        this.substitutors = substitutors;
    }

    /**
     * Sets a single base directory for embedded file locations.
     * @param fileBaseDir the folder to look up embedded files in
     */
    public void setFileBaseDir(String fileBaseDir) {
        filePath = new FilePath(new String[]{ fileBaseDir });
    }

    public void setFileBaseDirs(String[] fileBaseDirs) {
        filePath = new FilePath(fileBaseDirs);
    }

    public void setFilePath(FilePath filePath) {
        this.filePath = filePath;
    }

    /**
     * Sets up filename modifiers which are applied to embedded file names
     * containing the control character.
     * @param substChar the control character to use for field modification
     * @param substPre text to be inserted before the modified text
     * @param substPost text to be inserted after the modified text
     * @param substitutions the values to substitute for the control character
     */
    public void setFilenameModifiers(char substChar,
                                     String substPre,
                                     String substPost,
                                     String substitutions[]) {
        doSubstitution = true;
        this.substChar = substChar;
        this.substPre = substPre;
        this.substPost = substPost;
        this.substitutions = substitutions;
    }

    private void cloneFilenameModifiers(HTMLParsingCodec other) {
        doSubstitution = other.doSubstitution;
        substChar = other.substChar;
        substPre = other.substPre;
        substPost = other.substPost;
        substitutions = other.substitutions;
    }

    public void unsetFilenameModifiers() {
        doSubstitution = false;
    }

    /**
     * Sets the maximum file embedding level. If the recursion depth reaches 0,
     * files can no longer be embedded.
     * @param maxEmbedDepth maximum allowable embedded file recursion level
     */
    public void setMaxEmbedDepth(int maxEmbedDepth) {
        this.maxEmbedDepth = maxEmbedDepth;
    }

    /**
     * Sets the message lookup object used as the "msg" substitutor. Can
     * be set to null to disable message substitution.
     * @param messages source of messages for message substitution
     */
    public void setMessagesLookup(MessagesLookup messages) {
        this.messages = messages;
        if (messages == null) {
            unsetSubstitutor("msg");
        } else {
            substitutors.put("msg", messages);
        }
    }

    /**
     * Sets the lookup object holding the substitutions for the given tag
     * parameter.
     * @param tagname the tag name or parameter name
     * @param lookup the replacement for the given tag or tag parameter
     */
    public void setSubstitutor(String tagname, StringLookup lookup) {
        if (lookup == null) {
            unsetSubstitutor(tagname);
        } else {
            substitutors.put(tagname, lookup);
        }
    }
    
    public void unsetSubstitutor(String tagname) {
        substitutors.remove(tagname);
    }

    public StringLookup getSubstitutor(String tagname) {
        return (StringLookup)substitutors.get(tagname);
    }

    /**
     * Sets the hashtable to record which HTML embedded items are used by the 
     * decoder. The used items are stored as the keys of the hashtable.
     * @param usage the hashtable for tracking the use of embedded items
     */
    public void setUsageTable(Hashtable usage) {
        this.usage = usage;
    }

    public boolean wasUsed(String item) {
        return usage.containsKey(item);
    }

    private void setUsed(String item) {
        if (usage != null) {
            usage.put(item, "");           
        }
    }

    public void encodeStream(UtilInputStream in, OutputStream out)
        throws ProtocolCodecException, java.io.IOException {
        throw new ProtocolCodecException("Encoding not implemented " + 
                                         "for HTML parsing");
    }

    public void decodeStream(UtilInputStream in, OutputStream out)
        throws ProtocolCodecException, java.io.IOException {
        decodeStreamInternal(in, out);
    }

    /**
     * Decodes the given stream into the given output stream. The given stream
     * is fully processed up to EOF
     * @param in stream to obtain data from
     * @param out stream to write decoded data to
     * @return true if a loop item with content was resolved
     * @exception java.io.IOException I/O error occurred
     */
    private boolean decodeStreamInternal(UtilInputStream in, 
                                         OutputStream out)
        throws ProtocolCodecException, java.io.IOException {

        boolean used = false;

        // Scan the HTML and read each HTML tag with its parameters and values
        HTMLItem item = new HTMLItem(keytag);
        // Child codec used to decode tag parameters and embedded files; it shares the substitutor
        // table, so registrations made on this codec, "msg" included, are visible to it; only the
        // messages field is copied, as setMessagesLookup(null) would remove "msg" from that table.
        HTMLParsingCodec tagCodec = new HTMLParsingCodec(keytag, substitutors);
        // The file path is passed on only at depth 2 or more; otherwise the child keeps a depth of
        // 0 and any FILE tag it meets is refused, which bounds recursive embedding.
        if (maxEmbedDepth >= 2) {
            tagCodec.setFilePath(filePath);
            tagCodec.setMaxEmbedDepth(maxEmbedDepth - 1);
        }
        tagCodec.cloneFilenameModifiers(this);
        tagCodec.messages = messages;
        tagCodec.setLoopSuffix(loopSuffix);
        tagCodec.setUsageTable(usage);
        // Text outside key tags is passed straight to the output by the parse; each recognised tag
        // is then interpreted in turn until end of stream.
        while (item.parseFromStream(in, out)) {

            // Decode the processed tag lines
            if (decodeTag(item, in, out, tagCodec)) {
                // Records that at least one LOOPITEM resolved to content; the loop driver stops
                // iterating once a whole pass reports false.
                used = true;    
            }
        }
        return used;
    }

    private void setLoopSuffix(String loopSuffix) {
        this.loopSuffix = loopSuffix;
    }

    public String decodeString(String target) 
        throws ProtocolCodecException, java.io.IOException {
        if (target == null) {
            return null;
        }
        // Bytes and characters map one to one in ISO-8859-1, so the string passes through the
        // byte-based decoder unchanged apart from tag substitution.
        return decodeISOLatin1(target.getBytes("ISO-8859-1"));
    }

    /**
     * Decodes the given target string using the given charset
     * @param target the string to decode
     * @param charset the character set to use for decoding the string
     * @return the decoded string
     * @exception ProtocolCodecException decoding failed
     * @exception java.io.IOException I/O error occurred
     */
    public String decodeString(String target, String charset) 
        throws ProtocolCodecException, java.io.IOException {
        if (target == null) {
            return null;
        }
        return decodeString(target.getBytes(charset), charset);
    }

    /**
     * Decodes a single tag, referring back to the decodeStream method where
     * necessary in order to handle looping.
     * @param tagItem the parsed tag item to interpret
     * @param in the stream to read tag content from
     * @param out the stream to write decoded data to
     * @param tagCodec the codec to use with this tag
     * @return true if a loop item with content was resolved
     * @exception ProtocolCodecException decoding failed
     * @exception java.io.IOException I/O error occurred
     */
    private boolean decodeTag(HTMLItem tagItem,
                              UtilInputStream in, 
                              OutputStream out, 
                              HTMLParsingCodec tagCodec) 
        throws ProtocolCodecException, java.io.IOException {

        // Obtain the tag loop parameters, if any
        String loop = tagItem.getParameterValue("loop");

        // Common to all other tag types:-

        // Read the output options (not used)
        tagItem.getParameterValue("options");

        // Data character set
        String charset = "ISO-8859-1";

        // Specialities of different tag types:-

        // Obtain the tag source, if any
        String source = tagItem.getParameterValue("item");

        // Check whether we are in a loop
        String lItem = tagItem.getParameterValue("loopitem");
        // Only set when this codec is running inside a loop body; the LOOPITEM name then gets the
        // current index appended, e.g. "name" in pass 3 becomes "name3".
        boolean in_loop = false;
        if (lItem != null && loopSuffix != null) {
            source = lItem + loopSuffix;
            in_loop = true;
        }

        // Obtain the file name to include, if any
        String file_name = tagItem.getParameterValue("file");

        // Obtain the default value of variable, if any
        String Default = tagItem.getParameterValue("default");

        // Obtain the text to prepend, if any
        String pre = tagItem.getParameterValue("pre");

        // Obtain the text to append, if any
        String post = tagItem.getParameterValue("post");

        // LOOP is handled before FILE and ITEM, so a tag carrying LOOP ignores any other
        // attributes.
        if (loop != null) {
            // Start of loop construct:-

            // Decode the loop tag name
            String looptag = tagCodec.decodeString(loop, charset);
            Debug.println(3, "HTMLParser: loop starting, looptag=" + 
                          looptag);

            // Set a default looptag name of 'LOOPINDEX'
            if (looptag.length() == 0) {
                looptag = "LOOPINDEX";
            }

            // Don't allow looping inside looping
            if (loopSuffix != null) {
                // Nested loops are not expanded; the whole inner tag produces no output. The loop
                // name has already been decoded above by this point.
                return false;
            }

            // Set up loop tag stoppers
            HTMLItem stoppingItem = new HTMLItem("/" + keytag);

            // Create a new embedded values finder which mirrors the current
            // finder, so that they can be overridden by the internal values
            URLParameters loopEmbedded = 
                new URLParameters((URLParameters)substitutors.get("item"));
            
            // Create a new hashtable for storing the substitutors
            Hashtable clonedSubstitutors = (Hashtable)substitutors.clone();
            // The cloned table replaces only "item", so loop index values written to loopEmbedded
            // are seen by the loop body but never leak into the outer substitutors. The cast
            // requires the "item" substitutor to be a URLParameters.
            clonedSubstitutors.put("item", loopEmbedded);

            // Recursively instantiate overall loop tag codec
            HTMLParsingCodec loopCodec = 
                new HTMLParsingCodec(keytag, clonedSubstitutors);
            loopCodec.cloneFilenameModifiers(this);
            loopCodec.setFilePath(filePath);
            // Unlike the per-tag codec, the loop codec keeps the full embed depth, because its
            // body is template text at the current level.
            loopCodec.setMaxEmbedDepth(maxEmbedDepth);
            loopCodec.messages = messages;
            loopCodec.setLoopSuffix(loopSuffix);
            loopCodec.setUsageTable(usage);

            // Create a buffer to collect loop data into
            ByteArrayOutputStream loopBuffer = 
                new ByteArrayOutputStream();

            // Collect loop data locally from following template
            if (!stoppingItem.parseFromStream(in, loopBuffer)) {
                // Without an end tag everything up to end of stream becomes the loop body.
                Debug.println(3, "HTMLParser: loop end tag missing: " +
                              "looping to end of template");
            }

            // The body is captured once and re-decoded from the same bytes on every pass.
            byte[] loopData = loopBuffer.toByteArray();

            // Loop thru loop values
            for (int i = 1; i < MAX_LOOP_INDEX; i++) {

                // Replace the looptag values
                loopEmbedded.setIntValue(looptag, i);

                // Decode the current loop data
                UtilInputStream bbis =
                    new UtilInputStream(new ByteArrayInputStream(loopData));

                ByteArrayOutputStream decoded = 
                    new ByteArrayOutputStream();

                // Decode the tag into the final output
                loopCodec.setLoopSuffix(String.valueOf(i));
                // A pass in which no LOOPITEM resolves to content ends the loop, and that pass's
                // output is discarded, so an empty final row is not written.
                if (!loopCodec.decodeStreamInternal(bbis, decoded)) {
                    break;
                }

                out.write(decoded.toByteArray());
            }
            // The loop tag should not be transmitted
            return false;
        }

        // FILE takes precedence over ITEM and the named substitutors; the tag itself never marks a
        // loop item as used.
        if (file_name != null) {
            String file_data = null;

            // Check that nested embedding is allowed (to avoid infinite loops)
            if (maxEmbedDepth > 0) {

                try {
                    String file_id = 
                        tagCodec.decodeString(file_name, charset);
                            
                    Debug.println(3, "HTMLParser: try embedding file " + 
                                  file_id);
                    // Usage is recorded under a "file:" prefix, which keeps file names apart from
                    // item names in the shared usage table.
                    setUsed("file:" + file_id);

                    File file;
                    // Resolve the file, applying the filename modifiers
                    // if the name contains the control character
                    if (doSubstitution && file_id.indexOf(substChar) >= 0) {
                        file = filePath.getFile(file_id, substChar, substPre, 
                                                substPost, substitutions);
                    } else {
                        file = filePath.getFile(file_id);
                    }

                    // Check that requested file is in the allowed file path
                    if (file == null) {
                        Debug.println(3, "HTMLParser: file not found");
                        if (Default != null) {
                            file_data = 
                                tagCodec.decodeString(Default, charset);
                        } else {
                            file_data = "#embedded file not found#";
                        }
                    } else {
                        Debug.println(3, "HTMLParser: found file " + 
                                      file.getPath());
                        // Read from the file through the decoder stream
                        FilterInputStream fis = 
                            new DecodingInputStream(new FileInputStream(file), 
                                                    tagCodec);

                        // Read from the file
                        StreamBridge sb = new StreamBridge(fis, out);
                        // The file content is piped through the child codec as it is read, so tags
                        // inside it are decoded one embed level deeper.
                        sb.pipe();
                        fis.close();
                    }
                } catch (Exception e) {       
                    Debug.println(e.toString() + " thrown while trying " +
                                  "to embed file");
                    Debug.printStackTrace(e);
                    // Any failure while resolving, reading or decoding the file becomes an inline
                    // marker, so the rest of the template is still produced.
                    file_data = "#could not embed file#";
                }
            } else {
                file_data = "#file embedding not allowed in this context#";
            }
            if (file_data != null) {
                // Write the result out, it was an error message
                out.write(file_data.getBytes(charset));
            }
            return false;
        }

        String content = null;
        boolean foundItem = false;
        if (source != null) {
            // ITEM parameter given

            // Interpret tags in the value string
            source = tagCodec.decodeString(source, charset);
            Debug.println(4, "HTMLParser: item=" + source);
            setUsed(source);
            StringLookup substitutor = getSubstitutor("item");
            if (substitutor != null) {
                foundItem = true;
                content = tagCodec.decodeString(substitutor.lookup(source), 
                                                charset);
            }
            // An item that looks up to null does not count as a resolved loop item; an empty
            // string still does, because only null is checked here.
            if (content == null) {
                in_loop = false;
            }
        } else {
            // Item parameter is null
            StringList tagParams = tagItem.getParameters();
            String paramName = null;
            List.Iterator paramIter = tagParams.getIterator();            
            while ((paramName = tagParams.next(paramIter)) != null) {
                // Only the first non-special attribute that has a registered substitutor is used;
                // all later attributes are skipped.
                if (foundItem) {
                    // ignore the other params
                    continue;
                }
                if (!isSpecialAttribute(paramName)) {
                    String paramValue = 
                        tagCodec.decodeString(tagItem.getParameterValue(paramName),
                                              charset);
                    Debug.println(4, "HTMLParser: " + paramName + 
                                  "=" + paramValue);
                    // The decoded value is recorded as used, not the attribute name.
                    setUsed(paramValue);
                    StringLookup substitutor = getSubstitutor(paramName);
                    if (substitutor != null) {
                        foundItem = true;
                        content = 
                            tagCodec.decodeString(substitutor.lookup(paramValue),
                                                  charset);
                    }
                }
            } // loop until no more params
            if (!foundItem) {
                Debug.println(3, "HTMLParser: illegal tag " +
                              tagItem.produce());
                out.write("#illegal tag#".getBytes(charset));
            }
        }

        // Interrogate the content of the variable if found and output
        if (foundItem) {
            // An empty lookup result is treated as "not found", so PRE and POST are added only
            // around non-empty content and DEFAULT applies instead.
            if (content != null && content.length() == 0) {
                content = null;
            }

            if (content != null && pre != null) {
                content = tagCodec.decodeString(pre, charset) + content;
            }
            if (content != null && post != null) {
                content += tagCodec.decodeString(post, charset);
            }
            if (content == null) {
                // No content indicates value not found, get the default value
                // if there is one
                if ((content = tagCodec.decodeString(Default, charset)) == null) {
                    content = "";
                }
            }
            if (content.length() != 0) {
                out.write(content.getBytes(charset));
            }
        }
        // The result is true only when the tag used LOOPITEM inside a loop and its item lookup was
        // non-null.
        return in_loop;
    }

    private boolean isSpecialAttribute(String attName) {
        if (attName.equals("loop") || attName.equals("options") || 
            attName.equals("charset") || attName.equals("item") ||
            attName.equals("loopitem") || attName.equals("file") ||
            attName.equals("default") || attName.equals("pre") || 
            attName.equals("post")) {
            return true;
        }
        return false;
    }

}
