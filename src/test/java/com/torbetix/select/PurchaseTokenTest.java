/*
 * Checks that a PurchaseToken, with or without a FuturePay agreement, survives produce and a parse
 * through the string constructor. Keys for installation 6001 are set up once in keys before any
 * test runs. readBack does the parse and the checks that every test shares. Agreement dates are
 * compared at day precision through TimePeriod.toDay, and a start date in the past must be refused
 * when the agreement is built.
 */
package com.torbetix.select;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.torbetix.core.ArgumentException;
import com.torbetix.util.CurrencyAmount;
import com.torbetix.util.TimePeriod;

class PurchaseTokenTest {

    static final long INST = 6001;
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86 400 000.
     */
    static final long DAY = 86400000L;

    @BeforeAll
    static void keys() throws Exception {
        TokenTestKeys.installation(INST);
    }

    /**
     * Every test amount is in GBP, which readBack expects.
     */
    static CurrencyAmount gbp(double amount) throws Exception {
        return new CurrencyAmount(amount, SelectCurrency.getInstanceByISOCode("GBP"));
    }

    /** The payment server's side: the token is read back through the project's own parsing. */
    static PurchaseToken readBack(PurchaseToken token) throws Exception {
        // produce gives the token text and the one-argument constructor parses it, as the payment
        // server side would.
        PurchaseToken read = new PurchaseToken(token.produce());
        assertEquals(INST, read.getInstallationID());
        assertEquals(12.5, read.getAmount().getAmount());
        assertEquals("GBP", read.getAmount().getISOCode());
        assertEquals("cart-1", read.getMerchantCartID());
        return read;
    }

    @Test
    void purchaseWithoutAgreementReadsBack() throws Exception {
        PurchaseToken token = new PurchaseToken(INST, gbp(12.5), "cart-1");
        token.setParameter("note", "gift");
        PurchaseToken read = readBack(token);
        assertEquals("gift", read.getParameter("note"));
        // No agreement was set, so none comes back.
        assertNull(read.getFuturePay());
    }

    @Test
    void regularAgreementReadsBack() throws Exception {
        // Thirty days ahead keeps the start well clear of the today-or-past check.
        Date start = new Date(System.currentTimeMillis() + 30 * DAY);
        PurchaseToken token = new PurchaseToken(INST, gbp(12.5), "cart-1");
        // No end date, 6 payments one month apart, initial amount 20 and normal amount 10 in GBP,
        // as the checks below expect.
        token.setFuturePay(new RegularFuturePay(start, null, 6, new TimePeriod(TimePeriod.UNIT_Month, 1),
            gbp(20), gbp(10), RegularFuturePay.OPTION_0));
        RegularFuturePay read = (RegularFuturePay) readBack(token).getFuturePay();
        // Only the day survives the round trip, so the expected value also goes through
        // TimePeriod.toDay to drop the time of day.
        assertEquals(TimePeriod.toDay(start.getTime()), read.getStartDate().getTime());
        assertEquals(6, read.getNoOfPayments());
        assertEquals(TimePeriod.UNIT_Month, read.getInterval().getUnit());
        assertEquals(20.0, read.getInitialAmount().getAmount());
        assertEquals(10.0, read.getNormalAmount().getAmount());
        assertEquals("GBP", read.getNormalAmount().getISOCode());
        assertEquals(RegularFuturePay.OPTION_0, read.getOption());
    }

    @Test
    void limitedAgreementReadsBack() throws Exception {
        Date end = new Date(System.currentTimeMillis() + 400 * DAY);
        PurchaseToken token = new PurchaseToken(INST, gbp(12.5), "cart-1");
        // No start date is given, 0 is passed for the number of payments and the end date is 400
        // days ahead; the checks below show 0 reading back as PAYMENTS_unlimited and a start date
        // in the future.
        token.setFuturePay(new LimitedFuturePay(null, new TimePeriod(TimePeriod.UNIT_Week, 1), 0,
            new TimePeriod(TimePeriod.UNIT_Month, 1), gbp(50), end, null, LimitedFuturePay.OPTION_3));
        LimitedFuturePay read = (LimitedFuturePay) readBack(token).getFuturePay();
        assertEquals(TimePeriod.toDay(end.getTime()), read.getEndDate().getTime());
        assertEquals(50.0, read.getAmountLimit().getAmount());
        assertEquals(FuturePay.PAYMENTS_unlimited, read.getNoOfPayments());
        assertEquals(LimitedFuturePay.OPTION_3, read.getOption());
        assertTrue(read.getStartDate().getTime() > System.currentTimeMillis());
    }

    @Test
    void agreementStartingInThePastIsRefused() {
        Date yesterday = new Date(System.currentTimeMillis() - DAY);
        // Building the agreement fails at once, before any token exists, and the message text is
        // matched exactly.
        ArgumentException e = assertThrows(ArgumentException.class, () -> new RegularFuturePay(yesterday, null, 1, null,
            null, gbp(10), RegularFuturePay.OPTION_0));
        assertEquals("Cannot set start date today or in the past", e.getMessage());
    }
}
