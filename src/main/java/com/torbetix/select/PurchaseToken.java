package com.torbetix.select;

import com.torbetix.core.ArgumentException;
import com.torbetix.protocols.NameValue;
import com.torbetix.util.CurrencyAmount;
import com.torbetix.util.List;
import com.torbetix.util.LongList;
import com.torbetix.util.TimePeriod;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Date;
import java.util.Hashtable;

/** Select extension to the main Token class.
* <b>PurchaseToken</b> is used for making Purchase and Verification
* <i>Transaction Requests</i> to the Merchant Application Server.
* <p>
* <B>There are several private parameter field names that are reserved
* for use by this class and its superclass and support classes.</B>
* Adding name/value pairs with these reserved parameter names
* (using the methods inherited from Token such as addParameter
* and setParameter) may produce unpredictable and undesirable
* results.
* <p>
* The following three pieces of information are mandatory:
* <ul>
* <li>One or more <b>Merchant Account IDs</b>.
* <li>A <b>Shopping Cart ID</b>, which is used by the Merchant to uniquely
* reference the specific shopping cart or order associated with
* this <i>Transaction Request</i>. There are no restrictions on the
* contents of this string, but it must conform to the standard
* parameter name/value restrictions for URL requests
* <li>The <b>Purchase Amount</b> for this <i>Transaction Request</i>. This
* is the price that the All of a user's purchases that are
* associated with a single <i>Transaction Request</i> may be of one or
* more specific products, however the <i>Transaction Request</i> carries
* only the <i>Purchase Amount</i> associated with the <i>Shopping Cart ID</i>.
* </ul>
*/
public class PurchaseToken extends SelectToken {

    // Revision control
    public static String RCS_REVISION = "$Revision: 1.31 $";

    // Mandatory parameters
    private final static String PARAM_MercAccountID = "MAID";
    private final static String PARAM_CartID = "CID";
    private final static String PARAM_Amount = "AMT";
    private final static String PARAM_Currency = "CUR";

    // Other parameter names
    private final static String PARAM_Realm = "RLM";
    private final static String PARAM_IsStatic = "STAT";
    private final static String PARAM_TestMode = "TEST";
    private final static String PARAM_AuthMode = "AUTH";
    private final static String PARAM_ValidFrom = "_VAL1";
    private final static String PARAM_ValidTo = "_VAL2";
    private final static String PARAM_FutureType = "_FTYP";
    private final static String PARAM_FutureStartDate = "_FSDT";
    private final static String PARAM_FutureEndDate = "_FEDT";
    private final static String PARAM_FutureNoOfPayments = "_FNOP";
    private final static String PARAM_FutureIntervalUnit = "_FINU";
    private final static String PARAM_FutureIntervalMult = "_FINM";
    private final static String PARAM_FutureInitialAmount = "_FINA";
    private final static String PARAM_FutureNormalAmount = "_FNAM";
    private final static String PARAM_FutureOption = "_FOPT";
    private final static String PARAM_FutureAmountLimit = "_FAML";
    private final static String PARAM_FutureCurrency = "_FCUR";

    /**
     * Only the keys matter; the empty-string values are never read. These are the names
     * isNameValid rejects on top of the superclass rules.
     */
    private static Hashtable reservedParams = new Hashtable(30);
    static {
        String[] privs = {PARAM_Amount, PARAM_AuthMode, PARAM_CartID, PARAM_Currency, PARAM_MercAccountID, PARAM_Realm, PARAM_IsStatic, PARAM_TestMode};
        for (int i = 0; i < privs.length; i++) {
            reservedParams.put(privs[i], "");
        }
    }

    /** Constructs a Purchase Token.
    *
    * @param transID is the unique <i>Transaction Identifier</i>
    * which distinguishes this transaction from any other transaction
    * for this or any other merchant.
    * @param amount is the Purchase Amount (and Currency)
    * for the shopping cart or order being purchased
    * in this Transaction Request
    * @param merchantCartID is the Merchant's defined order or
    * shopping cart identifier, uniquely identifying the products
    * on the Purchase Request
    * @throws ArgumentException if any of the arguments are invalid
    * @throws SelectException if Java Crypto cannot be initialised
    */
    public PurchaseToken(long transID, CurrencyAmount amount, String merchantCartID)
    throws ArgumentException, SelectException {
        // Defaults to an empty realm, which setRealm accepts, and a non-static site.
        this(transID, amount, merchantCartID, "", false);
    }

    /** Constructs a Purchase Token.
    *
    * @param transID is the unique <i>Transaction Identifier</i>
    * which distinguishes this transaction from any other transaction
    * for this or any other merchant.
    * @param amount is the Purchase Amount (and Currency)
    * for the shopping cart or order being purchased
    * in this Transaction Request.
    * @param merchantCartID is the Merchant's defined order or
    * shopping cart identifier, uniquely identifying the products
    * on the Purchase Request.
    * @param realm the realm that this token's authentication data is valid
    * for. This is set to the equivalent field in the Authentication token
    * used to generate the payment request token.
    * @param siteStatic true indicates to Select that this is a transaction
    * request for which the authentication data does not change from session
    * to session.
    * @throws ArgumentException if any of the arguments are invalid
    * @throws SelectException if Java Crypto cannot be initialised
    */
    public PurchaseToken(long transID, CurrencyAmount amount, String merchantCartID,
        String realm, boolean siteStatic)
    throws ArgumentException, SelectException {
        super(transID);

        // Checked here so a null amount surfaces as ArgumentException rather than the
        // NullPointerException from setAmount.
        if (amount == null)
            throw new ArgumentException("null amount");

        setAmount(amount);
        setMerchantCartID(merchantCartID);
        setRealm(realm);
        setSiteStatic(siteStatic);
    }

    /** Deserialise a PurchaseToken from the given InputStream.
    * @exception TokenParseException if the stream has insufficient
    * data in it.
    */
    public PurchaseToken(InputStream source)
    throws TokenParseException, SelectException, IOException, ArgumentException {
        super(source);
    }

    /** Deserialise a PurchaseToken from the binary byte[].
    * @exception TokenParseException if the stream has insufficient
    * data in it.
    */
    public PurchaseToken(byte[] source)
    throws TokenParseException, SelectException, ArgumentException {
        super(source);
    }

    /** Deserialise a PurchaseToken from the base64 String.
    * @exception TokenParseException if the stream has insufficient
    * data in it.
    */
    public PurchaseToken(String source)
    throws TokenParseException, SelectException, ArgumentException {
        super(source);
    }

    //  Overrides the isNameValid in the superclass to restrict parameter names
    public boolean isNameValid(String paramName) {
        // Stops callers from overwriting the private fields through inherited methods such as
        // addParameter and setParameter.
        if (!super.isNameValid(paramName))
            return false;
        if (reservedParams.containsKey(paramName))
            return false;
        return true;
    }

    /** Gets the List of Merchant Account identifiers.
    * @return residual account identifier list in the
    * <i>PurchaseToken</i>
    * @exception TokenParseException if the stream has insufficient
    * data in it.
    * @see getMerchantCartID
    */
    public LongList getMerchantAccountIDList() throws TokenParseException {
        LongList ids = new LongList();
        // Account IDs are stored as repeated MAID entries. They are returned in stored order, and
        // one value that is not a decimal long fails the whole list.
        NameValue.List values = getParameterValues(PARAM_MercAccountID);
        if (values == null)
            throw new TokenParseException("Missing Account IDs");
        List.Iterator iter = values.getIterator();
        try {
            NameValue nv = null;
            while ((nv = values.next(iter)) != null)
                ids.append(Long.parseLong(nv.getValueISOLatin1()));
        } catch (NumberFormatException e) {
            throw new TokenParseException(e, "Invalid Account identifier(s)");
        }
        return ids;
    }

    /** Sets the List of Merchant Account IDs on the
    * <i>PurchaseToken</i>.
    * @param accounts is a list of the
    * account identifiers on the <i>PurchaseToken</i>.
    * These merchant identifiers are not exposed to the
    * customer, rather they are issued by the Select
    * payment system to the merchant.
    * @exception ArgumentException if an invalid account list is specified.
    * @see setMerchantCartID
    */
    public void setMerchantAccountIDList(LongList accounts)
    throws ArgumentException {
        // The empty check runs before the old IDs are removed, so a rejected call leaves the
        // existing list in place. A null list throws NullPointerException here.
        if (accounts.size() == 0)
            throw new ArgumentException("empty account list");

        LongList.Iterator iter = accounts.getIterator();
        // Removing first makes repeated calls replace the list rather than append to it.
        removePrivateParameter(PARAM_MercAccountID);

        Long aid;
        while ((aid = accounts.next(iter)) != null)
            addPrivateParameter(PARAM_MercAccountID, aid.toString());
    }

    /** Sets the Merchant Cart ID.
    * @param id the merchant identifier for the order
    * or shopping cart represented on this PurchaseToken.
    * The id is truncated in getMerchantCartID if it exceeds
    * a length of 255 characters.
    * @see getMerchantCartID
    */
    public void setMerchantCartID(String id) {
        setPrivateParameter(PARAM_CartID, id);
    }

    /** Gets the Merchant Cart ID.
    * @exception TokenParseException if the stream has insufficient
    * data in it.
    * @return the Merchant Cart ID on the PurchaseToken, truncated to 255 chars.
    * @see setMerchantCartID
    */
    public String getMerchantCartID() throws TokenParseException {
        String str = getParameter(PARAM_CartID);
        // The full ID stays stored; only the returned copy is cut. For example, a 300-character ID
        // reads back as its first 255 characters.
        if (str.length() > SEL_cartId_len)
            return str.substring(0, SEL_cartId_len);
        else
            return str;
    }

    /** Sets the Total Purchase Amount.
    * @param selectAmount is the amount to be billed to the
    * customer for the order or shopping cart being purchased
    * in this <i>Transaction Request</i>.
    * @throws NullPointerException if the arg is null
    * @see getAmount
    */
    public void setAmount(CurrencyAmount selectAmount) {
        if (selectAmount == null)
            throw new NullPointerException("Null CurrencyAmount given");

        setSelectAmount(PARAM_Currency, PARAM_Amount, selectAmount);
    }

    /**
     * Currency and amount live in separate parameters and are always set or removed together. A
     * null amount removes both.
     */
    private void setSelectAmount(String currPName, String amountPName, CurrencyAmount curreAmount) {
        if (curreAmount != null) {
            setPrivateDoubleParameter(amountPName, curreAmount.getAmount());
            setPrivateParameter(currPName, curreAmount.getISOCode());
        } else {
            removePrivateParameter(currPName);
            removePrivateParameter(amountPName);
        }
    }

    private CurrencyAmount getSelectAmount(String currPName, String amountPName) throws TokenParseException {
        // An unknown ISO code or a bad amount string is reported as TokenParseException, not as
        // the underlying exception.
        String iso = getParameter(currPName);
        try {
            double amount = getDoubleParameter(amountPName);
            return new CurrencyAmount(amount, SelectCurrency.getInstanceByISOCode(iso));
        } catch (ArgumentException e) {
            throw new TokenParseException(e, "Could not create CurrencyAmount");
        } catch (NumberFormatException e) {
            throw new TokenParseException(e, "Amount in invalid format");
        }
    }

    /** Gets the Total Purchase Amount.
    * @exception TokenParseException if the stream has insufficient data in it.
    * @return total purchase amount
    * @see setAmount
    */
    public CurrencyAmount getAmount() throws TokenParseException {
        return getSelectAmount(PARAM_Currency, PARAM_Amount);
    }

    /** Sets the realm for this token.
    *
    * @param realm the realm, as returned in the authentication result
    * data of the authentication token used to generate this payment request
    * token. This parameter may be left blank.
    * @exception ArgumentException if null is passed as the arg.
    */
    public void setRealm(String realm) throws ArgumentException {
        // An empty realm is allowed; only null is rejected.
        if (realm == null)
            throw new ArgumentException("Invalid realm");

        setPrivateParameter(PARAM_Realm, realm);
    }

    /** Gets the realm.
    *
    * @return the realm, or null if it is not present.
    */
    public String getRealm() {
        return getParameter(PARAM_Realm);
    }

    /** Sets the Site static flag.
    *
    * @param isStatic is a <b>true</b> value if the PaymentToken is for
    * a static/logged-in site.
    */
    public void setSiteStatic(boolean isStatic) {
        // Stored as 1 or 0. isSiteStatic treats any positive value as true.
        setPrivateIntParameter(PARAM_IsStatic, isStatic ? 1 : 0);
    }

    /** Gets the Site static flag.
    *
    * @return the site static flag.
    */
    public boolean isSiteStatic() {
        boolean iStatic = false;
        // An unparsable value reads as false instead of throwing, unlike getTestMode.
        try {
            iStatic = (getIntParameter(PARAM_IsStatic) > 0);
        } catch (NumberFormatException e) {
        }
        return iStatic;
    }

    /** Sets the Test mode value on this transaction.
    * @param value is the value for 0 for No test mode
    * or is the value of the X-Test-Mode HTTP header tag on
    * the test requests as per the Guide.
    * 0 = no test server to be used
    * 1 = use test server(s)
    * TEST_MODE_LIVE_ONLY = only use live server(s)
    * TEST_MODE_TEST_ONLY = only use test server(s)
    */
    public void setTestMode(int value) {
        setPrivateIntParameter(PARAM_TestMode, value);
    }

    /** Gets the Test mode value on this transaction.
    * @exception TokenParseException if the integer value is not
    * valid in the <i>PurchaseToken</i>.
    * @return the Test mode value, 0 is no test.
    */
    public int getTestMode() throws TokenParseException {
        // An absent parameter means no test mode (0). A present but malformed one throws.
        if (!hasParameter(PARAM_TestMode))
            return 0;
        try {
            return getIntParameter(PARAM_TestMode);
        } catch (NumberFormatException e) {
            throw new TokenParseException(e, "Invalid Test Mode");
        }
    }

    /** Sets the Authorisation Mode value on this transaction.
    * @param authMode is one of "A", "E" or "O".
    * @exception SelectException if the value is not valid in
    * the <i>PurchaseToken</i>.
    */
    public void setAuthorisationMode(String authMode) throws SelectException {
        // Matching is case-sensitive, so "a" is rejected. A null authMode throws
        // NullPointerException.
        if (!(authMode.equals("A")
            || authMode.equals("E")
            || authMode.equals("O")))
            throw new SelectException("Invalid AuthMode for PurchaseToken");
        setPrivateParameter(PARAM_AuthMode, authMode);
    }

    /** Gets the Authorisation mode value on this transaction.
    * @exception TokenParseException if the char is not valid in
    * the <i>PurchaseToken</i>.
    * @return the Authorisation mode value.
    */
    public String getAuthorisationMode() throws TokenParseException {
        return getParameter(PARAM_AuthMode);
    }

    /** Sets the time restrictions for this token.
    * <p>
    * <b>This is an optional parameter</b>.
    * This parameter limits the time period
    * in which this token may be presented to the Merchant
    * Application Server.
    * <p>
    * There are 2 time fields:
    * <ul><li>An earliest valid time (this token is not valid before <i>validFrom<i>).
    * <li>A latest valid time (this token is not valid after <i>validTo<i>).
    * </ul>
    * <p>
    * validFrom which is before validTo specifies that the token is valid
    * between the times specified.
    *
    * <p>
    * validFrom which is after validTo specifies that the token is valid
    * outside of the times specified (between the latest period and the
    * earliest period).
    * <p>
    * The default values are both zero (the earliest time
    * in Unix time), which effectively equates to no time restriction
    * at all.
    * @param validFrom is the calendar time in milliseconds since 1970 (Unix time)
    * of the earliest time that this token may be used.
    * @param validTo is the calendar time in milliseconds since 1970 (Unix time)
    * of the latest time that this token may be used.
    */
    public void setAuthValidTime(long validFrom, long validTo) {
        // Both bounds are written even when zero, so a later call always replaces both.
        setPrivateLongParameter(PARAM_ValidFrom, validFrom);
        setPrivateLongParameter(PARAM_ValidTo, validTo);
    }

    public void setAuthValidTime(java.sql.Date validFrom, java.sql.Date validTo) {
        // A null date becomes 0 for that bound.
        long validF = 0;
        long validT = 0;
        if (validFrom != null)
            validF = validFrom.getTime();
        if (validTo != null)
            validT = validTo.getTime();
        setAuthValidTime(validF, validT);
    }

    /** Indicates if the token is in valid
    * according to its defined validity window (see
    * setAuthValidTime method).
    * @return true if this token is currently in its
    * valid window according to the time restrictions
    * on the token. (NOTE: does not test the mac).
    */
    public boolean isAuthValidTime() {
        // A missing or unreadable bound counts as 0. With both at 0 the token is always in its
        // window.
        return isAuthValidTime(getLongParameter(PARAM_ValidFrom, 0), getLongParameter(PARAM_ValidTo, 0));
    }

    /**
     * Any exception gives the default, so a malformed stored value is silently treated as absent.
     */
    private long getLongParameter(String paramName, long defValue) {
        long tmpResult = defValue;
        try {
            tmpResult = getLongParameter(paramName);
        } catch (Exception ignore) {
        }
        return tmpResult;
    }

    /**
     * If validFrom < validTo, the token is valid inside the inclusive range. For example, with 100
     * to 200, now=150 is valid and now=250 is not. Otherwise it is invalid only strictly between
     * validTo and validFrom. For example, with 200 to 100, now=150 is invalid and now=250 is
     * valid. Equal bounds are always valid.
     */
    public static boolean isAuthValidTime(long validFrom, long validTo) {
        long now = System.currentTimeMillis();
        if (validFrom < validTo) {
            if ((now < validFrom) || (now > validTo))
                return false;
            return true;
        } else {
            if ((now < validFrom) && (now > validTo))
                return false;
            return true;
        }
    }


    /** Sets the <i>FuturePay</i> object for this transaction.
    * <p>
    * <b>This is an optional parameter.</b>
    * @param agreement is a <i>FuturePay</i> object specifying the future payment terms
    * under which the customer wishes to make the purchase.
    * @exception ArgumentException if a null arg or an unknown FuturePay type is given
    * @see FuturePay
    */
    public void setFuturePay(FuturePay agreement) throws ArgumentException {
        // Optional fields are written only when present, and none are removed here. A value set by
        // an earlier call therefore stays on the token.
        if (agreement != null) {
            setPrivateIntParameter(PARAM_FutureType, agreement.getType());
            if (agreement.getStartDate() != null)
                setPrivateLongParameter(PARAM_FutureStartDate, agreement.getStartDate().getTime());
            setPrivateIntParameter(PARAM_FutureNoOfPayments, agreement.getNoOfPayments());
            if (agreement.getInterval() != null) {
                setPrivateIntParameter(PARAM_FutureIntervalMult, agreement.getInterval().getUnitMultiplier());
                setPrivateIntParameter(PARAM_FutureIntervalUnit, agreement.getInterval().getUnit());
            }
            setPrivateIntParameter(PARAM_FutureOption, agreement.getOption());

            // All amounts share the single _FCUR currency parameter, and each setSelectAmount call
            // rewrites it.
            if (agreement instanceof RegularFuturePay) {
                if (((RegularFuturePay) agreement).getInitialAmount() != null) {
                    setSelectAmount(PARAM_FutureCurrency, PARAM_FutureInitialAmount, ((RegularFuturePay) agreement).getInitialAmount());
                }
                setSelectAmount(PARAM_FutureCurrency, PARAM_FutureNormalAmount, ((RegularFuturePay) agreement).getNormalAmount());
            } else if (agreement instanceof LimitedFuturePay) {
                // A null limit removes both the limit and the shared currency parameter.
                setSelectAmount(PARAM_FutureCurrency, PARAM_FutureAmountLimit, ((LimitedFuturePay) agreement).getAmountLimit());
                if (((LimitedFuturePay) agreement).getEndDate() != null)
                    setPrivateLongParameter(PARAM_FutureEndDate, ((LimitedFuturePay) agreement).getEndDate().getTime());
            } else {
                // Reached after the common fields have already been written to the token.
                throw new ArgumentException("Unknown FuturePay type");
            }
        } else {
            throw new ArgumentException("Null FuturePay object");
        }
    }

    /** Gets the <i>FuturePay</i> object that is in effect for
    * this transaction.
    * This may be either a <i>LimitedFuturePay</i> or a
    * <i>RegularFuturePay</i>. If there is no <i>FuturePay</i> object in effect,
    * null is returned.
    * @exception TokenParseException if the stored agreement is invalid
    * @return the <i>FuturePay</i> object used in dealing with future payments
    * for this purchase.
    * @see FuturePay
    */
    public FuturePay getFuturePay() throws TokenParseException {
        FuturePay result = null;
        if (hasParameter(PARAM_FutureType)) {
            // The type values match the codes the subclasses pass to FuturePay: 1 for regular, 2
            // for limited.
            short type = (short) getIntParameter(PARAM_FutureType);
            Date startDate = null;
            if (hasParameter(PARAM_FutureStartDate))
                startDate = new Date(getLongParameter(PARAM_FutureStartDate));
            int numPayments = 0;
            if (hasParameter(PARAM_FutureNoOfPayments))
                numPayments = getIntParameter(PARAM_FutureNoOfPayments);
            TimePeriod gap = null;
            // The interval is rebuilt only when both the unit and the multiplier are stored.
            if (hasParameter(PARAM_FutureIntervalUnit) && hasParameter(PARAM_FutureIntervalMult)) {
                try {
                    gap = new TimePeriod((short) getIntParameter(PARAM_FutureIntervalUnit), getIntParameter(PARAM_FutureIntervalMult));
                } catch (ArgumentException e) {
                    throw new TokenParseException(e, "Failed to get Future Payment");
                }
            }
            // Read without a presence check because setFuturePay always writes the option.
            short option = (short) getIntParameter(PARAM_FutureOption);
            // type 1: regular agreement, type 2: limited agreement
            if (type == FuturePay.TYPE_Regular) {
                CurrencyAmount initialAmount = null;
                CurrencyAmount normalAmount = null;
                if (hasParameter(PARAM_FutureInitialAmount))
                    initialAmount = getSelectAmount(PARAM_FutureCurrency, PARAM_FutureInitialAmount);

                if (hasParameter(PARAM_FutureNormalAmount))
                    normalAmount = getSelectAmount(PARAM_FutureCurrency, PARAM_FutureNormalAmount);
                try {
                    // The constructor validates again. Any rejection comes back as
                    // TokenParseException.
                    result = new RegularFuturePay(startDate, null, numPayments, gap, initialAmount, normalAmount, option);
                } catch (ArgumentException e) {
                    throw new TokenParseException(e, "Failed to get Future Payment");
                }
            } else if (type == FuturePay.TYPE_Limited) {
                CurrencyAmount amountLimit = null;
                Date endDate = null;
                if (hasParameter(PARAM_FutureEndDate))
                    endDate = new Date(getLongParameter(PARAM_FutureEndDate));
                if (hasParameter(PARAM_FutureAmountLimit))
                    amountLimit = getSelectAmount(PARAM_FutureCurrency, PARAM_FutureAmountLimit);
                try {
                    result = new LimitedFuturePay(startDate, null, numPayments, gap, amountLimit, endDate, null, option);
                } catch (ArgumentException e) {
                    throw new TokenParseException(e, "Failed to get Future Payment");
                }
            } else
                throw new TokenParseException("Unknown Future payment type");
        }
        return result;
    }
}
