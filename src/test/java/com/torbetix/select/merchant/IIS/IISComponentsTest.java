/*
 * Drives the COM components an ASP page on IIS would use through aspcomp's Request, Response and
 * AspContext: COMpurchase for the purchase redirect and COMcallback for posts from the payment
 * server. Installations 6003 and 6004 get keys before any test, but only 6003 is set up as a
 * merchant, with IISAuthHandler as its authResult processor. Purchase tests build the redirect URL
 * and parse the purchase token out of it. Callback tests have PaymentServerStandIn build a post
 * and set it as the current request. They then run processCallback and read the page's reply as
 * the server would.
 */
package com.torbetix.select.merchant.IIS;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import aspcomp.AspContext;
import aspcomp.Request;
import aspcomp.Response;

import com.torbetix.protocols.http.HTTPURL;
import com.torbetix.protocols.http.URLParameters;
import com.torbetix.select.PurchaseToken;
import com.torbetix.select.RegularFuturePay;
import com.torbetix.select.Select;
import com.torbetix.select.TokenTestKeys;
import com.torbetix.select.merchant.MerchantInfo;
import com.torbetix.select.wcc.PaymentServerStandIn;

class IISComponentsTest {

    static final int INST = 6003;
    static final int OTHER = 6004;
    /**
     * One instance serves every test, so its payment-made setting carries over from one test to
     * the next.
     */
    static final PaymentServerStandIn server = new PaymentServerStandIn();

    @BeforeAll
    static void installations() throws Exception {
        TokenTestKeys.installation(INST);
        TokenTestKeys.installation(OTHER);
        Properties info = new Properties();
        // Maps the authResult callback code to IISAuthHandler for this installation.
        info.setProperty("processor.authResult.code", IISAuthHandler.class.getName());
        new File(Select.getPropertyPathAsDir("merchantconfig")).mkdirs();
        new File(Select.getPropertyPathAsDir("merchantUploadDir")).mkdirs();
        // Only INST is set up as a merchant; OTHER has keys and nothing more.
        MerchantInfo.initMerchant(INST, info, new Properties());
    }

    /** What IIS does with the payment server's post: the request of the ASP page that runs. */
    static Response post(String msgType, byte[] body) throws Exception {
        // The query names INST and the message type, and the body is the encoded post;
        // CONTENT_TYPE is set as a server variable to match the type the post was built with.
        Request request = new Request(PaymentServerStandIn.query(INST, msgType), body);
        request.getServerVariables().put("CONTENT_TYPE", PaymentServerStandIn.contentType(msgType));
        Response response = new Response();
        // Makes this pair the current request and response for COMcallback, which is created after
        // this call; the Response is returned so the test can inspect what was written.
        AspContext.set(request, response);
        return response;
    }

    /** The payment server's reading of what the page sent back. */
    static URLParameters reply(Response response) throws Exception {
        // The page output has no headers, so a Content-Type line and a blank line go in front for
        // readReply to parse it as a message.
        byte[] header = ("Content-Type: " + response.getContentType() + "\r\n\r\n").getBytes("ISO-8859-1");
        return server.readReply(new SequenceInputStream(new ByteArrayInputStream(header),
            new ByteArrayInputStream(response.getOutput())));
    }

    /** What an ASP page does before process: init and the purchase's details. */
    static COMpurchase purchase() {
        COMpurchase purchase = new COMpurchase();
        // init(null) must return true before any setter is used.
        assertTrue(purchase.init(null));
        purchase.setInstallationId(INST);
        purchase.setAmount(12.5);
        purchase.setCurrencyISOCode("GBP");
        purchase.setCartId("c1");
        // Cart and shopper ids are joined with a hyphen into the token's merchant cart id, so c1
        // and s1 give c1-s1, and callbacks split them back.
        purchase.setShopperId("s1");
        purchase.setName("A Shopper");
        return purchase;
    }

    /** A Regular FuturePay agreement: three monthly payments of 10, the first in a month. */
    static void regularAgreement(COMpurchase purchase) {
        COMregularFuturePay agreement = (COMregularFuturePay) purchase.useRegularFuturePay();
        agreement.setOption((short) 0);
        // A one-month start delay keeps the first payment in the future.
        agreement.setStartDelay(agreement.MONTH, 1);
        agreement.setNumPayments(3);
        agreement.setPaymentInterval(agreement.MONTH, 1);
        agreement.setNormalAmount(10);
    }

    @Test
    void purchaseRedirectCarriesTheToken() throws Exception {
        COMpurchase purchase = purchase();
        regularAgreement(purchase);
        // The first error serves as the assertion message, so a failure shows why process refused.
        assertTrue(purchase.process(), purchase.getFirstError());

        String url = purchase.produce(true);
        assertTrue(url.startsWith(Select.getPurchaseURL()), url);
        HTTPURL redirect = new HTTPURL(url);
        assertEquals("A Shopper", redirect.getParameters().getValue("name"));
        // The token travels in the purchase parameter of the redirect, next to plain fields such
        // as name.
        PurchaseToken token = new PurchaseToken(redirect.getParameters().getValue("purchase"));
        assertEquals(INST, token.getInstallationID());
        assertEquals("c1-s1", token.getMerchantCartID());
        assertEquals(12.5, token.getAmount().getAmount());
        assertEquals(10.0, ((RegularFuturePay) token.getFuturePay()).getNormalAmount().getAmount());
        assertEquals(3, token.getFuturePay().getNoOfPayments());
    }

    @Test
    void agreementWithNoAmountChargesNothingNow() throws Exception {
        // setAmount is never called, so the token carries 0 and only the agreement charges later.
        COMpurchase purchase = new COMpurchase();
        assertTrue(purchase.init(null));
        purchase.setInstallationId(INST);
        purchase.setCurrencyISOCode("GBP");
        purchase.setCartId("c2");
        regularAgreement(purchase);
        assertTrue(purchase.process(), purchase.getFirstError());

        HTTPURL redirect = new HTTPURL(purchase.produce(true));
        assertEquals(0.0, new PurchaseToken(redirect.getParameters().getValue("purchase")).getAmount().getAmount());
    }

    @Test
    void agreementStartingInThePastIsReported() {
        COMpurchase purchase = purchase();
        COMlimitedFuturePay agreement = (COMlimitedFuturePay) purchase.useLimitedFuturePay();
        agreement.setOption((short) 0);
        // A start date long past must make process fail, with the agreement type placed before the
        // FuturePay message, and produce then gives null.
        agreement.setStartDate("2000-01-01");
        agreement.setAmountLimit(50);
        assertFalse(purchase.process());
        assertEquals("LimitedFuturePay - Cannot set start date today or in the past", purchase.getFirstError());
        assertNull(purchase.produce(true));
    }

    @Test
    void authResultIsReadThroughTheGetters() throws Exception {
        // Marks the payment as made, so didTransSuc reads true.
        server.setPaymentMade(true);
        Response response = post("authResult", server.authResult(INST, "c1-s1", "12.5", "GBP"));
        COMcallback callback = new COMcallback();
        callback.processCallback();
        assertFalse(callback.hadError(), callback.getFirstError());
        assertTrue(callback.isAuth());
        assertEquals(INST, callback.getInstallationId());
        assertEquals("c1", callback.getCartId());
        assertEquals("s1", callback.getShopperId());
        assertEquals(12.5, callback.getAmount());
        assertEquals("GBP", callback.getCurrencyISOCode());
        assertTrue(callback.didTransSuc());
        // A purchase without an agreement gives an empty FuturePay id, not null.
        assertEquals("", callback.getFuturepayId());
        // An authorisation leaves the response neither ended nor written to.
        assertFalse(response.isEnded());
        assertEquals(0, response.getOutput().length);
    }

    @Test
    void otherCallbackGetsTheProcessorsReply() throws Exception {
        // A fileTransfer is not an authorisation, so the component answers it itself: the response
        // is ended and the processor's reply has status 0.
        Response response = post("fileTransfer", server.fileTransfer(INST, "report.", ".txt", "totals".getBytes()));
        COMcallback callback = new COMcallback();
        callback.processCallback();
        assertTrue(response.isEnded());
        assertEquals("0", reply(response).getValue("status"));
        assertNull(callback.getCartId());
        assertEquals("This callback is not a payment authorisation!", callback.getFirstError());
    }

    @Test
    void callbackForAnotherInstallationIsRefused() throws Exception {
        // The query names INST while the post content names OTHER, so the callback is refused: the
        // response ends with a merchError and isAuth stays false.
        Response response = post("authResult", server.authResult(OTHER, "c1-s1", "12.5", "GBP"));
        COMcallback callback = new COMcallback();
        callback.processCallback();
        assertTrue(response.isEnded());
        assertTrue(reply(response).hasValue("merchError"));
        assertFalse(callback.isAuth());
    }
}
