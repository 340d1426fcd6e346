/*
 * Checks that ProtectedValues asks the permit class registered for an operation whether a Passport
 * may get, set or check a typed value. One test registers PermitAll throughout, the other
 * registers CheckOnlyPermit, which allows only checking. The second test also shows a
 * DiplomaticPassport getting past the refusal and an operation number outside the range being
 * rejected.
 */
package com.torbetix.util.permit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ProtectedValuesTest {

    /** A permit that lets its holder check a password but not read or set one. */
    public static class CheckOnlyPermit extends Permit {
        /**
         * The key is ignored, so for every key get and set are refused while checkPassword still
         * succeeds.
         */
        public boolean isPermitted(ProtValueKey key, int operation) {
            return operation == ProtectedValues.OP_check;
        }
    }

    /**
     * A key is matched by its id and type, not identity: a freshly built key equal to NAME reads
     * "Ann" back, while reading NAME as an int is refused.
     */
    private static final ProtValueKey NAME = new ProtValueKey(1, ProtValueKey.TYPE_string);
    private static final ProtValueKey SECRET = new ProtValueKey(2, ProtValueKey.TYPE_password);

    @Test
    void permitAllReadsAndWritesValues() throws Exception {
        Class[] ops = {PermitAll.class, PermitAll.class, PermitAll.class};
        ProtectedValues values = new ProtectedValues("box", ops, 5, ProtectedValues.N_OPs);
        Passport passport = new Passport("user");
        values.setString(passport, NAME, "Ann");
        assertEquals("Ann", values.getString(passport, new ProtValueKey(1, ProtValueKey.TYPE_string)));
        // SECRET was never set here, so the lookup fails with NotFoundException rather than a
        // refusal.
        assertThrows(NotFoundException.class, () -> values.getPassword(passport, SECRET));
        assertThrows(NotPermittedException.class, () -> values.getInt(passport, NAME));
    }

    @Test
    void refusesWhatThePassportsPermitDoesNotAllow() throws Exception {
        Class[] ops = {CheckOnlyPermit.class, CheckOnlyPermit.class, CheckOnlyPermit.class};
        ProtectedValues values = new ProtectedValues("box", ops, 5, ProtectedValues.N_OPs);
        // This setter takes no passport, so the test seeds the password without any permit check.
        values.setPassword(SECRET, "pw");
        Passport passport = new Passport("user");
        assertThrows(NotPermittedException.class, () -> values.setPassword(passport, SECRET, "other"));
        assertThrows(NotPermittedException.class, () -> values.getPassword(passport, SECRET));
        assertTrue(values.checkPassword(passport, SECRET, "pw"));
        assertFalse(values.canGet(passport, SECRET));
        // a diplomatic passport gets a PermitAll whatever class is asked for
        assertEquals("pw", values.getPassword(new DiplomaticPassport("admin"), SECRET));
        // An operation number equal to N_OPs, the count given to the constructor, raises
        // PermitException instead of returning false.
        assertThrows(PermitException.class, () -> values.canDoOperation(passport, SECRET, ProtectedValues.N_OPs));
    }
}
