package com.torbetix.select.merchant.IIS;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.torbetix.protocols.http.HTTPURL;
import com.torbetix.select.PurchaseToken;
import com.torbetix.select.RegularFuturePay;
import com.torbetix.select.Select;
import com.torbetix.select.TokenTestSettings;

class IISComponentsTest {

    static final int INST = 6003;

    @BeforeAll
    static void keys() throws Exception {
        TokenTestSettings.installation(INST);
    }

    /** What an ASP page does before process: init and the purchase's details. */
    static COMpurchase purchase() {
        COMpurchase purchase = new COMpurchase();
        assertTrue(purchase.init(null));
        purchase.setInstallationId(INST);
        purchase.setAmount(12.5);
        purchase.setCurrencyISOCode("GBP");
        purchase.setCartId("c1");
        purchase.setShopperId("s1");
        purchase.setName("A Shopper");
        return purchase;
    }

    @Test
    void purchaseRedirectCarriesTheToken() throws Exception {
        COMpurchase purchase = purchase();
        COMregularFuturePay agreement = (COMregularFuturePay) purchase.useRegularFuturePay();
        agreement.setOption((short) 0);
        agreement.setStartDelay(agreement.MONTH, 1);
        agreement.setNumPayments(3);
        agreement.setPaymentInterval(agreement.MONTH, 1);
        agreement.setNormalAmount(10);
        assertTrue(purchase.process(), purchase.getFirstError());

        String url = purchase.produce(true);
        assertTrue(url.startsWith(Select.getPurchaseURL()), url);
        HTTPURL redirect = new HTTPURL(url);
        assertEquals("A Shopper", redirect.getParameters().getValue("name"));
        PurchaseToken token = new PurchaseToken(redirect.getParameters().getValue("purchase"));
        assertEquals(INST, token.getInstallationID());
        assertEquals("c1-s1", token.getMerchantCartID());
        assertEquals(12.5, token.getAmount().getAmount());
        assertEquals(10.0, ((RegularFuturePay) token.getFuturePay()).getNormalAmount().getAmount());
        assertEquals(3, token.getFuturePay().getNoOfPayments());
    }

    @Test
    void agreementStartingInThePastIsReported() {
        COMpurchase purchase = purchase();
        COMlimitedFuturePay agreement = (COMlimitedFuturePay) purchase.useLimitedFuturePay();
        agreement.setOption((short) 0);
        agreement.setStartDate("2000-01-01");
        agreement.setAmountLimit(50);
        assertFalse(purchase.process());
        assertEquals("LimitedFuturePay - Cannot set start date today or in the past", purchase.getFirstError());
        assertNull(purchase.produce(true));
    }
}
