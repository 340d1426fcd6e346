package com.torbetix.select.merchant.IIS;

import com.torbetix.core.ArgumentException;
import com.torbetix.protocols.http.HTTPURL;
import com.torbetix.protocols.http.URLParameters;
import com.torbetix.select.FuturePay;
import com.torbetix.select.PurchaseToken;
import com.torbetix.select.Select;
import com.torbetix.select.SelectCurrency;
import com.torbetix.select.SelectDefs;
import com.torbetix.select.SelectException;
import com.torbetix.util.Currency;
import com.torbetix.util.CurrencyAmount;
import com.torbetix.util.LongList;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;

/**
 * Collects purchase details through setters, then process builds a PurchaseToken and produce
 * returns the redirection URL or the raw token. Setters on this class do nothing but record an
 * error until init has succeeded.
 */
public class COMpurchase extends COMerror implements SelectDefs, COMdefs {

    /*
     * ---------------------------------------------------------------------------
     * Fields
     * ---------------------------------------------------------------------------
     */
    protected String	cartId = new String();
    protected String	shopperId = new String();
    /**
     * The value -1 marks "not set"; process rejects the purchase while instId is still -1.
     */
    protected int		instId = -1;
    /**
     * The value -1 marks "not set". Process treats both -1 and 0 as "no amount", which is only
     * allowed when a future pay is in use.
     */
    protected double	cost = -1;
    protected String	curISOcode = new String();
    protected LongList	accList = new LongList();
    /**
     * The value -1 means the token's own test mode default is kept, because process skips
     * setTestMode for -1.
     */
    protected int		testMode = -1;
    /**
     * Defaults to automatic authorisation; setAuthMode accepts only "A" or "E".
     */
    protected String	authMode = "A";

    protected String amountString = null;
    
    /**The purchase URL that the redirection link is built on*/
    protected HTTPURL link = null;
    /**Parameters of the purchase URL*/
    protected URLParameters linkparams = null;
	
    /**Whether the init method has been called yet*/
    protected boolean init = false;

    /**whether the process method has been called yet*/
    protected boolean processed = false;
    
    /**Authorisation VALIDITY Date Range*/
    protected long authValidFrom = 0;
    /**
     * Both bounds stay 0 until setValidDates parses them. Process still passes 0/0 to the token,
     * and the token decides whether that range is valid.
     */
    protected long authValidTo = 0;

    /**
     * At most one future pay is kept; calling the other use... method replaces it with a new
     * object of the other kind.
     */
    COMfuturePay futurePay = null;
    
    /**
     * This is the purchase token that is created by the process-method, and 
     * which will be used to produce the URL string later using the produce method
     */
    PurchaseToken purchase = null;
    
    /**
     * A list of name-value parameter pairs. They are set on the purchase token
     * when the process method creates it.
     */
    Hashtable purchParams = new Hashtable();

	/*---------------------------------------------------------------------------*
	 * Methods
	 *---------------------------------------------------------------------------*/

	/*===========================================================================
	 * init		-- initialise this instance
	 * produce	-- produce the redirection URL
	 * process	-- process the arguments and make a token
	 * 
	 * set...	-- set the parameter
	 * use...	-- tell a future pay object that you wish to use it for this object
	 * add...	-- put something into this object
	 *===========================================================================
	 */

	/**
	 * @param cost An amount of money, needing to be larger than zero, which 
	 * has to be paid by the client, double-precision.
	 */
	public void setAmount(double cost) {
		// Like every setter guarded by isInit, this is silently ignored apart from the recorded
		// error if init has not succeeded.
		if (!isInit()) return;
		this.cost = cost;
	}

	/**
	 * @param curISOcode A String representing the ISO code of the currency
	 * which is used for the cost
	 */
	public void setCurrencyISOCode(String curISOcode) {
		if (!isInit()) return;
		this.curISOcode = curISOcode;
	}

	/**
	 * @param instId A value representing the unique installation ID.
	 */
	public void setInstallationId(int instId) {
		if (!isInit()) return;
		this.instId = instId;
	}

	/**
	 * Sets the test mode that is passed on to the purchase token. If it is
	 * never set, the token's own default is used.
	 * 
	 * @param testMode The test mode value
	 */
	public void setTestMode(int testMode) {
		if (!isInit()) return;
		this.testMode = testMode;
	}

	/**The cart ID of this purchase. The process method joins it with the
	 * shopper ID as "cartId-shopperId" to form the purchase reference.
	 * 
	 * @param cartId The cart ID
	 */
	public void setCartId(String cartId) {
		if (!isInit()) return;
		this.cartId = cartId;
	}

	/**The shopper ID of this purchase. The process method appends it to the
	 * cart ID as "cartId-shopperId" to form the purchase reference.
	 * 
	 * @param shopperId The shopper ID
	 */
	public void setShopperId(String shopperId) {
		if (!isInit()) return;
		this.shopperId = shopperId;
	}

	/** The details of the shopper you are dealing with.
	 * 
	 * The postcode, child of postcode=
	 */
	public void setPostalCode(String postcode) {
		if (!isInit()) return;
		// The shopper detail setters write straight into the URL parameters rather than the token,
		// so they need linkparams, which only exists after init.
		this.linkparams.setValue("postcode", postcode);
	}

	/** The details of the shopper you are dealing with.
	 * 
	 * The postcode, child of postcode=
	 */
	public void setPostcode(String postcode) {
		setPostalCode(postcode);
	}

	/** Sets the shopper's name.
	 * 
	 * The name, child of name=
	 */
	public void setName(String name) {
		if (!isInit()) return;
		this.linkparams.setValue("name", name);
	}

	/** The details of the shopper you are dealing with.
	 * 
	 * The address, child of address=
	 */
	public void setAddress(String address) {
		if (!isInit()) return;
		this.linkparams.setValue("address", address);
	}

	/** The details of the shopper you are dealing with.
	 * 
	 * The telephone, child of tel=
	 */
	public void setTelephone(String tel) {
		if (!isInit()) return;
		this.linkparams.setValue("tel", tel);
	}

	/** The details of the shopper you are dealing with.
	 * 
	 * The fax, child of fax=
	 */
	public void setFax(String fax) {
		if (!isInit()) return;
		this.linkparams.setValue("fax", fax);
	}

	/** The details of the shopper you are dealing with.
	 * 
	 * The email, child of email=
	 */
	public void setEmail(String email) {
		if (!isInit()) return;
		this.linkparams.setValue("email", email);
	}

	/** This sets the date and time range over which the payment is valid.
	 * It is formatted as  yyyy-MM-dd/HH:mm:ss .
	 * 
	 * @param authValidFrom Date/time this payment was issued. Format  yyyy-MM-dd/HH:mm:ss 
	 * @param authValidTo Last time this payment is valid. Format 2001-10-25/13:15:10
	 */
	public void setValidDates (String authValidFrom, String authValidTo)  {
		try {
			// The cast relies on DateFormat.getInstance returning a SimpleDateFormat. The pattern
			// is then replaced, so the locale's default pattern is never used.
			SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getInstance();
			sdf.applyPattern ("yyyy-MM-dd/HH:mm:ss");
			// Strict parsing rejects out-of-range fields, for example month 13, instead of rolling
			// them over into the next year.
			sdf.setLenient (false);
			Date fromDate = sdf.parse(authValidFrom);
			Date toDate = sdf.parse(authValidTo);
			// Values are milliseconds since the epoch, read in the default time zone. If either
			// string fails to parse, neither bound is changed.
			this.authValidFrom = fromDate.getTime();
			this.authValidTo = toDate.getTime();
		} catch (ParseException pe) {
			// This method does not check isInit. A format error recorded here makes a later
			// process call return false at once.
			addError (HAD_ERROR, "Date and time must be specified in following format: yyyy-mm-dd/HH:MM:SS");
		}
	}

	/**Adds a MerchantAccount to the list of merchant accounts which are used to
	 * process the payment. If you do not add any accounts, no list is set on
	 * the purchase token.
	 *
	 * @param accountId The merchant account ID.
	 */
	public void addMerchantAccountID (long accountId) {
		if (!isInit()) return;
		this.accList.append(accountId);
	}

	/**Creates an empty purchase. Call init before setting anything on it.
	 */
	public COMpurchase() {
	}

	/**You should call this method first.
	 * @param link The URL which is used to make the connection to the WPLibrary. If you set this
	 * as null, then it will use the default one. 
	 * @return boolean Whether it initialised correctly. If this is false, then you should
	 * check getErrors() to see what happened.
	 */
	public boolean init (String link) {
		boolean ok = true;
		
		// An empty string is treated like null and falls back to the "purchaseURL" property.
		if ( (link==null) || (link.length()==0) )
		try {
			link = Select.getProperty ("purchaseURL");
		} catch (SelectException se) {
			addError(HAD_ERROR, "Unable to get purchase URL"+"from select.properties :"+
					exceptionToString(se));
			link = null;
			ok = false;
		}
		
		if (ok) {
			try {
				// When ok is true here, link is either the caller's value or the value read from
				// the property.
				this.link = new HTTPURL (link);
				linkparams = this.link.getParameters();
			} catch (ArgumentException ae) {
				addError (HAD_ERROR, "Cannot create url for "+link+"!");
				ok = false;
			}
		}
	
		// Calling init again resets the flag from this attempt, so a failed re-init disables every
		// setter.
		this.init = ok;
		return ok;
	}

	/** Whether to automatically authorise or to take an order and manually
	 * authorise later.
	 * @param al Either "A" (automatic) or "E" (order only)
	 */
	public void setAuthMode(String al) {
		if (!isInit()) return;
		// The comparison is case-sensitive, so "a" is rejected. A null argument throws
		// NullPointerException.
		if((al.equals("A")) || (al.equals("E"))) {
			authMode = al;
		} else {
			this.addError(HAD_ERROR, "Invalid auth-mode: "+al);
		}
	}

	/**
	 * Specifies the countryISOCode of the user.
	 * @param countryISOCode The country code of the shopper, child of country=
	 */
	public void setCountryISOCode (String countryISOCode) {
		if (!isInit()) return;
		this.linkparams.setValue("country", countryISOCode);
	}

    /**
     * Uses a regular future pay for this purchase, creating one unless a regular
     * future pay is already in use.
     * @return The future pay object. Fill up the parameters which you are interested in;
     * the process method includes it into the token.
     */
    public COMfuturePay useRegularFuturePay() {
    	// A repeat call for the same kind returns the existing object and keeps the parameters
    	// already set on it.
    	if (futurePay==null || !(futurePay instanceof COMregularFuturePay))
    		futurePay = new COMregularFuturePay (this);
		return futurePay;
    }

    /**
     * Uses a limited future pay for this purchase, creating one unless a limited
     * future pay is already in use.
     * @return The future pay object. Fill up the parameters which you are interested in;
     * the process method includes it into the token.
     */
    public COMfuturePay useLimitedFuturePay() {
		if (futurePay==null || !(futurePay instanceof COMlimitedFuturePay))
			futurePay = new COMlimitedFuturePay (this);
		return futurePay;
    }

    /**Creates the URL string, based on your arguments thus far. The process
     * method must have been called first. Same as produce(true).
     * @return String The properly formatted URL including all of the purchase 
     * arguments.
     */
   public String produce () {
   	return produce (true);
   }

	/**Returns either the purchase URL including the purchase token, or only
	 * the raw purchase token. The process method must have been called first.
	 * @param redirect true for the full URL, false for the raw purchase token
	 * @return String the URL or token, or null on failure.
	 */
	public String produce (boolean redirect) {
		String result = null;
		if (processed) {
			if (redirect) {
				// The URL already carries the "purchase" parameter that process stored in
				// linkparams, so it must follow a successful process.
				result = link.produce();
			} else {
				try {
					result = purchase.produce();
				} catch (SelectException se) {
					this.addError(HAD_ERROR, "Problem getting raw purchase token");
					result = null;
				}
			}
		} else {
			addError(HAD_ERROR,"You must call the 'process' method before calling 'produce'");
		}
		return result;
	}

	private boolean isInit() {
		// This records one error on every guarded call made before init, which also blocks process
		// through hadError.
		if (!init) addError(HAD_ERROR,"You must call init first!");
		return init;
	}

	/**An optional piece of text which explains to the shopper what it is they 
	 * are buying.
	 */
	public void setDescription(String description) {
		if (!isInit()) return;
		this.linkparams.setValue("desc", description);
	}

	/**This method creates the <b>purchase token</b> and saves it, and all of the
	 * optional parameters. It raises errors as necessary, and returns false for 
	 * failure. After this method is called, then you can call produce to build the
	 * URL string.
	 * @return true Whether the creation of the URL string is successful. You should 
	 * test whether this method is true before you call produce.
	 */
	public boolean process () {
		// Any error recorded earlier, from a setter, setValidDates or a future pay, makes process
		// fail without adding any message.
		if (this.isInit() && !hadError()) {
			// With only one ID set, the reference still contains the dash; for example cartId "42"
			// with no shopper ID gives "42-".
			String reference = cartId + "-" + shopperId;

			boolean ok = true;
			if (instId==-1) {
				this.addError(HAD_ERROR, "No installation ID specified!");
				ok = false;
			}
	
			// Only fails when both IDs are empty; one of them is enough.
			if ( (cartId.length()==0) && (shopperId.length() == 0)) {
				this.addError(HAD_ERROR,"No cart ID and/or shopper ID specified!");
				ok = false;
			}
	
			// Exact comparisons against the sentinel values. A negative amount other than -1 is
			// not rejected here and is left to CurrencyAmount.
			if ( (cost==-1) || (cost==0) ) {
				if (futurePay==null) {
					//They must have an initial payment if they haven't specified a future-pay
					this.addError(HAD_ERROR, "No amount has been specified!");
					ok = false;
				}
			}
	
			if (curISOcode.length()==0) {
				this.addError (HAD_ERROR,"Currency has not been specified!");
				ok = false;
			}
	
			if (ok) {
				try {
					// The currency lookup signals an unknown code through
					// MissingResourceException, which is caught below.
					Currency cur = SelectCurrency.getInstanceByISOCode(this.curISOcode);
	
						CurrencyAmount amt = new CurrencyAmount ((this.cost==-1) ? 0 : this.cost, cur);
						purchase = new PurchaseToken (instId, amt, reference);
						purchase.setAuthorisationMode(authMode);
	
						if (accList.size() > 0) { 
							purchase.setMerchantAccountIDList(accList);
						}
	
						if (testMode != -1) purchase.setTestMode(testMode);
	
						if (futurePay!=null) {
							// The future pay reports its own errors into this object's error list
							// and gives null, which fails the purchase.
							FuturePay generatedFuturePay = futurePay.process (cur);
							if (generatedFuturePay!=null) purchase.setFuturePay (generatedFuturePay);
							else ok = false;
						}
						
						//Check the time range
						if (!this.hadError()) {
							purchase.setAuthValidTime (this.authValidFrom, this.authValidTo);
							// The validity result is only read when the check ran, and it sets ok
							// to false here.
							if (!purchase.isAuthValidTime()) {
								ok = false;
								this.addError (HAD_ERROR, "Time range for purchase is invalid");
							}
						}
						
						//Add all of the parameters
						try {
							// Hashtable enumeration order is unspecified, so parameters reach the
							// token in no fixed order.
							Enumeration e = this.purchParams.keys();
							while (e.hasMoreElements()) {
								String param = (String)e.nextElement();
								String value = (String)this.purchParams.get(param);
								purchase.setParameter (param, value);
							}
						} catch (ArgumentException ae) {
							this.addError(HAD_ERROR, "Error adding parameter: "+this.exceptionToString(ae));
							ok = false;
						}
	
						// Guarded by hadError, so a failed time range or parameter stops the token
						// from being put into the URL, and produce then refuses because processed
						// is false.
						if (!this.hadError()) this.linkparams.setValue ("purchase", purchase.produce());
					
				} catch (MissingResourceException mre) {
					this.addError (HAD_ERROR, "Invalid currency code!");
					ok = false;
				} catch (ArgumentException ae) {
					this.addError (HAD_ERROR, "Invalid argument for creation of CurrencyAmount!");
					ok = false;
				} catch (SelectException se) {
					addError (HAD_ERROR, "SelectException thrown during creation of purchaseToken - incorrect instId or uninitialised installation?");
					ok = false;
				}
			}

			// Process can be called again; a later failure clears processed, so produce then
			// refuses.
			processed = ok;
			return ok;
		}
	
		return false;
	}
	
	/**Sets a parameter for this purchase. It is set on the purchase token
	 * when the process method creates it.
	 * @param parameter The name of the parameter. If you have already set it, the 
	 * previous setting will be overwritten.
	 * @param value The value which you want to set it to. 
	 */
	public void setParameter (String parameter, String value) {
		// This method does not check isInit. A null parameter or value throws NullPointerException
		// from Hashtable.
		this.purchParams.put (parameter, value);
	}
	
}
