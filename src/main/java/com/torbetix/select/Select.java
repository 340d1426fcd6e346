package com.torbetix.select;

import com.torbetix.io.CharIOBridge;
import com.torbetix.io.StreamBridge;
import com.torbetix.protocols.mime.Part;
import com.torbetix.servlet.ServletContext;
import com.torbetix.util.ClassPathResource;
import com.torbetix.util.Configuration;
import com.torbetix.util.Debug;
import com.torbetix.util.Logger;
import com.torbetix.util.UpdateableProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Handles access to many of the central resources used by select.
 */




public class Select implements Configuration, SelectDefs
{
	// ** STATIC/FINAL ATTRIBUTES

	/* RCS_REVISION identifies the source revision of this file. */
	public static String RCS_REVISION = "$Revision: 1.68 $";
	// values for YEAR_START and YEAR_END may be overridden in appropriate
	// select properties
	private static final int YEAR_START = 1995;
	private static final int YEAR_END = 2010;	

	// ** STATIC ATTRIBUTES

	/**
	 * Class instance (singleton model).
	 */
	private static Select selectInstance = new Select();

	/**
	 * Select configuration information (loaded from select.properties)
	 */
	private static Properties properties = null;

	private static Logger eventLog = null;

	private static final String encodingName = "RSA/ECB/PKCS#7";
	private static final String signatureName = "MD5/RSA/PKCS#1";
	private static final String keyName = "RSA";
	/**
	 * Key size in bits passed to KeyPairGenerator.initialize in getKeyPairGenerator.
	 */
	private static final int keyStrength = 512;
	private static SecureRandom secRandom = null;


	/**
	 * Set only after initSecurityProvider completes without an exception.
	 */
	private static boolean securityInitd = false;

	// This must be the name of the Security Provider to use, or
	// NULL for automatic
	private static String securityProvider = null;

	// The tag prefixed to the WCC security parts in merchant 'keystores'
	private static final String KEYSTORE_WCCTag = "wcc";

	// The tag prefixed to each merchant's security parts in merchant 'keystores'
	private static final String KEYSTORE_MercTagPrefix = "merc";


	/* Types of Select Request messages */
	/* Note this must start at ZERO and run continuously - the interpretation of */
	/* these values as an index into the name array is relied on by */
	/* getRequestTypeStr & getRequestType, so if this is changed, alter both of */
	/* those calls */
	public static final int SELREQ_AuthResult = 0;
	public static final int SELREQ_FormTemplate = 1;
	public static final int SELREQ_ProductAccess = 2;
	public static final int SELREQ_KeyUpdate = 3;
	public static final int SELREQ_MercUpdate = 4;
	public static final int SELREQ_MercInit = 5;
	public static final int SELREQ_FileTransfer = 6;

	// the name of the data parameter for a file transfer (SELREQ_FileTransfer) message
	public static final String SELREQ_FileContentParam = "fileContent";

	// the name of the parameter whose value - if set, provides additional information
	// about the SELECT installation for inclusion in HTML responses.
	public static final String SELREQ_HtmlResponseParam = "html";


	/**
	 * Name of HTTP parameter used to indicate the Installation ID from which this
	 * message originated.
	 */
	public static final String SELREQ_InstParam = "installation";

	/**
	 * Name of HTTP parameter used to indicate the type of Select message being
	 * send/received.
	 */
	public static final String SELREQ_TypeParam = "msgType";

	/**
	 * Names of possible Select messages - where the index into this array is
	 * equivalent to the contstant associated with the message.
	 */
	private static final String SELREQ_TypeNames[] = {
		"authResult",
		"formTemplate",
		"prodAccess",
		"keyUpdate",
		"mercUpdate",
		"mercInit",
		"fileTransfer"
	};

	/**
	 * Registered servlets capable of handling Select messages.
	 */
	private static Hashtable selectServlets = new Hashtable();

	/**
	 * Names of parts included in the payload of a SELREQ_MercUpdate message.
	 */
	public static final String SELUPDATE_rateProps = "rateProps";
	public static final String SELUPDATE_merchProps = "merchProps";
	public static final String SELUPDATE_currProps = "currProps";
	public static final String SELUPDATE_status = "status";


	// possible results from a merchant update request
	public static final int SELUPDATE_success = 0;
	public static final int SELUPDATE_failed = 1;

	// possible return values for a file send
	public static final int FILE_SEND_SUCCESS	= 0;	// good file received
	public static final int FILE_SEND_CORRUPT	= 1;	// failed checksum, or invalid filename
	public static final int FILE_SEND_UNSAVED	= 2;	// good file received, unable to write to disk!
	public static final int FILE_SEND_NOTSENT	= 3;	// no file was sent with the request


	// ... and in a merchant file push ...
	public static final String SELUPDATE_rateFile = "MerchantCurrencyConverter.";
	public static final String SELUPDATE_merchFile = "MerchantInfo.";
	public static final String SELUPDATE_time = "updatetime";
	public static final String SELUPDATE_merchDeletes = "deletes";


	//current crossrate table name
	public static final String XRATETABLEDEFAULT = "xrate_new";
	public static String XRATETABLE = new String("xrate_new");

	//antiquated crossrate table name
	public static final String XRATETABLEDEFAULTARCH = "xrate_arch";
	public static String XRATETABLEARCH = new String("xrate_arch");


	// ** CONSTRUCTORS

	static {
		// This runs at class load and pulls in select.properties through loadProperties.
		// setMIMEDefaults catches every exception, so a missing or bad configuration is only
		// printed and never stops Select from loading.
		setMIMEDefaults();
	}

	/**
	 * Constructor. Useless. Left here to prevent instantiation.
	 */
	private Select() {}

	// ** INTERFACE PUBLIC METHODS: Configuration

	/**
	 * Returns select setting of specified key
	 * @return specified configuration property, or null if it does not exist, or if there were errors in loading properties 
	 * @param key the config key
	 */
	public String getConfigValue(String key) {
		Properties tmp = null;
		try {
			// Both a missing key and a failed properties load come back as null, so callers of
			// this interface cannot tell them apart.
			return getProperty(key);
		} catch (SelectException e) {
			return null;
		}
	}


	// ** PUBLIC METHODS

	/**
	 * Returns a select configuration setting. 
	 * 
	 *
	 * @param property name of aforementioned setting (property)
	 */
	public static String getProperty (String property)
		throws SelectException
	{
		// If properties cannot be loaded at all, this throws SelectException. A key that is merely
		// absent returns null.
		loadProperties();

		return properties.getProperty(property);
	}

	/**
	 * Returns a select configuration setting describing a filesystem path. The
	 * basedir property is applied to the relevant value.
	 *
	 *
	 * @param property select configuration property name
	 */
	public static String getPropertyPath(String property)
		throws SelectException
	{
		return applyBaseDirToPath (getProperty (property));
	}

	/**
	 * Returns a select configuration setting describing a filesystem path
	 * expected to refer to a directory. The returned path is guaranteed to be
	 * terminated by the correct file separator character for the platform on
	 * which the installation is running.
	 *
	 * @param property select configuration property name
	 */
	public static String getPropertyPathAsDir (String property)
		throws SelectException
	{
		String path = getPropertyPath(property);
		// Continuing the example, "logs" becomes "/opt/sel/logs/". A null path stays null rather
		// than becoming a separator.
		if ((null != path) && (!path.endsWith(File.separator))) {
			path = path + File.separator;
		}
		return path;
	}

	public static long getPropertyLong(String property)
		throws SelectException, NumberFormatException
	{
		// Invalid number format thrown to caller if necessary
		return Long.parseLong(getProperty(property));
	}

	/**
	 * Prefixes the basedir property to a relative path; absolute paths are
	 * returned unmodified.
	 *
	 * @param path a relative (/ absolute) path to a desired resource
	 */
	public static String applyBaseDirToPath (String path)
		throws SelectException
	{
		// basedir is checked before path, so a missing basedir throws even when the requested
		// property is unset.
		String baseDir = getProperty ("basedir");

		if (null == baseDir)
		{
			throw new SelectException ("No basedir select property set!");
		}
		if (null == path)
		{
			return null;
		}
		else
		{
			// Only a leading File.separator marks a path as absolute. For example, with basedir
			// "/opt/sel", "logs" becomes "/opt/sel/logs" and "/var/log" is returned as is.
			if (!path.startsWith (File.separator))
			{
				// Relative file, not absolute dir
				if (!baseDir.endsWith (File.separator))
				{
					baseDir += File.separator;
				}
				path = baseDir + path;
			}

			return path;
		}
	}


	/**
	 * Returns the class instance of the Select configuration manager.
	 *
	 */
	public static Configuration getConfiguration()
	{
		return selectInstance;
	}

	/**
	 * Returns the name of the product currently running.
	 *
	 */
	public static String getProductName()
	{
		return "select";
	}

	//Internet address of Select Gateway
	public static String getPurchaseURL()
		throws SelectException
	{
		return getProperty("purchaseURL");
	}

	//Internet address of Select Gateway Admin
	public static String getAdminRelativeURL()
		throws SelectException
	{
		return getProperty("adminRelativeURL");
	}
	
	//sender address for outgoing email
	public static String getSourceEmailAddress()
		throws SelectException
	{
		return getProperty("emailFrom");
	}

	public static String getCustomerServiceEmailAddress()
		throws SelectException
	{
		return getProperty("custServiceEmail");
	}

	/**
	 * Returns email from address to use for customer receipt emails (optional)
	 *
	 */
	public static String getCustomerReceiptFromAddress()
		throws SelectException
	{
		return getProperty("custReceiptFromEmail");
	}

	public static String getRefundFailureWarningEmailAddress()
		throws SelectException
	{
		return getProperty("refundFailureEmail");
	}

/*
 * True only if the disallowRefundRetry property is "true"; defaults to false.
 */
   
    public static boolean disallowRefundRetry()
		throws SelectException {
		boolean ret = false;
		String s = getProperty("disallowRefundRetry");
		// Only the exact, case-sensitive string "true" enables this. "TRUE" or "yes" leave it
		// false.
		if ((s != null) && s.equals("true")) {
			ret = true;
		}
		return ret;
	}

    public static String[] getXRateTableName() {
        String xRateTable = "";
        String xRateTableArch = "";
        String[] xRateTableNames = {"", "" };
       
        try {
            xRateTable = getProperty("XRateTable");
        } catch (SelectException e) {
            xRateTable = new String(XRATETABLEDEFAULT);
        }
        try {
            xRateTableArch = getProperty("XRateTableArch");
        } catch (SelectException e) {
            xRateTableArch = new String(XRATETABLEDEFAULTARCH);
        }
   
       
        // getProperty returns null for a missing key and throws only when loading fails. Missing,
        // empty and unloadable values all end up as the defaults here.
        if (xRateTable == null || xRateTable.length() == 0) {
            xRateTable = new String(XRATETABLEDEFAULT);
        }
        if (xRateTableArch == null || xRateTableArch.length() == 0) {
            xRateTableArch = new String(XRATETABLEDEFAULTARCH);
        }
        // Index 0 holds the current cross-rate table and index 1 the archive table.
        xRateTableNames[0] = xRateTable;
        xRateTableNames[1] = xRateTableArch;
        return xRateTableNames;
    }

	/*
	 * Test installation ID, read from the testInstID property
	 *
	 */
	public static long getTestInstallationID()
		throws SelectException
	{
		long id = -1;
		String iid = getProperty("testInstID");
		if (iid == null)
			throw new SelectException("No Test Installation defined");

		try {
			id = Long.parseLong(iid);
		} catch (NumberFormatException e) {
			throw new SelectException(e,"Invalid Test Installation ID");
		}
		return id;
	}

	/*
	 * Number of Test Transactions allowed since last successful Test Transaction
	 * for an installation
	 *
	 */
	public static int getTransTestLimit()
	{
		String rawTTL = null;
		int ttl = 0; //reversion to default - if property not set

		try {
			rawTTL =  getProperty("transTestLimit");
		} catch (SelectException e) {
			Debug.println(2, "Select: exception reading properties - transTestLimit reverting to default "
		      + ttl);
			return ttl;
		}

		if (rawTTL == null) {
			Debug.println(2, "Select: transTestLimit not defined - reverting to default "
		      + ttl);
		} else {
			try {
				// A non-numeric transTestLimit keeps the default of 0, just as an unset one does.
				ttl = Integer.parseInt(rawTTL);
			} catch (NumberFormatException e) {
				Debug.println(2, "Select: transTestLimit not defined - reverting to default "
				      + ttl);
			}
		}
		return ttl;
	}

/*
 * Test Transaction setting for customer account
 * 
 * Test Transaction setting is given in property custAccDefTestMode;
 * if it is missing or invalid, 0 is returned.
 */

	public static int getCustAccountDefaultTestMode() 
	throws SelectException {
		int acctDefMode = 0;
		String sAcctDefMode = getProperty("custAccDefTestMode");

		if (sAcctDefMode == null) {
			Debug.println(2, "Select:  CustAccDefTestMode not defined - reverting to default 0");
		} 

		try {
				// Integer.parseInt(null) throws NumberFormatException. A missing property
				// therefore logs both messages and still returns 0.
				acctDefMode = Integer.parseInt(sAcctDefMode);
		} catch (NumberFormatException e) {
			Debug.println(2, "Invalid CustAccDefTestMode - reverting to default 0");
		}

		return acctDefMode;
	}

	public static int getStartYear() {
		// default
		int startyear = YEAR_START;
		String sStartYear = null;
		try {
			sStartYear = getProperty("year.start");
		} catch (SelectException e) {
			// properties unavailable; the default is used
		} 
		
		if (sStartYear == null) {
			Debug.println(2, "Select:  year.start not defined - using default " + startyear);	
		}
	
		try {
			// When year.start is unset or properties fail to load, sStartYear is null. parseInt
			// then throws, and YEAR_START is kept.
			startyear = Integer.parseInt(sStartYear);
		} catch (NumberFormatException e) {
			Debug.println(2, "Invalid year.start - using default " + startyear);
		}
	
		return startyear;
	}

	public static int getEndYear() {
		// default
		int endyear = YEAR_END;
		String sEndYear = null;
		try {
			sEndYear = getProperty("year.end");
		} catch (SelectException e) {
			// properties unavailable; the default is used
		} 
		
		if (sEndYear == null) {
			Debug.println(2, "Select:  year.end not defined - using default " + endyear);	
		}
	
		try {
			// Same fallback as getStartYear. A null or non-numeric year.end leaves YEAR_END in
			// place.
			endyear = Integer.parseInt(sEndYear);
		} catch (NumberFormatException e) {
			Debug.println(2, "Invalid year.end - using default " + endyear);
		}
	
		return endyear;
	}


	public static String getReportHtdocsRoot() throws SelectException {
		String htdocs_root = getPropertyPathAsDir ("reportHtdocsRoot");
		// The /tmp/ fallback is used only when reportHtdocsRoot is unset. A missing basedir still
		// throws from getPropertyPathAsDir.
		if (htdocs_root == null) {
			htdocs_root = new String("/tmp/");
			Debug.println(2, "Select: reportHtdocsRoot not defined - reverting to default "
			      + htdocs_root);
		}
		return htdocs_root;
	}


	/**
	 * Location of the merchant configuration directory.
	 *
	 * Trailing directory path separator will be added if it is not present.
	 */
	public static String getMerchantConfigLocation()
		throws SelectException
	{
		return getPropertyPathAsDir("merchantconfig");
	}


	/**
	 * Full pathname to the Merchant servlet config file, with basedir applied.
	 *
	 */
	public static String getMerchantServletConfigFile() throws SelectException {
		String retval = getPropertyPath("servlet.configfile");
		return retval;
	}

	/**
	 * Location of the currency configuration.
	 *
	 * A currencyconfig value starting with dbsource: is returned unchanged;
	 * otherwise it is returned as a file: directory path.
	 */
	public static String getCurrencyConfigLocation() throws SelectException {
		String value = null;
		String currencyLocn = getProperty("currencyconfig");
		if (currencyLocn != null) {
			// Only the all-lowercase and all-uppercase prefixes are recognised. A mixed-case
			// "DbSource:" falls through to the file: form.
			if (currencyLocn.startsWith("dbsource:") || currencyLocn.startsWith("DBSOURCE:")) {
				value =  currencyLocn;
			}
		}
		// For example, with basedir "/opt/sel", a currencyconfig of "cur" gives
		// "file:/opt/sel/cur/".
		if (value == null) {
			StringBuffer sb = new StringBuffer();
			sb.append("file:");
			sb.append(getPropertyPathAsDir ("currencyconfig"));
			value = sb.toString();
		}
		return value;
	}

	/**
	 * Location of the Select key Store file.
	 *
	 * Trailing directory path separator will be added if it is not present.
	 */
	public static String getKeyStoreLocation()
		throws SelectException
	{
		return getPropertyPathAsDir("keystore");
	}

	/**
	 * Returns a handle to the select Logger. The Logger is currently always a
	 * SelectLogger.
	 *
	 */
	public static Logger getLogger() throws SelectException {
		// Get event log means as multithreaded...
		if (null == eventLog) {
			loadProperties();
			// loadProperties has just run, so properties is non-null and can serve as the lock.
			// The second null check stops two threads that both passed the outer check from each
			// creating a logger.
			synchronized (properties) {
				if (null == eventLog) {
					eventLog = new SelectLogger(100,
						getPropertyPathAsDir("logdir"));
				}
			}
		}

		return eventLog;
	}

	/**
	 * Returns the default value for a merchant value. Value is a select
	 * property whose name relates to merchant defaults.
	 *
	 * @param merchantValue
	 */
	public static String getMerchantDefaultValue(String merchantValue)
		throws SelectException
	{
		return getProperty(merchantValue);
	}

	/**
	 * Returns the tag used to access WCC secrets within a merchant key
	 * store.
	 */
	public static String getWCCKeyStoreName()
	{
		return KEYSTORE_WCCTag;
	}

	/**
	 * Check that the proposed KeyStore name is a valid WCC tag
	 */
	public static void checkWCCKeyStoreName(String proposed)
		throws SelectException
	{
		// The tag must match KEYSTORE_WCCTag exactly, case included.
		if ((proposed == null) ||
		    (!proposed.equals(KEYSTORE_WCCTag))) {
			throw new SelectException("Illegal WCC tag");
		}
	}

	/**
	 * Returns the tag used to access a specified merchants secrets within a
	 * store.
	 *
	 * @param merchantInstallationID 
	 */
	public static String getMerchantKeyStoreName(long merchantInstallationID)
		throws SelectException
	{
		// Installation IDs must be positive. Zero and negative values are rejected before any tag
		// is built.
		if (merchantInstallationID <= 0) {
			throw new SelectException ("Illegal Installation ID");
		}
		// For example, installation 42 gives the tag "merc42", which checkMerchantKeyStoreName
		// accepts.
		return KEYSTORE_MercTagPrefix + String.valueOf(merchantInstallationID);
	}

	/**
	 * Determine that a keystore storename is that of a merchant.  Throws
	 * SelectException if this is not so. Use to check input from untrusted
	 * source is safe (i.e, not "WCC" or "../../etc/passwd").
	 *
	 * @param proposed proposed name of Merchant's keystore
	 */
	public static void checkMerchantKeyStoreName(String proposed)
		throws SelectException
	{
		boolean ok = false;
		if ((proposed != null) && (proposed.startsWith(KEYSTORE_MercTagPrefix))) {
			// Only the part after "merc" must parse as a long. "merc42" passes, while "merc" and
			// "mercX" fail. Long.parseLong also accepts a leading sign, so "merc-5" passes as
			// well.
			String tmp = proposed.substring(KEYSTORE_MercTagPrefix.length());
			try {
				Long.parseLong(tmp);
				ok = true;
			} catch (NumberFormatException e) {
				// no action
			}
		}
		if (!ok) {
			throw new SelectException ("Illegal Merchant Tag: " + proposed);
		}
	}

	/**
	 * Returns Select Network Message type as a string. Useful for human
	 * readable logs.
	 */
	public static String getRequestTypeStr (int messageType)
		throws SelectException
	{
		String value = null;
		switch (messageType) {
			case SELREQ_AuthResult :
			case SELREQ_FormTemplate :
			case SELREQ_ProductAccess :
			case SELREQ_KeyUpdate :
			case SELREQ_MercUpdate :
			case SELREQ_MercInit :
			case SELREQ_FileTransfer :
				// The message constant is used directly as an index into SELREQ_TypeNames. The
				// SELREQ_* values must stay contiguous from 0 and in the same order as the names
				// array.
				value = SELREQ_TypeNames[messageType];
				break;
			default:
				throw new SelectException ("Illegal request type");
		}
		return value;
	}

	/**
	 * Sets a URLParameters explicitly instructing that it contains a message of
	 * the specified type.
	 *
	 * @param messageType A valid Select message type (SELREQ_*)
	 * @param networkMsg parameters representing parameters of network message
	 */
	public static void setRequestType (int messageType,
			com.torbetix.protocols.http.URLParameters networkMsg)
		throws com.torbetix.select.SelectException
	{
		// An invalid messageType throws from getRequestTypeStr before networkMsg is changed.
		networkMsg.setValue(SELREQ_TypeParam,
				getRequestTypeStr(messageType));
	}

	/**
	 * Utility to get the Network Message type from a URLParameters.
	 *
	 * @param networkMsg parameters representing parameters of network message
	 */
	public static int getRequestType (
		com.torbetix.protocols.http.URLParameters networkMsg)
		throws com.torbetix.select.SelectException
	{
		String requestType = networkMsg.getValue(SELREQ_TypeParam);

		return getRequestType(requestType);
	}

	/**
	 * Get the request type from the string version of it
	 *
	 * @param request string contatining message type
	 */
	public static int getRequestType(String request) throws
	com.torbetix.select.SelectException {
		
		int selectMessageType = -1;

		// The index of the matching name is returned, and it equals the SELREQ_* constant. For
		// example, "keyUpdate" gives 3. The match is exact and case-sensitive, and a null request
		// throws NullPointerException from equals.
		for (int i = 0; i < SELREQ_TypeNames.length; i++) {
			if (request.equals (SELREQ_TypeNames[i])) {
				selectMessageType = i;
				break;
			}
		}

		if (selectMessageType == -1) {
			throw new SelectException ("Illegal request type");
		}
		return selectMessageType;
	}

	/**
	 * @param networkMsg where Returnable to set an installation ID
	 * @param id a unique identifier representing a select installation
	 */
	public static void setRequestInstallationID (long id,
			com.torbetix.protocols.http.URLParameters networkMsg)
		throws com.torbetix.select.SelectException
	{
		// Installation IDs must be positive, the same rule as getMerchantKeyStoreName.
		if (id <= 0) {
			throw new SelectException("Illegal Installation ID");
		}

		networkMsg.setLongValue (SELREQ_InstParam, id);
	}

	/**
	 * Gets an installation ID from a URLParameters containing a Select message
	 *
	 * @param networkMsg where Returnable to read InstallationID from
	 */
	public static long getRequestInstallationID (
		com.torbetix.protocols.http.URLParameters networkMsg)
		throws SelectException
	{
		long id = -1;
		try {
			// A malformed value is rethrown as SelectException. A parsed value of zero or less is
			// rejected below.
			id = networkMsg.getLongValue (SELREQ_InstParam);
		} catch (NumberFormatException e) {
			throw new SelectException(e,"Invalid format Installation ID!");
		}

		if (id <= 0) {
			throw new SelectException("Invalid Installation ID!!");
		}

		return id;
	}

	/**
	 * Returns true if select servlet debugging is enabled; false if otherwise.
	 */
	public static boolean servletTestingEnabled()
	{
		String servletTesting = null;
		try {
			servletTesting = getProperty("servlet.testing");
		} catch (SelectException e) {}

		if (servletTesting != null) {
			// Same rule as disallowRefundRetry: only "true" enables it, and a properties load
			// failure counts as disabled.
			return servletTesting.equals("true");
		} else {
			return false;
		}
	}

	public static boolean checkAbort(String ref, Object abortTo) {
		boolean ret = false;
		// The return value reports only that the abort file exists and is readable. It stays true
		// even if sending the file to abortTo fails.
		File aborted = checkAbortFile(ref);
		if (aborted != null) {
			ret = true;
			outputAbortFile(aborted, abortTo);
		}
		return ret;
	}

	public static File checkAbortFile(String ref) {
		// Returns the file named by the "abort." + ref property if it exists
		// and is readable; null otherwise.

		File aborted = null;

		try {
			String fileName;

			// The property name is built from ref. For example, ref "purchase" reads
			// "abort.purchase". Any exception, including a missing basedir, is printed and treated
			// as no abort.
			fileName = getPropertyPath("abort." + ref);

			if (fileName != null) {

				aborted = new File(fileName);
				if (aborted != null) {
					if (aborted.exists() && aborted.isFile() &&
						aborted.canRead()) {
						Debug.println("Administrative abort ("
							+ fileName + " exists)");
					} else {
						aborted = null;
					}
				}
			}
		} catch (Exception e) {
			Debug.printStackTrace(e);
			aborted = null;
		}
		return aborted;
	}

	public static void outputAbortFile(File file, Object abortTo) {
		// Abort configured; send message
		try {
			// A null target returns before the file is opened, so nothing is read.
			if (abortTo == null)
				return;

			FileInputStream fis = new FileInputStream(file);
			if (fis == null)
				return;

			if (abortTo instanceof OutputStream) {
				new StreamBridge(fis, (OutputStream)abortTo).pipe();
			} else if (abortTo instanceof Writer) {
				// read the file as ISO-8859-1 text
				new CharIOBridge(new InputStreamReader(fis, "ISO-8859-1"),
			                    	(Writer)abortTo).pipe();
			} else if (abortTo instanceof ServletContext) {
				// write to the servlet's response writer
				new CharIOBridge(new InputStreamReader(
					fis,
					"ISO-8859-1"
				), ((ServletContext)abortTo).getResponseWriter()).pipe();
			} else {
				// This exception is caught just below and only printed. An unsupported target
				// therefore produces no output and no error for the caller.
				throw new ClassCastException(
				    "checkAbort needs an OutputStream or Writer");
			}
		} catch (Exception e) {
			Debug.printStackTrace(e);
		}
	}
 
	private static String initSecurityProvider() throws SelectException {
		// Provider setup happens once per class load. If any step throws, securityInitd stays
		// false and the whole setup, including addProvider, is tried again on the next call.
		if (!securityInitd) {
			String providerClass = getProperty("security.providerClass");
			if (providerClass != null) {
				Debug.println(2, "Attempting to add additional provider: "
				    + providerClass);
				try {
					Security.addProvider(
					    (Provider)Class.forName(providerClass).newInstance());
				} catch (ClassNotFoundException e) {
					throw new SelectException(e,
					    "Cannot find provider class: " + providerClass);
				} catch (IllegalAccessException e) {
					throw new SelectException(e,
					    "Cannot access constructor for: " + providerClass);
				} catch (InstantiationException e) {
					throw new SelectException(e,
					    "Error creating new class instance: " + providerClass);
				}

			} else {
				Debug.println(2, "NOT adding additional provider");
			}
			// A null provider name means the getInstance calls below use the platform's default
			// provider search order.
			securityProvider = getProperty("security.providerName");
			if (securityProvider != null) {
				Debug.println(2, "Using provider: " + securityProvider);
			} else {
				Debug.println(2, "Using first provider we find");
			}
			securityInitd = true;
		}

		return securityProvider;
	}

	/**
	 * Returns a cipher suitable for encoding / decoding messages.
	 *
	 */
	public static Cipher getCipher() throws SelectException
	{
		Cipher cipher = null;
		String provider = initSecurityProvider();
		try {
			if (provider == null) {
				cipher = Cipher.getInstance (encodingName);
			} else {
				cipher = Cipher.getInstance (encodingName, provider);
			}
		} catch (NoSuchProviderException e) {
			throw(new SelectException(e, "Select provider not found"));
		} catch (NoSuchAlgorithmException e) {
			throw(new SelectException(e, "Select cipher algorithm not found"));
		} catch (NoSuchPaddingException e) {
			throw(new SelectException(e, "Select cipher padding not found"));
		}

		return cipher;
	}

	/**
	 * Returns a signature suitable for encoding / decoding messages.
	 *
	 */
	public static Signature getSignature() throws SelectException
	{
		Signature signature = null;
		String provider = initSecurityProvider();
		try {
			if (provider == null) {
				signature = Signature.getInstance (signatureName);
			} else {
				signature = Signature.getInstance (signatureName, provider);
			}
		} catch (NoSuchProviderException e) {
			throw (new SelectException (e, "Select provider not found"));
		} catch (NoSuchAlgorithmException e) {
			throw(new SelectException(e, "Select signature algorithm not found"));
		}

		return signature;
	}

	/**
	 * Returns a Key Pair Generator Algorithm suitable to generate public/private
	 * key pairs.
	 *
	 */
	public static KeyPairGenerator getKeyPairGenerator() throws SelectException
	{
		KeyPairGenerator keyPairGen = null;
		String provider = initSecurityProvider();
		try {
			// One SecureRandom is created on first use and shared by every generator this method
			// returns.
			if (secRandom == null) {
				secRandom = new SecureRandom();
			}
			if (provider == null) {
				keyPairGen = KeyPairGenerator.getInstance (keyName);
			} else {
				keyPairGen = KeyPairGenerator.getInstance (keyName, provider);
			}
			// Generators come back already initialised to keyStrength bits with the shared
			// SecureRandom.
			keyPairGen.initialize(keyStrength, secRandom);
		} catch (NoSuchProviderException e) {
			throw (new SelectException(e, "Select provider not found"));
		} catch (NoSuchAlgorithmException e) {
			throw (new SelectException(e, "Select key generator algorithm not found"));
		}

		return keyPairGen;
	}

	// ** PRIVATE METHODS

	/**
	 * Loads properties from select.properties which are not updateable at runtime.
	 */
	private static boolean loadStaticProperties() throws SelectException
	{
		boolean success = false;

		try {
			// The file is looked up through the system class loader, not the loader that loaded
			// this class.
			InputStream configStream = ClassLoader.getSystemResourceAsStream
				("select.properties");

			if (configStream == null) {
				throw (new SelectException("Cannot find select.properties"));
			}
			// properties is assigned before load is called. If load throws, the field is already
			// non-null when the exception reaches the caller.
			properties = new Properties();
			properties.load(configStream);
			configStream.close();
			success = true;
		} catch (NullPointerException e) {
			throw(new SelectException(e, "Select configuration file property unset not set"));
		} catch (FileNotFoundException e) {
			throw(new SelectException(e, "Select configuration file not found, or no read permission"));
		} catch (IOException e) {
			throw(new SelectException(e, "Failed to read Select configuration file"));
		}

		return success;
	}

	/**
	 * Loads properties from select.properties which are considered updateable at
	 * runtime.
	 */
	private static boolean loadReloadingProperties() throws SelectException {
		boolean success = false;

		try {
			properties = new UpdateableProperties(
			    new ClassPathResource("select.properties"));
			// Any failure building the reloadable properties is logged at level 0 and reported as
			// false, so that loadProperties falls back to loadStaticProperties.
			success = true;
		} catch (Exception e) {
			Debug.println(0, "select.properties loader: " + e);
		}

		return success;
	}

	/**
	 * Loads select properties (configuration)
	 *
	 */
	public static void loadProperties() throws SelectException
	{
		String debugLevel = null;

		if (properties == null)
		{

			// Reloadable properties are tried first; the plain one-shot load is only a fallback
			// when building UpdateableProperties throws. Once properties is non-null, neither
			// loader runs again.
			if (!loadReloadingProperties()) {
				if (!loadStaticProperties()) {
					Debug.println(0, "select.properties not found");
					throw new SelectException("select.properties not found");
				} else {
					Debug.println(0, "select.properties loaded (not reloadable)");
				}
			} else {
				Debug.println(0, "select.properties loaded (reloadable)");
			}
		}

		// Now use to set debug level
		debugLevel = properties.getProperty("debug.level");
		try {
			if (debugLevel != null) {
				Debug.global.setDebugLevel(
				  (int)Long.parseLong(debugLevel));
			}
		} catch (NumberFormatException e) {
			// invalid level; fall back to the default below
			debugLevel = null;
		}
		// debug.level being unset or non-numeric both lead here and restore the Debug default.
		if (debugLevel == null) {
			// reset to the default debug level
			Debug.global.setDebugLevel();
		}
	}

	/**
	 * Sets up default parameters for Part's data cache.
	 * Prints the error if the cache cannot be set up.
	 */
	public static void setMIMEDefaults() {
		try {
			loadProperties();
			String inMemSize = properties.getProperty("mime.cacheInMemory");
			// -1 is passed on when mime.cacheInMemory is unset or not a valid long.
			long size = -1L;
			if (inMemSize != null) {
				try {
					size = Long.parseLong(inMemSize);
				} catch (NumberFormatException e) {
					// no action - size keeps its default
				}
			}
			Part.setDataCacheParams(getPropertyPathAsDir("mime.cacheDir"), size);
		} catch (Exception e) {
			// The label and the stack trace go out as two separate Debug calls.
			Debug.print("setMIMEDefaults: "); // debug.println doesn't have stackTrace
			Debug.printStackTrace(e);
		}
	}
}
