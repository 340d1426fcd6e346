package com.torbetix.text.messages;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import com.torbetix.util.StringLookup;

/**
 * The "msg" substitutor of HTMLParsingCodec: looks a message key up in the
 * messages resource bundle it is given and returns the message text, or
 * null when the bundle holds no such key.
 */
public class MessagesLookup implements StringLookup
{
    static public String RCS_REVISION = "$Revision: 1.1 $";

    private ResourceBundle messages;

    public MessagesLookup(ResourceBundle messages)
    {
        this.messages = messages;
    }

    public String lookup(String key)
    {
        // ResourceBundle reports an absent key with MissingResourceException. That is turned into
        // null, so callers see a missing message as a value, not an exception.
        try {
            return messages.getString(key);
        } catch (MissingResourceException e) {
            return null;
        }
    }
}
