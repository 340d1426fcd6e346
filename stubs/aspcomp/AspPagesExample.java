/*
 * Example, not a stand-in of IIS: it plays the ASP pages of a merchant's IIS site, which create
 * the COM components and call them, and hands them what the payment server stand-in
 * (com.torbetix.select.wcc.PaymentServerStandIn) posts. Run from the project root:
 *
 *   java -cp "target/classes:target/lib/*:conf" aspcomp.AspPagesExample <installation>
 */
package aspcomp;

import com.torbetix.protocols.crypto.NoKeysException;
import com.torbetix.select.merchant.IIS.COMcallback;
import com.torbetix.select.merchant.IIS.COMpurchase;
import com.torbetix.select.merchant.IIS.COMregularFuturePay;
import com.torbetix.select.merchant.IIS.IISAuthHandler;
import com.torbetix.select.merchant.MerchantInfo;
import com.torbetix.select.merchant.MerchantKeyStore;
import com.torbetix.select.wcc.PaymentServerStandIn;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.util.Properties;

public class AspPagesExample
{
    public static void main(String[] args) throws Exception
    {
        int installation = Integer.parseInt(args[0]);
        PaymentServerStandIn server = new PaymentServerStandIn();

        // The callback page, first run: mercInit swaps the keys; IISAuthHandler takes authResult.
        try {
            new MerchantKeyStore(installation).getCurrentKeyTag();
        } catch (NoKeysException none) {
            callbackPage(installation, "mercInit", server.mercInit(installation));
            Response reply = AspContext.getResponse();
            server.readReply(new SequenceInputStream(new ByteArrayInputStream(
                ("Content-Type: " + reply.getContentType() + "\r\n\r\n").getBytes("ISO-8859-1")),
                new ByteArrayInputStream(reply.getOutput())));
            Properties info = new Properties();
            info.setProperty("processor.authResult.code", IISAuthHandler.class.getName());
            MerchantInfo.initMerchant(installation, info, new Properties());
        }

        // The purchase page
        COMpurchase purchase = new COMpurchase();
        purchase.init(null);
        purchase.setInstallationId(installation);
        purchase.setAmount(12.5);
        purchase.setCurrencyISOCode("GBP");
        purchase.setCartId("cart1");
        purchase.setShopperId("shopper1");
        purchase.setName("A Shopper");
        purchase.setEmail("shopper@example.com");
        COMregularFuturePay agreement = (COMregularFuturePay) purchase.useRegularFuturePay();
        agreement.setOption((short) 0);
        agreement.setStartDelay(agreement.MONTH, 1);
        agreement.setNumPayments(6);
        agreement.setPaymentInterval(agreement.MONTH, 1);
        agreement.setNormalAmount(10);
        System.out.println(purchase.process() ? "redirect: " + purchase.produce(true)
            : "purchase failed: " + purchase.getFirstError());

        // The callback page: the payment server's authResult
        COMcallback callback = callbackPage(installation, "authResult",
            server.authResult(installation, "cart1-shopper1", "12.5", "GBP"));
        System.out.println("cartId=" + callback.getCartId() + " shopperId=" + callback.getShopperId()
            + " amount=" + callback.getAmount() + " transId=" + callback.getTransId()
            + " didTransSuc=" + callback.didTransSuc() + " futurePayId=" + callback.getFuturepayId()
            + (callback.hadError() ? " error=" + callback.getFirstError() : ""));
    }

    /** IIS runs the callback page with the payment server's post. */
    static COMcallback callbackPage(int installation, String msgType, byte[] body) throws Exception
    {
        Request request = new Request(PaymentServerStandIn.query(installation, msgType), body);
        request.getServerVariables().put("CONTENT_TYPE", PaymentServerStandIn.contentType(msgType));
        AspContext.set(request, new Response());
        COMcallback callback = new COMcallback();
        callback.processCallback();
        return callback;
    }
}
