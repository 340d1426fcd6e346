/*
 * Drives SelectCGI.main once per callback type. cgi() sets the CGI variables through EnvStdC,
 * swaps System.in and System.out for byte streams, and returns whatever main wrote; reply() then
 * decodes those bytes with PaymentServerStandIn. Installation numbers come from the shared counter
 * last, which starts at the clock and is incremented before each use, so each request names an
 * installation not used before in the run. Most tests first call installation() so that the
 * merchant keys and files exist. They then send a body built by the shared server object and check
 * both the decoded reply and the files the CGI leaves on disk.
 */
package com.torbetix.select.merchant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbetix.protocols.crypto.KeyStore;
import com.torbetix.protocols.http.URLParameters;
import com.torbetix.select.MerchInstInfo;
import com.torbetix.select.Select;
import com.torbetix.select.SelectProtocol;
import com.torbetix.select.wcc.KeyStoreGeneratorWCC;
import com.torbetix.select.wcc.PaymentServerStandIn;
import com.torbetix.util.EnvStdC;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/**
 * The callbacks of the payment server stand-in, run through SelectCGI as a web server runs it:
 * the CGI variables set in the process environment (native EnvStdC), the body on stdin, the
 * reply read from stdout.
 */
class SelectCGITest {

    /**
     * One instance serves every cgi call, and each call sets all five variables again before
     * running main.
     */
    static final EnvStdC env = new EnvStdC();
    /**
     * Shared by all tests, so state set on it, such as the payment flag that authResult toggles,
     * must be reset by the test that changes it.
     */
    static final PaymentServerStandIn server = new PaymentServerStandIn();
    /** Installations new to the key store of every run. */
    static long last = System.currentTimeMillis();

    static byte[] cgi(long installation, String msgType, byte[] body) throws Exception {
        env.setEnv("REQUEST_METHOD", "POST");
        env.setEnv("QUERY_STRING", PaymentServerStandIn.query(installation, msgType));
        env.setEnv("CONTENT_TYPE", PaymentServerStandIn.contentType(msgType));
        // The length is the body's byte count, which is exactly what the replaced stdin will hold.
        env.setEnv("CONTENT_LENGTH", String.valueOf(body.length));
        env.setEnv("SCRIPT_NAME", "/cgi-bin/select-cgi");
        // The real streams are saved here and restored in finally, so an exception from main
        // cannot leave later tests reading this body or writing into this buffer.
        InputStream stdin = System.in;
        PrintStream stdout = System.out;
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(body));
            // Autoflush is on, so println output reaches the byte buffer without an explicit flush
            // before toByteArray.
            System.setOut(new PrintStream(reply, true));
            SelectCGI.main(new String[0]);
        } finally {
            System.setIn(stdin);
            System.setOut(stdout);
        }
        return reply.toByteArray();
    }

    static URLParameters reply(byte[] cgiOutput) throws Exception {
        return server.readReply(new ByteArrayInputStream(cgiOutput));
    }

    static String error(URLParameters reply) throws Exception {
        return PaymentServerStandIn.merchantError(reply);
    }

    /** A new installation, through mercInit; the stand-in keeps its public key. */
    static long installation() throws Exception {
        // Pre-incrementing the shared counter gives a number not returned earlier in this run.
        long inst = ++last;
        // The reply is decoded so that an unreadable answer fails the calling test; its fields are
        // not checked here.
        reply(cgi(inst, "mercInit", server.mercInit(inst)));
        return inst;
    }

    static File rateFile(long inst) throws Exception {
        // Builds the same name the converter reads,
        // MerchantCurrencyConverter.<inst>.properties.<GMT day>, so tests can check that mercInit
        // or mercUpdate wrote it.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        day.setTimeZone(TimeZone.getTimeZone("GMT"));
        return new File(MerchantInfo.getPropertyDir(),
            "MerchantCurrencyConverter." + inst + ".properties." + day.format(new Date()));
    }

    @Test
    void mercInitGeneratesTheMerchantKeysAndFiles() throws Exception {
        // Takes a number directly instead of calling installation(), because this test itself
        // sends the first mercInit.
        long inst = ++last;
        URLParameters reply = reply(cgi(inst, "mercInit", server.mercInit(inst)));

        MerchantKeyStore keys = new MerchantKeyStore(inst);
        String tag = keys.getCurrentKeyTag();
        assertEquals(tag, reply.getValue("keyTag"));
        // The reply must carry the same public key material that MerchantKeyStore now holds under
        // the current tag.
        assertEquals(KeyStore.keyOutput(keys.getPublicKey(tag), false)[3], reply.getValue("key3"));
        // mercInit also leaves the server's key tag as the current tag of WCCKeyStore.
        assertEquals(server.serverKeyTag(), new WCCKeyStore().getCurrentKeyTag());
        assertTrue(new MerchantInfo(inst).merchantExists());
        assertTrue(rateFile(inst).exists());

        // A second mercInit for the same installation is answered with the "Merchant already
        // Initialised" error.
        assertTrue(error(reply(cgi(inst, "mercInit", server.mercInit(inst)))).contains("Merchant already Initialised"));
    }

    @Test
    void mercInitWithMiiReturnsTheInstallationReport() throws Exception {
        long inst = ++last;
        // Sending merchInstInfo as the mercInit body asks for the installation report, which comes
        // back as the mii value.
        URLParameters reply = reply(cgi(inst, "mercInit", server.merchInstInfo(inst)));

        MerchInstInfo mii = new MerchInstInfo();
        mii.load("", (Hashtable) reply.getValueObject("mii"));
        // The report names the JVM that ran the CGI; here that is the test's own JVM, so the two
        // versions match.
        assertEquals(System.getProperty("java.version"), mii.getHeader().getJdkVersion());
        assertTrue(mii.getSelectProp().getContents().contains("servlet.configfile"));
    }

    @Test
    void mercUpdateWritesTheRateFile() throws Exception {
        long inst = installation();
        Properties rates = new Properties();
        rates.setProperty("GBP_USD", "1.25");

        URLParameters reply = reply(cgi(inst, "mercUpdate", server.mercUpdate(inst, rates)));

        // Status "0" is the success value of the reply.
        assertEquals("0", reply.getValue("status"));
        Properties written = new Properties();
        // Reads back today's file through the same naming helper that mercInit's check used.
        try (InputStream in = new FileInputStream(rateFile(inst))) {
            written.load(in);
        }
        assertEquals("1.25", written.getProperty("GBP_USD"));
    }

    @Test
    void fileTransferWritesTheFileIntoTheUploadFolder() throws Exception {
        long inst = installation();
        // The installation number makes the prefix unique, so the listFiles filter finds only this
        // test's upload.
        String prefix = "report" + inst + "-";

        URLParameters reply = reply(cgi(inst, "fileTransfer",
            server.fileTransfer(inst, prefix, ".csv", "a,b\n".getBytes())));

        assertEquals("0", reply.getValue("status"));
        File[] files = new File(Select.getPropertyPathAsDir("merchantUploadDir"))
            .listFiles((dir, name) -> name.startsWith(prefix));
        assertEquals(1, files.length);
        assertEquals("a,b\n", new String(Files.readAllBytes(files[0].toPath())));
        // named by the 24-hour clock
        String stamp = files[0].getName().substring(prefix.length(), prefix.length() + 12);
        // The stamp is parsed with HH. A stamp written on a 12-hour clock would put an afternoon
        // upload 12 hours off and fail the 120000 ms window.
        long written = new SimpleDateFormat("yyMMddHHmmss").parse(stamp).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - written) < 120000, stamp);
    }

    @Test
    void authResultRunsTheMerchantScriptInsideTheEncryptedReply() throws Exception {
        long inst = installation();

        byte[] out = cgi(inst, "authResult", server.authResult(inst, "order-7", "12.50", "GBP"));
        // The raw CGI output carries enc=wcc-, which shows the reply is encrypted before reply()
        // decodes the html value.
        assertTrue(new String(out).contains("enc=wcc-"));
        String html = reply(out).getValue("html");
        assertTrue(html.contains("order order-7 has not been paid"), html);

        // The flag is reset in finally because the server object is shared by every test.
        server.setPaymentMade(true);
        try {
            html = reply(cgi(inst, "authResult", server.authResult(inst, "order-8", "12.50", "GBP"))).getValue("html");
        } finally {
            server.setPaymentMade(false);
        }
        assertTrue(html.contains("payment for order order-8 has been received"), html);
    }

    /** A callback from the server with the given installation inside, encrypted to inst's key. */
    static byte[] callback(long inst, long installation, int msgType) throws Exception {
        URLParameters params = new URLParameters();
        // The installation written into the message may differ from inst, whose key encrypts it,
        // so a test can build a body that is readable by one merchant but names another.
        Select.setRequestInstallationID(installation, params);
        Select.setRequestType(msgType, params);
        SelectProtocol sp = new SelectProtocol(params, new KeyStoreGeneratorWCC());
        // The remote tag is the merchant's current key and the local tag is the server's, so the
        // merchant can decrypt the body as coming from the server.
        sp.setRemoteKeyTag(new MerchantKeyStore(inst).getCurrentKeyTag());
        sp.setLocalKeyTag(server.serverKeyTag());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        sp.produceContent(out);
        return out.toByteArray();
    }

    @Test
    void unknownMessagesAndOtherInstallationsAreRefused() throws Exception {
        long inst = installation();
        byte[] upload = callback(inst, inst, Select.SELREQ_FileTransfer);

        // A message type the CGI does not handle produces no output at all.
        assertEquals(0, cgi(inst, "payment", upload).length);
        assertTrue(error(reply(cgi(inst, "keyUpdate", callback(inst, inst, Select.SELREQ_KeyUpdate))))
            .contains("Required configuration for keyUpdate"));
        // ++last puts a different installation inside a body addressed to inst, and the CGI
        // reports this as "Merchant ID mismatch".
        assertTrue(error(reply(cgi(inst, "fileTransfer", callback(inst, ++last, Select.SELREQ_FileTransfer))))
            .contains("Merchant ID mismatch"));
        // The reverse case: a valid upload sent under an installation that never ran mercInit also
        // produces empty output.
        assertEquals(0, cgi(++last, "fileTransfer", upload).length);
    }

    @Test
    void selectServletTakesInitParams() {
        CGISelectServlet servlet = new CGISelectServlet();
        // initialise takes name=value text and returns true; the value is then readable as an init
        // parameter.
        assertTrue(servlet.initialise("script=shop"));
        assertEquals("shop", servlet.getInitParameter("script"));
    }
}
