package com.torbetix.select;

/**
 * Definitions of Select XML Data Objects
 * @version $Revision: 1.166 $
 */
public interface SelectDefs {
  /** RCS revision string */
  public static final String RCS_REVISION = "$Revision: 1.166 $";


  // GENERIC LIST ENTRIES
  /** name of mandatory flag */
  public static final String SEL_mandatory = "_mandatory";

  // GENERIC TAGS
  /** type of account */
  public static final String SEL_accType = "accType";
  /** Account progress status */
  public static final String SEL_accProgStatus = "accountProgressStatus";
  /** account id */
  public static final String SEL_accId = "accId";
  /** acquirer */
  public static final String SEL_acquirer = "acquirer";
  /** company/merchant address */
  public static final String SEL_address = "address";
  /** max length of address */
  public static final int SEL_address_len = 255;
  /** flag for terms and condition */
  public static final String SEL_agreed = "agreed";
  /** flag for rates are up to date */
  public static final String SEL_allRatesCurrent = "allRatesCurrent";
  /** transaction amount */
  public static final String SEL_amount = "amount";
  /** transaction amount in int e.g. 100 = 1.00 */
  public static final String SEL_amountString = "amountString";
  /** analysis format */
  public static final String SEL_analysisFormat = "analysisFormat";
  /** prefixed with _ on assoc comp forms */
  public static final String SEL_assComp = "assComp_";
  /** authorisation amount */
  public static final String SEL_authAmount = "authAmount";
  /** authorisation amount in int e.g. 100 = 1.00 */
  public static final String SEL_authAmountString = "authAmountString";
  /** authorisation cost, currency converted */
  public static final String SEL_authCost = "authCost";
  /** authorisation code */
  public static final String SEL_authCode = "authCode";
  /** authorisation currency code ISO 4217, ONLY for Select purposes, NOT TorbeTix */
  public static final String SEL_authCurrency = "authCurrency";
  /** authorisation mode */
  public static final String SEL_authMode = "authMode";
  /** authorisation message returned from torbetix gateway */
  public static final String SEL_authMsg = "authMsg";
  /** authorisation override flag */
  public static final String SEL_authOverride = "authOverride";
  /** authorisation Password */
  public static final String SEL_authPW = "authPW";
  /** authorisation password length */
  public static final int SEL_authPW_len = 20;
  /** authorisation status */
  public static final String SEL_authStatus = "authStatus";
  /** authorisation valid from */
  public static final String SEL_authValidFrom = "authValidFrom";
  /** authorisation valid to */
  public static final String SEL_authValidTo = "authValidTo";
  /** torbetix authorisation country check */
  public static final String SEL_countryMatch = "countryMatch";
  /** terminalVersion version of iSelect Client  */
  public static final String SEL_terminalVersion = "terminalVersion";
  /** currency to convert amount to */
  public static final String SEL_baseCurrency = "baseCurrency";
  /** banner */
  public static final String SEL_banner = "banner";
  /** bank MSC **/
  public static final String SEL_bankMSC = "bankMSC";
  /** check box to make deposit**/
  public static final String SEL_makeDeposit = "makeDeposit";
  /** batch delivery confirmation check **/
  public static final String SEL_batchDelivConfirmChk = "batchDelivConfirmChk";
  /** batch name in bank file**/
  public static final String SEL_batchName = "batchName";
  /** bankDebitMSC MSC for Maestro and Visa Electron**/
  public static final String SEL_bankDebitMSC = "bankDebitMSC";
  /** PceftSubsetid used to record pceft subsetid for settlemt transactions in the xml file. **/
  public static final String SEL_bPCEFTSubSet = "bPCEFTSubSet";
  /** legacy */
  public static final String SEL_buracclp = "bureauacclp";
  /** guaranteed amount based on bureau risk */
  public static final String SEL_bureauTradingLmt = "bureauTradingLmt";
  /** Interim Local trading limit */
  public static final String SEL_bureauTradLmt2 = "bureauTradLmt2";
  /** time in months for guarantee */
  public static final String SEL_bureauMnthsGuar = "GNInsuranceBand";
  /** MSC (Merchant Service charge) rate Torbetix */
  public static final String SEL_wpMSC = "wpMSC";
  /** MSC (Merchant Service charge) rate for debit card in Torbetix **/
  public static final String SEL_WPDebitMSC = "wpDebitMSC";
  /** MSC hybrid version **/
  public static final String SEL_formula = "formula";
  /**
   * Key string for the newer hybrid MSC formula, the counterpart of SEL_formula.
   */
  public static final String SEL_newFormula = "newFormula";
  /** AMEX MSC hybrid version **/
  public static final String SEL_amexWPMSC = "amexWPMSC";
  /** AMEX MSC hybrid version **/
  public static final String SEL_amexBankMSC = "amexBankMSC";
  /** callback password */
  public static final String SEL_callbackPW = "callbackPW";
  /** callback password length */
  public static final int SEL_callbackPW_len = 20;
  /** card expiry month */
  public static final String SEL_cardExpMonth = "cardExpMonth";
  /** card expiry year */
  public static final String SEL_cardExpYear = "cardExpYear";
  /** card issue number e.g. Maestro */
  public static final String SEL_cardIssueNo = "cardIssueNo";
  /** card name */
  public static final String SEL_cardName = "cardName";
  /** card name length */
  public static final int SEL_cardName_len = 40;
  /** card number */
  public static final String SEL_cardNo = "cardNo";
  /** card start month e.g. Switch */
  public static final String SEL_cardStartMonth = "cardStartMonth";
  /** card start year e.g. Switch */
  public static final String SEL_cardStartYear = "cardStartYear";
  /** card type e.g. VISA, AMEX .. */
  public static final String SEL_cardType = "cardType";
  /** cartid */
  public static final String SEL_cartId = "cartId";
  /** cart id length */
  public static final int SEL_cartId_len = 255;
  /** MD5 challenge */
  public static final String SEL_challenge = "challenge";
  /** MD5 challenge question */
  public static final String SEL_challQuestion = "challengeQuestion";
  /** MD5 challenge question, temporary new value on change credentials */
  public static final String SEL_challQuestionNew = "challengeQuestionNew";
  /** MD5 challenge answer, temporary new value on change credentials */
  public static final String SEL_challengeNew = "challengeNew";
  /** challenge length */
  public static final int SEL_challenge_len = 20;
  /** challenge question length */
  public static final int SEL_challQuestion_len = 40;
  /** company id */
  public static final String SEL_coId = "coId";
  /** company email */
  public static final String SEL_compEmail = "compEmail";
  /** hyperlink between companies */
  public static final String SEL_compLink = "companyLink";
  /** Company progress status */
  public static final String SEL_compProgStatus = "companyProgressStatus";
  /** company select merchant email check ok? */
  public static final String SEL_chkCompEmail = "chkCompEmail";
  /** company support email */
  public static final String SEL_compSupportEmail = "compSupportEmail";
  /** company support email check ok? */
  public static final String SEL_chkCompSupportEmail = "chkCompSupportEmail";
  /** invalid emails check */
  public static final String SEL_chkInvalidEmails = "chkInvalidEmails";
  /** company name */
  public static final String SEL_compName = "compName";
  /** company name  check ok? */
  public static final String SEL_chkCompName = "chkCompName";
  /** cost, without currency conversion.  ASSUME multiples of one hundredth unit of currency */
  public static final String SEL_cost = "cost";
  /** coType */
  public static final String SEL_coType = "coType";
  /** country */
  public static final String SEL_country = "country";
  /** country of selectbackoffice relationship management */
  public static final String SEL_country2 = "country2";
  /** country string e.g. UK. US, ... */
  public static final String SEL_countryString = "countryString";
  /** currency */
  public static final String SEL_currency = "currency";
  /** merchant deposit bank credit cut off time */
  public static final String SEL_creditCut = "creditCut";
  /** merchant percentage limit */
  public static final String SEL_creditPercentUpper = "creditPercentUpperLimit";
  /** merchant percentage lower limit */
  public static final String SEL_creditPercentLower = "creditPercentLowerLimit";
  /** customer id */
  public static final String SEL_custId = "custId";
  /** value to determine date of MPIA balance */
  public static final String SEL_MPIABalDate = "MPIABalDate";
  /** value to determine to date of MPIA balance */
  public static final String SEL_MPIABalToAmount = "MPIABalToAmount";
  /** DBReload Flag */
  public static final String SEL_DBReload = "DBReload";
  /** date and time */
  public static final String SEL_dateTime = "dateTime";
  /**
   * Key string for the daemon authorisation flag.
   */
  public static final String SEL_daemonAuth = "daemonAuth";
  /** merchant deposit bank debit cut off time */
  public static final String SEL_debitCut = "debitCut";
  /** merchant percentage limit for debit card**/
  public static final String SEL_debitPercentUpper = "debitPercentUpperLimit";
  /** merchant percentage lower limit for debit card**/
  public static final String SEL_debitPercentLower = "debitPercentLowerLimit";
  /** max limit for debit card transaction**/
  public static final String SEL_debitCardAmountUpper = "debitCardAmountUpperLimit";
  /** min limit for debit card transaction**/
  public static final String SEL_debitCardAmountLower = "debitCardAmountLowerLimit";
  /**
     description<br><br>
     refund transaction specific
  */
  public static final String SEL_desc = "desc";
  /** eftMachineNumber 3 chars 000-XXX **/
  public static final  String SEL_eftMachineNumber = "eftMachineNumber";
  /**
     description maximum length<br><br>
     refund transaction specific
  */
  public static final int SEL_desc_len = 255;
  /** email address */
  public static final String SEL_email = "email";
  /** email address length */
  public static final int SEL_email_len = 80;
  /** company estimated date of going live in account progress */
  public static final String SEL_estLiveDate = "estLiveDate";
  /** card expiry date */
  public static final String SEL_expiry = "expiry";
  /** used to explictly pass result of a get */
  public static final String SEL_explicitResult = "explicitResult";
  /** fax number */
  public static final String SEL_fax = "fax";
  /** maximum number of chars in fax */
  public static final int SEL_fax_len = 30;
  /** fixed contact */
  public static final String SEL_fixContact = "fixContact";
  /** goldMine id */
  public static final String SEL_goldMineId = "goldMineId";
  /** goldMine error from call */
  public static final String SEL_goldMineStatus = "goldMineStatus";
  /** time in millis to wait for goldMine */
  public static final String SEL_goldMineTimeoutMillis = "goldMineTimeoutMillis";
  /** greater refund */
  public static final String SEL_greaterRefund = "greaterRefund";
  /** guarantee from bureau */
  public static final String SEL_guarantee = "guarantee";
  /** guarantee limit calculation method */
  public static final String SEL_guaranteeFormula = "guaranteeFormula";
  /** guarantee limit */
  public static final String SEL_guaranteeLimitGBP = "guaranteeLimitGBP";
  /** guarantee limit check ok? */
  public static final String SEL_guaranteeLimitChk = "guaranteeLimitCheck";
  /** guarantee maximum limit */
  public static final String SEL_guaranMaxLmt = "guaranteeMaximumLimit";
  /** queued transaction (`all purchases'- successful or not) */
  public static final String SEL_gscAllPurchases = "gscAllPurchases";
  /** ignore account balance and process transaction anyway */
  public static final String SEL_ignoreBalance = "ignoreBalance";
  /** merchant guarantee to send to Torbetix gateway */
  public static final String SEL_merchantGuaranteeR = "merchantGuaranteeR";
  /** torbetix response of merchant guarantee */
  public static final String SEL_merchantGuaranteeA = "merchantGuaranteeA";
  /** guarantee to the shopper **/
  public static final String SEL_shopperGuarantee = "shopperGuarantee";
  /** reason for refund **/
  public static final String SEL_refundReason = "refundReason";
  /** change limit of account */
  public static final String SEL_accLimit = "accLimit";
  /** account minimum limit */
  public static final String SEL_accountMinLmt = "accountMinLmt";
  /** CPPurchase Lower Limit */
  public static final String SEL_CPPurchaseLowerLimit = "CPPurchaseLowerLimit";
  /** settle limit check change enabled */
  public static final String SEL_settleLimitChk = "settleLimitChk";
  /** settle limit */
  public static final String SEL_settleLimit = "settleLimit";
  /** FQDN */
  public static final String SEL_host = "host";
  /** hourly flag */
  public static final String SEL_hourly = "hourly";
  /** info password */
  public static final String SEL_infoPW = "infoPW";
  /** info password length */
  public static final int SEL_infoPW_len = 20;
  /** installation contact */
  public static final String SEL_installation = "installation";
  /** Installation id of iSelect client */
  public static final String SEL_instId = "instId";
  /** invoice email */
  public static final String SEL_invoiceEmail = "invoiceEmail";
  /** End year for Insurance Renewal batches*/
  public static final String SEL_IREndYear = "irEndYear" ;
  /** End month for Insurance Renewal batches*/
  public static final String SEL_IREndMonth = "irEndMonth" ;
  /** End day for Insurance Renewal batches*/
  public static final String SEL_IREndDay = "irEndDay" ;
  /** End date for Insurance Renewal batches*/
  public static final String SEL_IREndDate = "irEndDate" ;
  /** Start year for Insurance Renewal batches*/
  public static final String SEL_IRStartYear = "irStartYear" ;
  /** Start month for Insurance Renewal batches*/
  public static final String SEL_IRStartMonth = "irStartMonth" ;
  /** Start day for Insurance Renewal batches*/
  public static final String SEL_IRStartDay = "irStartDay" ;
  /** Start Date for Insurance Renewal batches*/
  public static final String SEL_IRStartDate = "irStartDate" ;
  /** ISO 3166 code*/
  public static final String SEL_isocode = "isocode";
  /** is static */
  public static final String SEL_isStatic = "isStatic";
  /** jersey merchantid*/
  public static final String SEL_jerseyMerchId = "jerseyMerchId";
  /** jersey transactionid */
  public static final String SEL_jerseyTransId = "jerseyTransId";
  /** generic key string */
  public static final String SEL_key = "key";
  /** reply message with password key-only exclusively cardServ */
  public static final String SEL_keyResp = "keyResp";
  /** lang param between client and gateway to configure Select XML response such as locale messages */
  public static final String SEL_lang = "lang";
  /** linked agreed accID prefAccId is LEFT side of link, linkAcc RIGHT */
  public static final String SEL_linkAcc = "linkAcc";
  /** readable translated result */
  public static final String SEL_literalResult = "literalResult";
  /** live db */
  public static final String SEL_liveDB = "liveDB";
  /**
   * Key string for the TorbeTix company entry.
   */
  public static final String SEL_WPCompany = "WPCompany";
  /** merchant guarantee company account id */
  public static final String SEL_merchAccId = "merchAccId";
  /** merchant classification from bureau (guarantee companies) */
  public static final String SEL_merchClassif = "merchClassif";
  /** merchant receipt */
  public static final String SEL_merchReceipt = "merchReceipt";
  /** message to customer e.g. demo terminal */
  public static final String SEL_message = "message";
  /** external mode, e.g. TORBETIX:PURCHASE:AUTH_ONLY etc */
  public static final String SEL_mode = "mode";
  /** external mode2, e.g. AUTH_ONLY etc */
  public static final String SEL_mode2 = "mode2";
  /** user name */
  public static final String SEL_name = "name";
  /** name length */
  public static final int SEL_name_len = 40;
  /** Whether or not the account is set to bill Merchants */
  public static final String SEL_NWAMBillMerchant = "NWAMBillMerchant";
  /**
   * This is used to determine number of idle merchants
   */
  public static final String SEL_numMerch = "numberMerchants";
  /** override the existing auth version */
  public static final String SEL_overrideAuthVersion = "overrideAuthVersion";
  /** iSelect outTerm fields - outgoing address of terminal */
  public static final String SEL_outTermAdd = "outTermAdd";
  /** iSelect outTerm fields - ISO 18245 card cat */
  public static final String SEL_outTermCardCat = "outTermCardCat";
  /** iSelect outTerm fields - ISO 4217 curr code */
  public static final String SEL_outTermCurrCde = "outTermCurrCode";
  /** iSelect outTerm fields - outlet/event no */
  public static final String SEL_outTermOutletNo = "outTermOutletNo";
  /** iSelect outTerm fields - terminal no */
  public static final String SEL_outTermTermNo = "outTermTermNo";
  /** iSelect outTerm fields - external company */
  public static final String SEL_outTermExtCompNo = "outTermExtCompNo";
  /** iSelect outTerm fields - external action */
  public static final String SEL_outTermAction = "outTermAction";
    /** account id of account receiving pay in */
  public static final String SEL_payinAccountId = "payinAccountId";
  /** amount of pay in */
  public static final String SEL_payinAmount = "payinAmount";
  /** payment method */
  public static final String SEL_paymentMethod = "paymentMethod";
  /** connections mapped min */
  public static final String SEL_minAccId = "minAccId";
  /** connections mapped max */
  public static final String SEL_maxAccId = "maxAccId";
  /** MSC (Merchant Service charge) rate */
  public static final String SEL_msc = "msc";
  /** multiple of */
  public static final String SEL_multiple = "multiple";
  /** e.g. Hotels */
  public static final String SEL_outPreAuthAmt = "outPreAuthAmt";
  /** extra parameters in hash string */
  public static final String SEL_param = "param";
  /** password */
  public static final String SEL_password = "password";
  /** torbetix password length */
  public static final  int SEL_password_len = 12;
  /** password new, temporary new on change credentials */
  public static final String SEL_passwordNew = "passwordNew";
  /** transaction id of first underlying PCEFT/EFT SALE, copy from AuthCode */
  public static final String SEL_pceftTransId1 = "pceftTransId1";
  /** optional transaction id of second which receiptId is cross referenced */
  public static final String SEL_pceftTransId2 = "pceftTransId2";
  /** optional transaction id of third which receiptId is cross referenced */
  public static final String SEL_pceftTransId3 = "pceftTransId3";
  /** comma seperated values transaction id */
  public static final String SEL_pceftTransComm = "pceftTransComm";
  /** postcode */
  public static final String SEL_postcode = "postcode";
  /** postcode length */
  public static final  int SEL_postcode_len = 12;
  /**
   * Prefix for post-authorisation keys; the trailing underscore means a suffix is appended to form
   * the full key.
   */
  public static final String SEL_postAuth = "POSTAUTH_";
  /**
   * Prefix for post-authorisation type keys, completed with an appended suffix the same way as
   * SEL_postAuth.
   */
  public static final String SEL_postAuthType = "POSTAUTHTYPE_";
  /** Pre-Auth Amount - set when in Pre-Auth mode */
  public static final String SEL_preAuth = "preAuth";
  /** purchase element */
  public static final String SEL_purchase = "purchase";
  /** cost, without currency conversion.  ASSUME multiples of one hundredth unit of currency */
  public static final String SEL_purchaseAmount = "cost";
  /** purchase type e.g. Instant, timed, nextday */
  public static final String SEL_purchaseType = "purchaseType";
  /** user's purchase URL after return from transient page */
  public static final String SEL_purchaseURL = "purchaseURL";
  /** user's purchase URL after return from transient page */
  public static final String SEL_purchaseUrl = "purchaseURL";
  /** purchase MSC */
  public static final String SEL_purchaseMSC = "purchaseMSC";
  /** rate date */
  public static final String SEL_rateDateMillis = "rateDateMillis";
  /** rate date */
  public static final String SEL_rateDateString = "rateDateString";
  /** human readable authorisation code */
  public static final String SEL_rawAuthCode = "rawAuthCode";
  /** human readable authorisation message */
  public static final String SEL_rawAuthMessage = "rawAuthMessage";
  /** refund amount in refund command or report */
  public static final String SEL_refundAmount = "refundAmount";
  /** authentication realm */
  public static final String SEL_realm = "realm";
  /** reAuthorise */
  public static final String SEL_reAuth = "reAuth";
  /** purchase receipt */
  public static final String SEL_receipt = "receipt";
  /** refund request */
  public static final String SEL_refund = "refund";
  /** result file */
  public static final String SEL_resultFile = "resultFile";
  /** refundMSC decides use of AMEX OR MSC */
  public static final String SEL_refundMSC = "refundMSC";
  /** search string */
  public static final String SEL_searchString = "searchString";
  /** search type */
  public static final String SEL_searchType = "searchType";
  /** see OSC bank file */
  public static final String SEL_seen = "seen";
  /** transaction id of select transaction in iSelect DB */
  public static final String SEL_selectTransId = "selectTransId";
  /** settle type 1 for new chargebacks, 2 for fraud */
  public static final String SEL_settleType = "settleType";
  /** used to partial cost, without currency conversion.  ASSUME multiples of one hundredth unit of currency */
  public static final String SEL_settleCost = "settleCost";
  /** settle date MMMyyyy */
  public static final String SEL_settleDate = "settleDate";
  /** settle email */
  public static final String SEL_settleEmail = "settleEmail";
  /** settle country code ISO 3166 */
  public static final String SEL_country_code = "country";
  /** settle currency code ISO 4217 */
  public static final String SEL_curr_code = "curency";
  /** settle start date in one day window */
  public static final String SEL_settleStartDate = "settleStartDate";
  /** settle end date in one day window */
  public static final String SEL_settleEndDate = "settleEndDate";
  /** select transaction id of chargeback to be settled in iSelect DB */
  public static final String SEL_settleTransId = "settleTransId";
  /** settle address length */
  public static final int SEL_settle_len = 80;
  /** settlement date difference highlight value */
  public static final String SEL_settlementDateDiffDays = "settlementDateDiffDays";
  /**
   * Key string for the pay on account flag.
   */
  public static final String SEL_payOnAccount = "payOnAccount";
  /**
   * Key string for the amount paid on account.
   */
  public static final String SEL_payAmount = "payAmount";
  /** Standard Industry Code */
  public static final String SEL_sicCode = "sicCode";
  /**
   * Key string for a generic start date.
   */
  public static final String SEL_startDate = "startDate";
  /** transaction status */
  public static final String SEL_status = "statusCode";
  /**
   * Secondary status code key, kept apart from SEL_status ("statusCode").
   */
  public static final String SEL_status2 = "statusCode2";
  /** stat end year */
  public static final String SEL_statEndYear = "statEndYear";
  /** stat end month */
  public static final String SEL_statEndMonth = "statEndMonth";
  /** stat end day */
  public static final String SEL_statEndDay = "statEndDay";
  /** stat end Date */
  public static final String SEL_statEndDate = "statEndDate";
  /** stat end hour */
  public static final String SEL_statEndHour = "statEndHour";
  /** stat end min */
  public static final String SEL_statEndMin = "statEndMin";
  /** stat end sec */
  public static final String SEL_statEndSec = "statEndSec";
  /** stat start year */
  public static final String SEL_statStartYear = "statStartYear";
  /** stat start month */
  public static final String SEL_statStartMonth = "statStartMonth";
  /** stat start day */
  public static final String SEL_statStartDay = "statStartDay";
  /** stat start Date */
  public static final String SEL_statStartDate = "statStartDate";
  /** stat start hour */
  public static final String SEL_statStartHour = "statStartHour";
  /** stat start min */
  public static final String SEL_statStartMin = "statStartMin";
  /** stat start sec */
  public static final String SEL_statStartSec = "statStartSec";
  /** account id statistics are to be generated for */
  public static final String SEL_statAccId = "statAccId";
  /** reference to user's requesting statistic */
  public static final String SEL_statFormat = "statFormat";
  /** xml */
  public static final String SEL_columnConfig   = "columnConfig";
  /** name in email format table */
  public static final String SEL_columnConfigName   = "columnConfigName";
  /** whether transactions should also be returned with email */
  public static final String SEL_statIncludeTrans = "statIncludeTrans";
  /** period statistics should be generated over */
  public static final String SEL_emailTimeItem = "emailTimeItem";
  /** format statistics should be generated in */
  public static final String SEL_emailFormat = "emailFormat";
  /** period statistics should be generated over */
  public static final String SEL_statTimeItem = "statTimeItem";
  /** whether email has been enabled */
  public static final String SEL_emailEnabled = "emailEnabled";
  /** whether transactions should also be returned with email */
  public static final String SEL_emailIncludeTrans = "emailIncludeTrans";
  /**
   * Name of the email configuration entry, paired with SEL_columnConfigName.
   */
  public static final String SEL_emailConfigName   = "emailConfigName";
  /** whether account is under strategic management */
  public static final String SEL_strategic = "strategic";
  /**
     "1" for substitute event, absent otherwise
  */
  public static final String SEL_subst = "subst";
  /** substitution configuration e.g. GREAT_BRITAIN_TAX_TABLE.xml */
  public static final String SEL_substMsg = "substMsg";
  /** generic id within substitution message */
  public static final String SEL_substDisp = "substDisp";
  /** cardtypes file if more than one cardtype per pip */
  public static final String SEL_cardTypes = "cardTypes";
  /** config */
  public static final String SEL_config = "config";
  /** used to highlight fields for processUserData */
  public static final String SEL_subsTag = "WPDISPLAY";
  /** tax ref */
  public static final String SEL_taxref = "taxref";
  /** telephone */
  public static final String SEL_tel = "tel";
  /** maximum number of chars in tel */
  public static final int SEL_tel_len = 30;
  /** mode for testing */
  public static final String SEL_testMode = "testMode";
  /** token */
  public static final String SEL_token = "token";
  /** local trading limit */
  public static final String SEL_tradingLimit = "tradingLimit";
  /** transaction bank */
  public static final String SEL_transBank = "transBank";
  /** transaction id of chargeback to be settled */
  public static final String SEL_transId = "transId";
  /** optional customer based transaction identifier, if available, displayed in custom attribute format */
  public static final String SEL_transIdCust = "transIdCust";
  /** ISO 4217 transaction currency */
  public static final String SEL_transCurr = "transCurrency";
  /** transaction order e.g. last */
  public static final String SEL_transOrder = "transOrder";
  /** transaction replay on day */
  public static final String SEL_transRepDay = "transRepDay";
  /** transaction replay on month */
  public static final String SEL_transRepMonth = "transRepMonth";
    /** transaction replay on year */
  public static final String SEL_transRepYear = "transRepYear";
  /** transaction status */
  public static final String SEL_transStatus = "transStatus";
  /** transaction date and time */
  public static final String SEL_transTime = "transTime";
  /** transaction type */
  public static final String SEL_transType = "transType";
  /** unit e.g. GBP, USD */
  public static final String SEL_unit = "unit";
  /** upper */
  public static final String SEL_upper = "upper";
  /** url */
  public static final String SEL_url = "url";
  /**
   * Username
   */
  public static final String SEL_username = "username";
  /**
   * maximum number of chars in username
   */
  public static final int SEL_username_len = 21;
  /** username new, temporary new on change credentials */
  public static final String SEL_usernameNew = "usernameNew";
  /** generic flag for storeid in select data objects */
  public static final String SEL_storeid = "storeid";

  // batch comment text
  public static final String WCC_batch_commentText = "AddBatchComments";

  /**
   * The keys from here to SEL_acquirerType describe terminals, acquirers, account and company
   * progress. Each constant's value is the element name itself.
   */
  public static final String SEL_publicURL = "publicURL";
  /**
   * Key string for the EFT merchant id.
   */
  public static final String SEL_EFTMerchantId = "EFTMerchantId";
  /**
   * Key string for the acquirer currency id.
   */
  public static final String SEL_acqCurrId     = "acqCurrId";
  /**
   * Key string for the settlement currency id.
   */
  public static final String SEL_settCurrId    = "settCurrId";
  /**
   * Key string for the terminal number.
   */
  public static final String SEL_terminalNo    = "terminalNo";
  /**
   * Key string for the outlet number.
   */
  public static final String SEL_outletNo      = "outletNo";
  /**
   * Key string for the company number.
   */
  public static final String SEL_companyNo     = "companyNo";
  /**
   * Key string for the bank id.
   */
  public static final String SEL_bankId        = "bankId";
  /**
   * Key string for the terminal card type.
   */
  public static final String SEL_termCardType  = "termCardType";
  /**
   * Key string for account progress.
   */
  public static final String SEL_accProgress = "accProgress";
  /**
   * Key string for the reason behind an account progress change.
   */
  public static final String SEL_accReasonProgress = "accReasonProgress";
  /**
   * Key string for the company agreement.
   */
  public static final String SEL_compAgreement = "compAgreement";
  /**
   * Key string for company progress.
   */
  public static final String SEL_compProgress = "compProgress";
  /**
   * Key string for the reason behind a company progress change.
   */
  public static final String SEL_compReasonProgress = "compReasonProgress";
  /**
   * Key string for the reason behind a company agreement change.
   */
  public static final String SEL_compReasonAgreement = "compReasonAgreement";
  /**
   * Key string for a company list.
   */
  public static final String SEL_listComp = "listComp";
  /**
   * Key string for the acquirer type.
   */
  public static final String SEL_acquirerType = "acquirerType";
  /** region */
  public static final String SEL_regionType = "regionType";
  /** Comp Format */
  public static final String SEL_compFormat = "compFormat";

  // recurring element of account entry
  public static final String SEL_initialAmount = "initialAmount";
  /**
   * Keys for the recurring payment part of an account entry. The interval is given as a unit and a
   * multiplier, ended by endDate, amountLimit or noOfPayments.
   */
  public static final String SEL_normalAmount = "normalAmount";
  /**
   * Key string for the recurring amount limit.
   */
  public static final String SEL_amountLimit = "amountLimit";
  /**
   * Key string for the recurring end date.
   */
  public static final String SEL_endDate = "endDate";
  /**
   * Key string for the interval unit.
   */
  public static final String SEL_intervalUnit = "intervalUnit";
  /**
   * Key string for the interval multiplier.
   */
  public static final String SEL_intervalMult = "intervalMult";
  /**
   * Key string for the number of payments.
   */
  public static final String SEL_noOfPayments = "noOfPayments";
  /**
   * Key string for the recurring option.
   */
  public static final String SEL_option = "option";
  // futurePay element of order entry
  public static final String SEL_futurePayId = "futurePayId";
  /**
   * Keys for futurePay: the start delay and the length are each split into a multiplier and a
   * unit.
   */
  public static final String SEL_futurePayType = "futurePayType";
  /**
   * Key string for the start delay multiplier.
   */
  public static final String SEL_startDelayMult = "startDelayMult";
  /**
   * Key string for the start delay unit.
   */
  public static final String SEL_startDelayUnit = "startDelayUnit";
  /**
   * Key string for the length multiplier.
   */
  public static final String SEL_lengthMult = "lengthMult";
  /**
   * Key string for the length unit.
   */
  public static final String SEL_lengthUnit = "lengthUnit";
  // bankAccount
  public static final String SEL_bankAccountSortCode      = "bankAccountSortCode";
  /**
   * Keys for the bank account fields: number, name and reference, alongside the sort code above.
   */
  public static final String SEL_bankAccountNumber        = "bankAccountNumber";
  /**
   * Key string for the bank account name.
   */
  public static final String SEL_bankAccountName          = "bankAccountName";
  /**
   * Key string for the bank account reference.
   */
  public static final String SEL_bankAccountReference     = "bankAccountReference";
  // datetime
  public static final String SEL_day                      = "day";
  /**
   * Keys for date and time split into separate element names, from day to second.
   */
  public static final String SEL_month                    = "month";
  /**
   * Key string for the year.
   */
  public static final String SEL_year                     = "year";
  /**
   * Key string for the hour.
   */
  public static final String SEL_hour                     = "hour";
  /**
   * Key string for the minute.
   */
  public static final String SEL_minute                   = "minute";
  /**
   * Key string for the second.
   */
  public static final String SEL_second                   = "second";

  /** legacy error element */
  public static final String SEL_error_leg = "error";
  /** legacy error message element */
  public static final String SEL_ERR_message_leg = "err_message";
  /** legacy detailed error element */
  public static final String SEL_ERR_detailed_leg = "err_detailed";
  /** the element for propagating error information to request, 
   * request is returned back to the client served from Authorisation pip */
  public static final String SEL_error = "merchError";
  /** mii */
  public static final String SEL_MII = "mii";
  // ACTINIC BEGIN
  /** Fields for dynamic setting of <code>resultFile<code> XML element. It is used
   * to override any thank URL sent from Torbetix */
  public static final String ACTINIC_receiptURL = "C_receiptURL";
        /**
         * Key for the cancel URL, paired with ACTINIC_receiptURL; both carry the "C_" prefix.
         */
        public static final String ACTINIC_cancelledURL = "C_cancelledURL";
        /**
         * Preferred account id, the left side of an agreed link (see SEL_linkAcc).
         */
        public static final String SEL_prefAccID      = "prefAccId";
  /** Authmode strings */
    public static final String AUTHMODE_full = "A";
    /**
     * Single-letter auth mode codes: "A" full, "E" pre, "O" post, "X" partial reversal, "R"
     * reversal, "I" insert. Values must stay distinct.
     */
    public static final String AUTHMODE_pre = "E";
    /**
     * Auth mode code for a post-authorisation.
     */
    public static final String AUTHMODE_post = "O";
        /**
         * Auth mode code for a partial reversal.
         */
        public static final String AUTHMODE_partRev = "X";
        /**
         * Auth mode code for a reversal.
         */
        public static final String AUTHMODE_rev = "R";
        /**
         * Auth mode code for an insert.
         */
        public static final String AUTHMODE_INSERT = "I";

        // test modes
        public static final int TESTMODE_live = 0;
        /**
         * Test mode values are spaced by tens so that 0 is live. The always-Y and always-N modes
         * sit at 100 and 101, and the suspended states at 998 and 999.
         */
        public static final int TESTMODE_bankTest = 10;
        /**
         * Test mode value for a test account.
         */
        public static final int TESTMODE_testAcc = 20;
        /**
         * Test mode value for local testing.
         */
        public static final int TESTMODE_local = 30;
        /**
         * Test mode value in which the result is always "Y".
         */
        public static final int TESTMODE_alwaysY = 100;
        /**
         * Test mode value in which the result is always "N".
         */
        public static final int TESTMODE_alwaysN = 101;
        /**
         * Suspended state for a test account.
         */
        public static final int TESTMODE_suspended_test = 999;
        /**
         * Suspended state for a live account; it is one below the suspended test value.
         */
        public static final int TESTMODE_suspended_live = 998;

}
