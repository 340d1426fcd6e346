/*
 * Stand-in for the payment server, a billing service that is not rebuilt here. It plays the
 * server's side of the merchant callbacks with the kit's own code: it writes the callback bodies
 * that the server posts to a merchant's SelectCGI (mercInit as a form carrying the server's public
 * key, the others as SelectProtocol data signed by the server and encrypted to the merchant) and
 * reads the merchant's reply. Its keys are those of KeyStoreGeneratorWCC. Its authResult reports
 * the payment as not made; only a test's own call to setPaymentMade says otherwise.
 *
 *   java ... com.torbetix.select.wcc.PaymentServerStandIn mercInit <installation>
 *   java ... com.torbetix.select.wcc.PaymentServerStandIn mii <installation>
 *   java ... com.torbetix.select.wcc.PaymentServerStandIn authResult <installation> <cartId> <amount> <currency>
 *   java ... com.torbetix.select.wcc.PaymentServerStandIn mercUpdate <installation> <rate properties file>
 *   java ... com.torbetix.select.wcc.PaymentServerStandIn fileTransfer <installation> <file>
 *   java ... com.torbetix.select.wcc.PaymentServerStandIn reply  (the CGI output on stdin)
 *
 * The callbacks write their body to stdout and its content type to stderr; "reply" prints the
 * parameters of the merchant's reply, and keeps the merchant's public key from a mercInit reply.
 */
package com.torbetix.select.wcc;

import com.torbetix.core.ArgumentException;
import com.torbetix.io.UtilInputStream;
import com.torbetix.protocols.crypto.CryptoException;
import com.torbetix.protocols.crypto.KeyStore;
import com.torbetix.protocols.crypto.LocalKeyStore;
import com.torbetix.protocols.crypto.NoKeysException;
import com.torbetix.protocols.http.FormData;
import com.torbetix.protocols.http.URLParameters;
import com.torbetix.protocols.mime.HandlerInitialiser;
import com.torbetix.protocols.mime.Handlers;
import com.torbetix.protocols.mime.Part;
import com.torbetix.select.MerchInstInfo;
import com.torbetix.select.MerchantException;
import com.torbetix.select.Select;
import com.torbetix.select.SelectProtocol;
import com.torbetix.util.List;
import com.torbetix.util.StringList;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class PaymentServerStandIn implements HandlerInitialiser
{
  private final KeyStoreGeneratorWCC keys = new KeyStoreGeneratorWCC();
  private boolean paymentMade = false;

  /** Test use only: authResult reports the payment as made until this is set false again. */
  public void setPaymentMade(boolean made)
  {
    paymentMade = made;
  }

  /** The server's current key tag; the first call creates its key pair. */
  public String serverKeyTag() throws CryptoException
  {
    LocalKeyStore store = keys.getLocalStore();
    try
    {
      return store.getCurrentKeyTag();
    }
    catch (NoKeysException ex)
    {
      return store.createNewPair();
    }
  }

  /** The query string the server posts a callback with. */
  public static String query(long installation, String msgType)
  {
    return Select.SELREQ_InstParam + "=" + installation + "&" + Select.SELREQ_TypeParam + "=" + msgType;
  }

  /** mercInit: the server's public key as a form. */
  public byte[] mercInit(long installation) throws Exception
  {
    String tag = serverKeyTag();
    String[] key = KeyStore.keyOutput(keys.getLocalStore().getPublicKey(tag), false);
    URLParameters form = new URLParameters();
    for (int i = 0; i < KeyStore.REP_Lines; i++)
      form.addValue("key" + i, key[i]);
    form.addValue("keyTag", tag);
    return produce(new FormData(form));
  }

  /** mercInit with mii: asks for the installation's report of its settings. */
  public byte[] merchInstInfo(long installation) throws Exception
  {
    MerchInstInfo mii = new MerchInstInfo();
    mii.getHeader().setSelectProp(true);
    mii.getHeader().setMerchInfo(installation);
    URLParameters form = new URLParameters();
    form.addValueObject("mii", mii.save(""));
    return produce(new FormData(form));
  }

  public byte[] authResult(long installation, String cartId, String amount, String currency) throws Exception
  {
    URLParameters params = new URLParameters();
    params.addValue("instId", String.valueOf(installation));
    params.addValue("cartId", cartId);
    params.addValue("amount", amount);
    params.addValue("currency", currency);
    params.addValue("transTime", String.valueOf(System.currentTimeMillis()));
    params.addValue("transStatus", paymentMade ? "Y" : "C");
    params.addValue("rawAuthMessage", paymentMade ? "Authorised" : "Cancelled");
    return secure(installation, Select.SELREQ_AuthResult, params);
  }

  public byte[] mercUpdate(long installation, Properties rates) throws Exception
  {
    if (rates.getProperty("rateDateMillis") == null)
      rates.setProperty("rateDateMillis", String.valueOf(new Date().getTime()));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    rates.store(out, null);
    URLParameters params = new URLParameters();
    params.add(Select.SELUPDATE_rateProps).setValueBytes(out.toByteArray());
    return secure(installation, Select.SELREQ_MercUpdate, params);
  }

  public byte[] fileTransfer(long installation, String prefix, String suffix, byte[] content) throws Exception
  {
    URLParameters params = new URLParameters();
    params.addValue("FILE_PREFIX", prefix);
    params.addValue("FILE_SUFFIX", suffix);
    params.add(Select.SELREQ_FileContentParam).setValueBytes(content);
    return secure(installation, Select.SELREQ_FileTransfer, params);
  }

  /** A callback signed by the server and encrypted to the merchant's current key. */
  private byte[] secure(long installation, int msgType, URLParameters params) throws Exception
  {
    Select.setRequestInstallationID(installation, params);
    Select.setRequestType(msgType, params);
    SelectProtocol sp = new SelectProtocol(params, keys);
    sp.setRemoteKeyTag(keys.getRemoteStore(Select.getMerchantKeyStoreName(installation)).getCurrentKeyTag());
    sp.setLocalKeyTag(serverKeyTag());
    return produce(sp);
  }

  private static byte[] produce(Part part) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    part.produceContent(out);
    return out.toByteArray();
  }

  /** The content type a callback body goes with: mercInit posts a form. */
  public static String contentType(String msgType)
  {
    return msgType.equals("mercInit") ? "application/x-www-form-urlencoded"
        : "application/x-torbetix-select-data";
  }

  /**
   * Reads the merchant's reply (the CGI output: headers, then the body) and returns its
   * parameters, decrypted when they came as SelectProtocol. A mercInit reply's public key is
   * kept for the installation.
   */
  public URLParameters readReply(InputStream cgiOutput) throws Exception
  {
    Handlers handlers = new Handlers();
    handlers.addHandler(FormData.class);
    handlers.addHandler(SelectProtocol.class);
    handlers.setInitialiser(this);
    Part reply = Part.getInstanceFromStream(new UtilInputStream(cgiOutput), handlers);
    URLParameters params = reply instanceof SelectProtocol
        ? ((SelectProtocol)reply).getParameters() : ((FormData)reply).getParameters();

    String tag = params.getValue("keyTag");
    if (tag != null && params.hasValue("key0"))
    {
      String[] key = new String[KeyStore.REP_Lines];
      for (int i = 0; i < key.length; i++)
        key[i] = params.getValue("key" + i);
      keys.getRemoteStore(tag).addPublicKey((PublicKey)KeyStore.keyInput(key), tag);
    }
    return params;
  }

  /** The messages of a merchant's error reply (merchError), most recent first; null if none. */
  public static String merchantError(URLParameters reply) throws Exception
  {
    MerchantException error = (MerchantException)reply.getValueObject("merchError");
    if (error == null)
      return null;
    StringBuffer messages = new StringBuffer();
    Enumeration errors = error.getErrors().elements();
    while (errors.hasMoreElements())
      messages.append(((MerchantException.MerchantError)errors.nextElement()).getMessage()).append('\n');
    return messages.toString();
  }

  /** A SelectProtocol reply is read with the server's keys. */
  public void doInitialisation(Part part)
  {
    if (part instanceof SelectProtocol)
    {
      try
      {
        ((SelectProtocol)part).setKeyStoreGenerator(keys);
      }
      catch (ArgumentException ex)
      {
        // keys is never null
      }
    }
  }

  public static void main(String[] args) throws Exception
  {
    PaymentServerStandIn server = new PaymentServerStandIn();
    long installation = args.length > 1 ? Long.parseLong(args[1]) : 0;
    byte[] body = null;

    switch (args[0])
    {
      case "mercInit":
        body = server.mercInit(installation);
        break;
      case "mii":
        body = server.merchInstInfo(installation);
        break;
      case "authResult":
        body = server.authResult(installation, args[2], args[3], args[4]);
        break;
      case "mercUpdate":
        Properties rates = new Properties();
        try (InputStream in = new FileInputStream(args[2]))
        {
          rates.load(in);
        }
        body = server.mercUpdate(installation, rates);
        break;
      case "fileTransfer":
        String name = Paths.get(args[2]).getFileName().toString();
        body = server.fileTransfer(installation, name + ".", "", Files.readAllBytes(Paths.get(args[2])));
        break;
      case "reply":
        URLParameters params = server.readReply(System.in);
        if (params.hasValue("merchError"))
        {
          System.out.print("merchError:\n" + merchantError(params));
          return;
        }
        if (params.hasValue("mii"))
        {
          MerchInstInfo mii = new MerchInstInfo();
          mii.load("", (Hashtable)params.getValueObject("mii"));
          System.out.println("java.version=" + mii.getHeader().getJdkVersion());
          System.out.println("java.class.path=" + mii.getHeader().getClassPath());
          System.out.println("select.properties:\n" + mii.getSelectProp().getContents());
          return;
        }
        StringList names = params.getNames();
        List.Iterator it = names.getIterator();
        String n;
        while ((n = names.next(it)) != null)
          System.out.println(n + "=" + params.getValue(n));
        return;
      default:
        throw new IllegalArgumentException("Unknown callback: " + args[0]);
    }
    System.err.println("CONTENT_TYPE=" + contentType(args[0].equals("mii") ? "mercInit" : args[0]));
    System.out.write(body);
    System.out.flush();
  }
}
