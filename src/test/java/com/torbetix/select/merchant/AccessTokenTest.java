/*
 * Checks AccessToken for installation 6002. A token produced and parsed back keeps its cart id,
 * parameters and lifetime. A token whose expiry has passed reads back as invalid with no time
 * left. The reserved VALD parameter cannot be set, and changing one character makes parsing fail.
 * Keys are set up once before the tests run.
 */
package com.torbetix.select.merchant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.torbetix.core.ArgumentException;
import com.torbetix.select.TokenParseException;
import com.torbetix.select.TokenTestKeys;

class AccessTokenTest {

    static final long INST = 6002;

    @BeforeAll
    static void keys() throws Exception {
        TokenTestKeys.installation(INST);
    }

    @Test
    void issuedTokenParsesBackValid() throws Exception {
        // The int form sets the lifetime, which reads back below as 30 remaining.
        AccessToken issued = new AccessToken(INST, "cart-7", 30);
        issued.setParameter("user", "shopper");
        AccessToken read = new AccessToken(INST, issued.produce());
        assertEquals("cart-7", read.getCartID());
        assertEquals("shopper", read.getParameter("user"));
        assertTrue(read.isValid());
        assertEquals(30, read.getRemainingTime());
    }

    @Test
    void expiredTokenIsInvalid() throws Exception {
        // The Date form sets the expiry directly, here one minute ago.
        AccessToken issued = new AccessToken(INST, "cart-7", new Date(System.currentTimeMillis() - 60000));
        AccessToken read = new AccessToken(INST, issued.produce());
        assertFalse(read.isValid());
        // Remaining time stops at 0 rather than going negative.
        assertEquals(0, read.getRemainingTime());
    }

    @Test
    void internalParameterCannotBeSet() throws Exception {
        AccessToken token = new AccessToken(INST, "cart-7", 30);
        assertThrows(ArgumentException.class, () -> token.setParameter("VALD", "-1"));
    }

    @Test
    void alteredTokenIsRefused() throws Exception {
        char[] text = new AccessToken(INST, "cart-7", 30).produce().toCharArray();
        // The character at index 40 becomes B if it was A and A otherwise, so it always differs
        // from the original.
        text[40] = text[40] == 'A' ? 'B' : 'A';
        assertThrows(TokenParseException.class, () -> new AccessToken(INST, new String(text)));
    }
}
