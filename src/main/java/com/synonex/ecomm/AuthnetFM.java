package com.synonex.ecomm;

import com.synonex.ecomm.card.CardValidator;
import com.synonex.fm.FMPluginBroker;
import com.synonex.fm.FileMakerPlugin;
import com.synonex.fm.UserCanceledException;

import iaik.security.random.MetaSeedGenerator;
import iaik.security.random.SeedGenerator;

import java.io.File;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

/**
 * Each instance holds one open transaction table and one response. FileMaker calls NewTransaction,
 * then AddParameter any number of times, then SendTransaction, then the Get functions, which read
 * whatever response is current.
 */
public final class AuthnetFM extends FileMakerPlugin implements FieldNames {

  public final String JCPREFIX = "CCAU-";              /** Plugin Prefix to Function Names */
  public final String JC_PRODID = "C";
  public static final String JC_KF = "CCAuthorize.key";/** Name of key file */
  public final int JC_TEMP = 20;
  private final String userCanceledWarning = 
    "User Canceled. WARNING: transaction may have completed!! Please check your transaction batch.";



  /*****************************************  
   PARAMETERS: 
  ******************************************/
  /** Whether protocol debugging is enabled **/
  protected static boolean  debugEnabled = false;


  // PAYMENT NETWORKS

  /** Payment Network Names */
  private final String authnetNetwork         = "AUTHNET";
  private final String planetPaymentNetwork   = "PLANETPAYMENT";
  private final String eProcessingNetwork     = "EPROCESSING";
  private final String eProcessing2Network    = "EPROCESSING2";
  private final String signioNetwork          = "SIGNIO";
  private final String verisignNetwork        = "VERISIGN";
  private final String verisign2Network       = "VERISIGN2";
  private final String linkpointNetwork       = "LINKPOINT";
  private final String eSelectNetwork         = "E-SELECT";
  private final String bofaNetwork            = "BOFA";
  private final String datacashNetwork        = "DATACASH";
  private final String gochargeitNetwork      = "GOCHARGEIT";
  private final String psigateNetwork         = "PSIGATE";
  private final String directOneNetwork       = "DIRECTONE";
  private final String selectCheckNetwork     = "SELECTCHECK";
  private final String surePayNetwork         = "SUREPAY";
  private final String echoNetwork            = "ECHO";
  private final String ionGateNetwork         = "IONGATE";
  private final String bluePayNetwork         = "BLUEPAY";
  private final String achDirectNetwork       = "ACHDIRECT";
  private final String eMattersNetwork        = "EMATTERS";
  private final String efsNetNetwork          = "EFSNET";
  private final String viaKlixNetwork         = "VIAKLIX";


  // PARAMETER NAMES AND KEYS

  private final String loginKey             = "X_LOGIN";
  private final String paradataTokenKey     = "X_PARADATA_ACCOUNT_TOKEN";
  private final String passwordKey          = "X_PASSWORD";
  private final String amountKey            = "X_AMOUNT";
  private final String testRequestKey       = "X_TEST_REQUEST";
  private final String cardNumKey           = "X_CARD_NUM";
  private final String expDateKey           = "X_EXP_DATE";
  private final String invoiceNumKey        = "X_INVOICE_NUM";
  private final String custIdKey            = "X_CUST_ID";
  private final String descriptionKey       = "X_DESCRIPTION";
  private final String typeKey              = "X_TYPE";
  private final String firstNameKey         = "X_FIRST_NAME";
  private final String lastNameKey          = "X_LAST_NAME";
  private final String addressKey           = "X_ADDRESS";
  private final String bankAbaCodeKey       = "X_BANK_ABA_CODE";
  private final String bankAcctNumKey       = "X_BANK_ACCT_NUM";
  private final String bankAcctTypeKey      = "X_BANK_ACCT_TYPE";
  private final String bankNameKey          = "X_BANK_NAME";
  private final String methodKey            = "X_METHOD";
  private final String cityKey              = "X_CITY";
  private final String stateKey             = "X_STATE";
  private final String companyKey           = "X_COMPANY";
  private final String zipKey               = "X_ZIP";
  private final String countryKey           = "X_COUNTRY";
  private final String emailKey             = "X_EMAIL";
  private final String customerEmailKey     = "X_EMAIL_CUSTOMER";
  private final String merchantEmailKey     = "X_EMAIL_MERCHANT";
  private final String faxKey               = "X_FAX";
  private final String phoneKey             = "X_PHONE";
  private final String poNumKey             = "X_PO_NUM";
  private final String shipToAddressKey     = "X_SHIPTO_ADDRESS";
  private final String shipToCityKey        = "X_SHIPTO_CITY";
  private final String shipToStateKey       = "X_SHIPTO_STATE";
  private final String shipToZipKey         = "X_SHIPTO_ZIP";
  private final String shipToCountryKey     = "X_SHIPTO_COUNTRY";
  private final String shipToFirstNameKey   = "X_SHIPTO_FIRSTNAME";
  private final String shipToLastNameKey    = "X_SHIPTO_LASTNAME";
  private final String shipToCompanyKey     = "X_SHIPTO_COMPANY";
  private final String freightKey           = "X_FREIGHT";
  private final String taxKey               = "X_TAX";
  private final String dutyKey              = "X_DUTY";
  private final String taxExemptKey         = "X_TAX_EXEMPT";
  private final String transactionIdKey     = "X_TRANS_ID";
  private final String authCodeKey          = "X_AUTH_CODE";
  private final String partnerKey           = "X_PARTNER";
  private final String vendorKey            = "X_VENDOR";
  private final String cvv2Key              = "X_CVV2";
  private final String swipeKey             = "X_SWIPE";
  private final String merchantIdKey        = "X_MERCHANT_ID";
  private final String locationIdKey        = "X_LOCATION_ID";
  private final String driversLicenseStateKey = "X_DRIVERS_LICENSE_STATE";
  private final String referrerUrlKey       = "X_REFERRER_URL";
  private final String encryptionKeyField   = "X_ENCRYPTION_KEY";
  private final String startDateKey         = "X_START_DATE";
  private final String issueNumberKey       = "X_ISSUE_NUMBER";
  private final String currencyKey          = "X_CURRENCY";

  private final String checkNumberKey       = "X_CHECK_NUMBER";
  private final String driversLicenseKey    = "X_DRIVERS_LICENSE";
  private final String checkTypeKey         = "X_CHECK_TYPE";
  private final String micrNumberKey        = "X_MICR_NUMBER";
  private final String nameOnCheckKey       = "X_NAME_ON_CHECK";
  private final String ssNumberKey          = "X_SS_NUMBER";
  private final String dobKey               = "X_DOB"; 

  private final String payeeKey             = "X_PAYEE"; 

  // ======== LOCAL PARAMETERS ==========

  private final String paymentNetworkKey  = "X_PAYMENT_NETWORK";


  /*****************************************  
  PARAMETERS...
  ******************************************/
  public static final int    optionCount  = 17;
  /**
   * Unlike delimiter, this separator is public and not final. Every function that takes arguments
   * splits them with it, so changing it changes the syntax of all those calls.
   */
  public        String parameterSeparator = "|";   // command separator token
  /**
   * This also serves as the sentinel for adcDelimiter. While the two are equal, sendTransaction
   * adds this as the default delimiter.
   */
  public final String delimiter = "|";
  public final String adcDelimiterKey = "x_ADC_Delim_Character";


  // === PLUGIN DETAILS ===

  public static final String    pluginTitle  = "Fernway e-Payment Plugin";
  public static final String    versionNumber = "2.8.2"; // Major, minor, revision
  public static final int       defaultBufferSize = 512;
  public static final String    websiteUrl = "http://www.fernway.example/";
  public static final String    pluginDescription     = 
    "Cross-platform, e-Commerce Plug-in for FileMaker Pro.";
  public static final String    copyrightNotice       = 
    "Copyright 1999-2001 Fernway Software. All rights reserved.";

  public static final String    pluginName = "CCAuthorize";  

  // === FUNCTION NAMES ===
  final String newTransactionName = "NewTransaction";
  final String addParameterName = "AddParameter";
  final String sendTransactionName = "SendTransaction";
  final String creditCardTypeName = "CreditCardType";
  final String creditCardValidateName = "CreditCardValidate";
  final String getResponseName = "GetResponse";
  final String longVersionName = "LongVersion";
  final String shortVersionName = "ShortVersion";
  final String shortVersionLabel = "ShortVersion";


  /*****************************************  
  LOCALIZATION MESSAGES
  ******************************************/
  public final String noResponseError =  "ERR: No response object found. Did you call .CCAU-SendTransaction yet?";

  
  /******************************************
  PROTECTED VARIABLES
  ******************************************/
  /** Property Names **/
  protected static final String debugProtocolProperty = "plugin.CCAuth.debugProtocol";
  /** The Plugin Properties **/
  protected static Properties properties = null;
  
  /*******************************************
  INSTANCE VARIABLES
  ********************************************/
  /** The Hashtable to hold the Transaction fields as they are specified and passed **/
  protected Hashtable transactionFields = null;
  /** The delimiter to use, defaults to pipe (|) **/
  protected String adcDelimiter = delimiter;
  /** The GatewayResponse that response handlers retrieve **/
  GatewayResponse response = null;
  /** The thread of the current send; only its response is taken **/
  volatile Thread transactionThread = null;


  /*******************************************
  STATIC INITIALIZER
  ********************************************/
  static {

    /** Try to load debug protocol... **/
    try { 
      /** Load the CCAuthorize properties **/
      properties = FMPluginBroker.JCGetProperties(pluginName+".properties");
      // A missing property leaves debugEnabled at false. Only a present value changes it, and any
      // value other than "true" (in any case) gives false.
      String temp = properties.getProperty(debugProtocolProperty,null);
      if(temp != null)  //Only alter debugProtocol setting if property found
        debugEnabled = Boolean.valueOf(temp).booleanValue() ;
      FMPluginBroker._debug = debugEnabled;
    }
    catch(Exception e) { /** Couldn't load property, so print message to stderr **/
      // Any failure, including getProperty throwing on a null properties object, is only reported
      // to stderr, so loading the class never fails here.
      System.err.println("Error reading " + pluginName + " properties!");
      e.printStackTrace();
    }


    /** Turn the key file over to CCAuthorize **/
    try {
      // some names for the keystore
      File prefDir = FMPluginBroker.getPreferencesDir();
      File oldKS = new File(prefDir, "Acme CCAuth.key");
      File ks = new File(prefDir, JC_KF);

      /** If only the old key file exists, rename it **/
      if (oldKS.exists() && !ks.exists()) {
	// The old key file is renamed only when no CCAuthorize.key exists, so an existing one is never
	// overwritten. renameTo's false result and any exception are ignored.
	oldKS.renameTo(ks);
      } 
    } catch (Exception e) { }
  }


  /*******************************************
  PUBLIC FUNCTIONS
  ********************************************/

  /*******************************************
  BEGIN TRANSACTION FUNCTION
  ********************************************/
  /** 
   *  This function begins a new transaction, it clears the Transaction Hashtable, and
   * stores the new transaction state.
   *  @returns: OK: if opened ok
   *           ERR: if the payment network is invalid
   */
  private synchronized String openTransaction(String parameter) {

    Vector fieldVec = parseParameters(parameter, parameterSeparator, true);

    // The table, the delimiter flag and the response are reset together, so nothing from the
    // previous transaction carries over, not even the late response of a send that timed out. The
    // Get functions return noResponseError until the next send. The table is replaced before the
    // network is checked, so after an invalid-network ERR a transaction is still open with no
    // network entry.
    transactionFields = new Hashtable();
    adcDelimiter = delimiter;
    response = null;
    transactionThread = null;

    // With no argument the transaction uses AUTHNET without going through the check below.
    String network = authnetNetwork; // default

    /** Grab the payment network from the first parameter */
    if (fieldVec.size() > 0) {
      network = (String) fieldVec.elementAt(0);
      
      // The comparison is case-insensitive and uses the value as parsed. SIGNIO and VERISIGN2 are
      // not accepted here.
      if (!network.equalsIgnoreCase(authnetNetwork) && 
	  !network.equalsIgnoreCase(planetPaymentNetwork) &&
	  !network.equalsIgnoreCase(eProcessingNetwork) &&
	  !network.equalsIgnoreCase(eProcessing2Network) &&
	  !network.equalsIgnoreCase(verisignNetwork) &&
	  !network.equalsIgnoreCase(linkpointNetwork) &&
	  !network.equalsIgnoreCase(gochargeitNetwork) &&
	  !network.equalsIgnoreCase(bofaNetwork) &&
	  !network.equalsIgnoreCase(eSelectNetwork) &&
	  !network.equalsIgnoreCase(psigateNetwork) &&
	  !network.equalsIgnoreCase(directOneNetwork) &&
	  !network.equalsIgnoreCase(selectCheckNetwork) &&
	  !network.equalsIgnoreCase(surePayNetwork) &&
	  !network.equalsIgnoreCase(echoNetwork) &&
	  !network.equalsIgnoreCase(ionGateNetwork) &&
	  !network.equalsIgnoreCase(bluePayNetwork) && 
	  !network.equalsIgnoreCase(achDirectNetwork) && 
	  !network.equalsIgnoreCase(eMattersNetwork) &&
	  !network.equalsIgnoreCase(efsNetNetwork) &&
	  !network.equalsIgnoreCase(datacashNetwork) &&
	  !network.equalsIgnoreCase(viaKlixNetwork)
	  ) {

	/** Not a supported payment network:
	 *  the following are valid, but currently
	 * not supported as payment networks:
	 *
	 *      verisign2Network
	 *
	 */
	debug(this, "Invalid or unsupported payment network selected: "+network);

	return "ERR: Invalid payment network specified. " 
	  + "Use one of the supported networks: {"
	  + authnetNetwork + ", "
	  + planetPaymentNetwork + ", "
	  + eProcessingNetwork + ", "
	  + eProcessing2Network + ", "
	  + bofaNetwork + ", "
	  + verisignNetwork + ", "
	  + linkpointNetwork + ", "
	  + gochargeitNetwork + ", "
	  + psigateNetwork + ", "
	  + datacashNetwork + ", "
	  + directOneNetwork + ", "
	  + selectCheckNetwork + ", "
	  + surePayNetwork + ", "
	  + echoNetwork + ", "
	  + ionGateNetwork + ", "
	  + bluePayNetwork + ", "
	  + achDirectNetwork + ", "
	  + eMattersNetwork + ", "
	  + efsNetNetwork + ", "
	  + viaKlixNetwork + ", "
	  + eSelectNetwork;

      }
      debug(this, "Using payment network: "+network);
    }
    // The name is stored upper-cased and trimmed because the dispatch in sendTransaction uses
    // case-sensitive equals against the upper-case constants. The check above is case-insensitive,
    // so "authnet" is accepted and becomes "AUTHNET" here.
    transactionFields.put(this.paymentNetworkKey, network.toUpperCase().trim() );

    return "OK: " + network + " Transaction Created";
  }

  /** Presents openTransaction function to FileMaker Pro **/
  public String jcNewTransaction(String parameter) {
    return openTransaction(parameter);
  }

  /*******************************************  
   * This function stores the args to send in the Transaction
   *
   ******************************************/
  private String storeParameters(String parameter) {

    Vector fieldVec = parseParameters(parameter, parameterSeparator, true);

    /** Adds the specified key/value pairs to the Transaction Parameter table **/
    if (transactionFields == null) {
      // AddParameter and SendTransaction both refuse to run before NewTransaction has created the
      // table.
      return "ERR: CCAU-NewTransaction must be called first (no transaction open).";
    } else if (fieldVec.size() == 0) {
      return "ERR: No parameters specified in AuthNet-AddParameter";
    } 

    for (int i = 0; i < fieldVec.size(); i++) {
      String temp = (String) fieldVec.elementAt(i);
      // An entry without '=', or starting with '=' (empty key), is skipped without error. Only the
      // first '=' splits, so a value may itself contain '='. For example, "login=abc" is stored as
      // X_LOGIN=abc and "x_exp_date=12/05" as X_EXP_DATE=1205.
      int eqPos = temp.indexOf("=");
      if (eqPos > 0) {
	String value = temp.substring(eqPos+1).trim();
	String key   = temp.substring(0,eqPos).trim();
	// The prefix test is case-insensitive and keys are stored upper-cased. So "Login", "x_login"
	// and "X_LOGIN" all land on one entry, and a later value replaces an earlier one.
	if (!key.toUpperCase().startsWith("X_")) {
	  key = "X_"+key;
	}

	/** If adc_delim_character key found, record it so the default delimiter is not added **/
	if(key.equalsIgnoreCase("x_adc_delim_character")) {
	  // This stores the key string, not the value. That string never equals delimiter, so the
	  // default delimiter entry is left out at send time. The user's own value is still stored
	  // below under X_ADC_DELIM_CHARACTER.
	  adcDelimiter = key;
	}

	// Handle program specific inputs...
	// Strip all but digits from expiry date...
	else if (key.equalsIgnoreCase("x_exp_date")) {
	  // strip / from date string supplied by FileMaker Pro...
	  value = extractDigits(value);
	}

	/** Add the put the key/value pair in the Transaction HashTable **/
	transactionFields.put(key.toUpperCase(),value);
      }
    }
    return "OK: Parameter(s) Added";
  }

  /** Presents storeParameters function to FileMaker Pro **/
  public String jcAddParameter(String parameter) {
    return storeParameters(parameter);
  }

  /*******************************************  
   * This function sends the Transaction
   *
   ******************************************/
  private String sendTransaction(String parameter) {
    // With no argument or a negative number, the timeout is 60 seconds. A non-numeric argument
    // returns ERR before the progress dialog opens, though the finally block still calls
    // CloseProgressDialog.
    int timeout = 60;  // default to 60 seconds...

    Vector fieldVec = parseParameters(parameter, parameterSeparator, true);

    if (transactionFields == null) {
      return "ERR: CCAU-NewTransaction must be called first (no transaction open).";
    } else {
      try {

	if (fieldVec.size() > 0) {
	  try {
	    timeout = Integer.parseInt((String) fieldVec.elementAt(0));
	    if (timeout < 0) {
	      // reset timeout value...
	      timeout = 60;
	    }
	  } catch (NumberFormatException nfe) {
	    return "ERR: Invalid timeout value passed to SendTransaction: "+
	      fieldVec.elementAt(0);
	  }
	}

	OpenProgressDialog((short) 0, 
			   "Sending Authorization to secure server...",
			   "CCAuthorize (C) 1999-2001 Fernway Software.");


	// add the default delimiter if no delimiter was supplied.
	if (adcDelimiter.equals(this.delimiter)) {
	  transactionFields.put(this.adcDelimiterKey, this.delimiter);
	}

	/** Which payment gateway should we use? **/
	String network = (String) transactionFields.get(this.paymentNetworkKey);
	// A missing entry arises after an invalid-network ERR from NewTransaction, and the send then
	// uses AUTHNET. AddParameter can also overwrite this entry with X_PAYMENT_NETWORK. That value
	// is neither validated nor upper-cased, so a lower-case name matches no branch and reaches
	// AuthnetProcessor.
	if (network == null) {
	  network = this.authnetNetwork;
	}
	
	PaymentGateway2 processor = null;
	if (network.equals( this.eSelectNetwork )) {
	  processor = new ESelectProcessor();
	  // Only the E-SELECT processor is given the paradata account token. It is set before the
	  // setters shared by all processors.
	  processor.setAccountToken((String) transactionFields.get(paradataTokenKey));
	
	} else if (network.equals(signioNetwork) || network.equals(verisignNetwork)) {
	  // SIGNIO and VERISIGN share one processor.
	  processor = new VerisignTransaction();
	  
	} 

	else if (network.equals(linkpointNetwork)) {
	  processor = new LinkPointGateway2();

	} else if (network.equals(psigateNetwork)) {
	  processor = new PSIGateAuthorizer();

	} else if (network.equals(bofaNetwork)) {
	  processor = new BofAGateway();
	  
	} else if (network.equals(gochargeitNetwork)) {
	  processor = new GoChargeItGateway();
	  
	} else if (network.equals(directOneNetwork)) {
	  processor = new DirectOneGateway2();

	} else if (network.equals(selectCheckNetwork)) {
	  processor = new SelectCheckGateway();

	} else if (network.equals(surePayNetwork)) {
	  processor = new SurePayProcessor();

	} else if (network.equals(echoNetwork)) {
	  processor = new EchoGateway();

	} else if (network.equals(ionGateNetwork)) {
	  processor = new IonGateTransaction();

	} else if (network.equals(bluePayNetwork)) {
	  processor = new BluePayPlugin();

	} else if (network.equals(achDirectNetwork)) {
	  processor = new ACHDirect();
	  
	} else if (network.equals(eMattersNetwork)) {
	  processor = new EMattersGateway();
	  
	} else if (network.equals(efsNetNetwork)) {
	  processor = new EfsnetGateway();
	  
 	} else if (network.equals(datacashNetwork)) {
 	  processor = new DataCashPlugin();
	  
	} else if (network.equals(eProcessingNetwork)) {
	  processor = new EProcessingGateway();

	} else if (network.equals(eProcessing2Network)) {
	  processor = new EProcessing2Gateway();

	} else if (network.equals(viaKlixNetwork)) {
	  processor = new ViaKlixGateway2();

	} else {
	  // Every accepted network without its own branch ends up here, including AUTHNET and
	  // PLANETPAYMENT.
	  processor = new AuthnetProcessor();
	}

	// Each setter receives the value stored under the key passed beside it. Keys never added come
	// through as null from Hashtable.get.
	processor.setReferrerUrl( (String) transactionFields.get(referrerUrlKey)); 
	// Pass the timeout value (seconds)
	processor.setTimeout(Integer.toString(timeout));
	processor.setLogin( (String) transactionFields.get(
								loginKey));
	processor.setTransactionKey( (String) transactionFields.get(
								    passwordKey));
	processor.setFinalPrice( (String) transactionFields.get(
							    amountKey));
	processor.setTestMode( (String) transactionFields.get(
							 testRequestKey));
	processor.setCreditCardNumber( (String) transactionFields.get(
							   cardNumKey));
	processor.setExpiryDate( (String) transactionFields.get(
							   expDateKey));
	processor.setInvoiceNumber( (String) transactionFields.get(
						       invoiceNumKey));

	processor.setCustomerId( (String) transactionFields.get(
							 custIdKey));

	processor.setFirstName( (String) transactionFields.get(
							       firstNameKey));
	processor.setLastName( (String) transactionFields.get(
							      lastNameKey));
	processor.setTransactionType( (String) transactionFields.get(
						       typeKey));
	processor.setDescription( (String) transactionFields.get(
						       descriptionKey));

	processor.setAddress( (String) transactionFields.get(
						       addressKey));

	processor.setCompanyName( (String) transactionFields.get(
						       companyKey));
	processor.setBankABACode((String) transactionFields.get(
						       bankAbaCodeKey));

	processor.setBankAccount((String) transactionFields.get(
						       bankAcctNumKey));
	processor.setBankAccountType((String) transactionFields.get(
						       bankAcctTypeKey));
	processor.setBankName((String) transactionFields.get(
						       bankNameKey));

	processor.setCity( (String) transactionFields.get(
							 cityKey));
	processor.setBillToState( (String) transactionFields.get(
							 stateKey));
	processor.setZip( (String) transactionFields.get(
						        zipKey));
	processor.setCountry( (String) transactionFields.get(
						            countryKey));
	processor.setEmail( (String) transactionFields.get(
						              emailKey));

	// merchant email address
	processor.setMerchantEmail( (String) transactionFields.get(
						              merchantEmailKey));
	
	// customer email address
	processor.setCustomerEmail( (String) transactionFields.get(
						              customerEmailKey));

	// fax number
	processor.setFax( (String) transactionFields.get(
						              faxKey));

	// phone number
	processor.setPhone( (String) transactionFields.get(
						              phoneKey));

	processor.setPoNumber( (String) transactionFields.get(
						      poNumKey));

	processor.setShipToAddress((String) transactionFields.get(
							shipToAddressKey));

	processor.setShipToCity(       (String) transactionFields.get(
							shipToCityKey));

	processor.setShipToState((String) transactionFields.get(
							   shipToStateKey));

	// To Address Zip:
	processor.setShipToZip((String) transactionFields.get(
							   shipToZipKey));

	// To Address Country:
	processor.setShipToCountry( (String) transactionFields.get(
							  shipToCountryKey));

	// To Address First Name:
	processor.setShipToFirstName(
	   (String) transactionFields.get(
					  shipToFirstNameKey));

	// To Address Last Name:
	processor.setShipToLastName(
	   (String) transactionFields.get(
					  shipToLastNameKey));

	// To Address Company
	processor.setShipToCompany( (String) transactionFields.get(
					  shipToCompanyKey));

	// freight amount
	processor.setFreight( (String) transactionFields.get(
							freightKey));

	// tax amount
	processor.setTax( (String) transactionFields.get(
							   taxKey));

	// duty amount
	processor.setDuty( (String) transactionFields.get(
							   dutyKey));

	// tax exempt flag
	processor.setTaxExempt( (String) transactionFields.get(
							   taxExemptKey));

	processor.setTransactionId( (String) transactionFields.get(
							transactionIdKey));

	processor.setBankAuthorizationCode( (String) transactionFields.get(
							authCodeKey));

	processor.setPaymentMethod((String) transactionFields.get(
							methodKey));

	// check Number
	processor.setCheckNumber( (String) transactionFields.get(
						      checkNumberKey));

	// check drivers license
	processor.setDriversLicense((String) transactionFields.get(
						      driversLicenseKey));

	// check MICR number
	processor.setMicrNumber((String) transactionFields.get(
						      micrNumberKey));

	// check name on check
	processor.setNameOnCheck((String) transactionFields.get(
						   nameOnCheckKey));

	// customer Social Security Number
	processor.setSsNumber((String) transactionFields.get(
						   ssNumberKey));

	// customer DOB
	processor.setDateOfBirth((String) transactionFields.get(dobKey));
	processor.setEncryptionKey((String) transactionFields.get(encryptionKeyField));
	processor.setStartDate((String) transactionFields.get(startDateKey));
	processor.setIssueNumber((String) transactionFields.get(issueNumberKey));
	  
	processor.setCurrency((String) transactionFields.get(currencyKey));
	processor.setPartner((String) transactionFields.get(partnerKey));
	processor.setVendor((String) transactionFields.get(vendorKey));
	processor.setCardVerificationValue((String) transactionFields.get(cvv2Key));
	processor.setCheckType((String) transactionFields.get(checkTypeKey));
	processor.setSwipeData((String) transactionFields.get(swipeKey));
	processor.setMerchantId((String) transactionFields.get(merchantIdKey));
	processor.setLocationId((String) transactionFields.get(locationIdKey));
	processor.setDriversLicenseState((String) transactionFields.get(driversLicenseStateKey));
	processor.setPayee((String) transactionFields.get(payeeKey));
	  
	// copy all the parameters
	processor.setParameters(transactionFields);

	try {
	  UpdateProgressDialog("Waiting for authorization response...", null, -1L);
	} catch (UserCanceledException uce) {
	  // A cancel here returns before the transaction thread is started. setErrorResponse runs
	  // first so response is non-null for the return.
	  setErrorResponse(userCanceledWarning);
	  return String.valueOf(response.getResultCode());
	}

	/** This performs the transaction **/
	TransactionThread tt = new TransactionThread(processor,this);
	transactionThread = tt;
	// The transaction runs on its own thread so this one can wait with a time limit while the
	// progress dialog is shown.
	tt.start();

	try {
	  // timeout is in seconds and multiplied as an int, so 60 gives 60000 ms. A value of 0 makes
	  // join wait with no limit. Anything above 2147483 overflows to a negative value; join then
	  // throws IllegalArgumentException, which the outer handler turns into an ERR response.
	  tt.join(timeout * 1000);

	  debug(this, "Finished waiting for Transaction thread.");

	  if (response == null) {

	    // Only a thread still running counts as a timeout. A null response with a finished thread
	    // falls through to the unknown-error path at the end of the method. The thread is left
	    // running; nothing here stops it.
	    if (tt.isAlive()) {
	      debug(this, "Transaction did not complete before timeout!!!");
	
	      if (response == null) {
		// This uses the same comma-separated layout as setErrorResponse. It differs in the second
		// field (1 here, 2 there) and the sixth (P), so a timeout can be told apart from other
		// plugin-made errors.
		response = new AuthnetResponse(
			       "3,1,3,Couldn't reach payment network before timeout "+
			       "exceeded. WARNING: transaction may have completed!! Please "+
			       "check your Transaction batch.,00000,P,"
		);
	      }
	      return String.valueOf(response.getResultCode());
	    }
	    
	  } else {
	    return String.valueOf(response.getResultCode());
	  }

	} catch (InterruptedException ie) {
	  try {
	    UpdateProgressDialog("Transaction Interrupted!", null, -1L);
	    // After an interruption a warning response is set, or the cancel warning if the dialog
	    // update is canceled. Either way, response is non-null at the check below.
	    setErrorResponse("[Plugin Warning]Internal Error; " +
			     ie + ". WARNING: transaction may have completed!! "+
			     "Please check your Transaction batch.");
	  } catch (UserCanceledException uce) {
	    setErrorResponse(userCanceledWarning);
	  }
	}    

	if (response != null) {
	  return String.valueOf(response.getResultCode());
	}

      } catch (Exception e) {
	setErrorResponse("ERR: " + e.toString());
	// setErrorResponse on the line above guarantees response is non-null here.
	return String.valueOf(response.getResultCode());

      } finally {
	CloseProgressDialog();
      }
    }

    // This is reached when the thread finished within the timeout without a response being set.
    // The error response is set first so the dereference below cannot hit null.
    setErrorResponse("[Plugin Warning] Unknown Internal Error; "+
		     " WARNING: transaction may have completed!! "+
		     "Please check your Transaction batch.");
    return String.valueOf(response.getResultCode());
  }

  /** Presents the sendTransaction function to FileMaker Pro as jcSendTransaction */
  public String jcSendTransaction(String parameter) {
    debug(this, "SendTransaction");
    return sendTransaction(parameter);
  }


  /*******************************************  
   * This function retrieves the response field from the GatewayResponse object 
   *
   ******************************************/
  private String fetchResponseField(String parameter) {

    /** Return an error if no response object available **/
    if (response == null) {
      return noResponseError;
    }

    Vector fieldVec = parseParameters(parameter, parameterSeparator, true);
    String value = "";

    if (fieldVec.size() < 1) {
      return "ERR: Missing response parameter name.";
    } 

    // The name is normalised only for matching the fixed fields. For example, "avs_code" becomes
    // X_AVS_CODE and matches the AVS field.
    String name = ((String) fieldVec.elementAt(0)).toUpperCase();

    if (!name.startsWith("X_")) {
      name = "X_"+name;
    }

    if (name.equals("X_RESPONSE_CODE")) {
      return String.valueOf(response.getResultCode());
    } else if (name.equals("X_RESPONSE_SUBCODE")) {
      return String.valueOf(response.getErrorCode());
    } else if (name.equals("X_RESPONSE_REASON_CODE")) {
      return String.valueOf(response.getNumericCode());
    } else if (name.equals("X_RESPONSE_REASON_TEXT")) {
      return response.getResponseText();
    } else if (name.equals("X_AUTH_CODE")) {
      return response.getApprovalNumber();
    } else if (name.equals("X_AVS_CODE")) {
      return response.getAvsCode();
    } else if (name.equals("X_TRANS_ID")) {
      return response.getTransactionId();
    } else {
      // Unlike the fixed fields above, extra responses are looked up with the argument exactly as
      // given, without the X_ prefix or case change. An unknown name yields an empty string.
      String returnVal = response.getExtraResponse((String) fieldVec.elementAt(0));
      if (returnVal != null) {
	return returnVal;
      } else return "";
    }

  }

  /** Presents the fetchResponseField as GetResponse to FileMaker Pro */
  public String jcGetResponse(String parameter) {
    String temp = fetchResponseField(parameter.trim());
    debug(this, "Get Response: " + temp);
    return temp;
  }

  /*******************************************
   * This function returns the response reason code
   * as an integer
   *
   ******************************************/
  private String responseReasonCode(String unusedParam) {

    /** Return an error if no response object available **/
    if (response == null) {
      return noResponseError;
    }

    return String.valueOf(response.getNumericCode());
  }

  /** Presents the responseReasonCode as GetResponseReasonCode to FileMaker Pro */
  public String jcGetResponseReasonCode(String unUsedParam) {
    debug(this, "GetResponseReasonCode");
    return responseReasonCode(unUsedParam);
  }

  /*******************************************
   * Returns the response code as an integer
   * for multiple (error) states
   ******************************************/
  private String responseCode(String unusedParam) {

    /** Return an error if no response object available **/
    if (response == null) {
      return noResponseError;
    }

    return String.valueOf(response.getResultCode());
  } 

  /** Presents the responseCode open as GetResponseCode to FileMaker Pro */
  public String jcGetResponseCode(String unUsedParam) {
    debug(this, "GetResponseCode");
    return responseCode(unUsedParam);
  }

  /*******************************************
   * Returns response subcode - additional description
   * of the response code
   *
   ******************************************/
  private String responseSubcode(String unusedParam) {

    /** Return an error if no response object available **/
    if (response == null) {
      return noResponseError;
    }

    return String.valueOf(response.getErrorCode());
  }

  /** Presents the responseSubCode open as GetResponseSubcode to FileMaker Pro */
  public String jcGetResponseSubcode(String unUsedParam) {
    debug(this, "GetResponseSubcode");
    return responseSubcode(unUsedParam);
  }

  /*******************************************
   * Returns the response text to echo to the screen
   *
   ******************************************/
  private String responseText(String unusedParam) {

    /** Return an error if no response object available **/
    if (response == null) {
      return noResponseError;
    }

    return response.getResponseText();
  }

  /** Presents the responseText open as GetResponseText to FileMaker Pro */
  public String jcGetResponseText(String unUsedParam) {
    debug(this, "GetResponseText");
    return responseText(unUsedParam);
  }

  /*******************************************
   *  Returns the AVS Code as a String
   *
   ******************************************/
  private String avsCode(String unusedParam) {

    /** Return an error if no response object available **/
    if (response == null) {
      return noResponseError;
    }

    return response.getAvsCode();
  }

  /** Presents the avsCode open as GetAvsCode to FileMaker Pro */
  public String jcGetAvsCode(String unUsedParam) {
    debug(this, "GetAvsCode");
    return avsCode(unUsedParam );
  } 

  /*******************************************
   * Returns the ParaData Batch ID
   *
   ******************************************/
  private String batchId(String unusedParam) {

    /** Return an error if no response object available **/
    if (response == null) {
      return noResponseError;
    }

    return response.getBatchId();
  }

  /** Presents the batchId open as GetParaDataBatchID to FileMaker Pro */
  public String jcGetParaDataBatchID(String unUsedParam) {
    String tmp = batchId(unUsedParam );
    debug(this, "GetParaDataBatchID = " + tmp );
    return tmp;
  } 

  /*******************************************
   * Returns the Paradata ISO Code
   *
   ******************************************/
  private String isoCode(String unusedParam) {

    /** Return an error if no response object available **/
    if (response == null) {
      return noResponseError;
    }

    return response.getIsoCode();
  }

  /** Presents the isoCode open as GetParaDataISOCode to FileMaker Pro */
  public String jcGetParaDataISOCode(String unUsedParam) {
    String tmp = isoCode(unUsedParam );
    debug(this, "GetParaDataISOCode = " + tmp );
    return tmp;
  } 


  /*******************************************
   * Returns the Paradata Capture Reference Number for a transaction
   *
   ******************************************/
  private String paraDataCaptureReference(String unusedParam) {

    /** Return an error if no response object available **/
    if (response == null) {
      return noResponseError;
    }

    return response.getReferenceNumber();
  }

  /** Presents the paraDataCaptureReference open as GetParaDataCaptureReference to FileMaker Pro */
  public String jcGetParaDataCaptureReference(String unUsedParam) {
    String tmp = paraDataCaptureReference(unUsedParam );
    debug(this, "GetParaDataCaptureReference = " + tmp );
    return tmp; 
  } 

  /*******************************************
   * Returns the Bank Approval Code as a String
   *
   ******************************************/
  private String bankApprovalCode(String unusedParam) {

    /** Return an error if no response object available **/
    if (response == null) {
      return noResponseError;
    }

    // Returns the same value as X_AUTH_CODE in GetResponse.
    return response.getApprovalNumber();

  }

  /** Presents the bankApprovalCode open as GetBankApprovalCode to FileMaker Pro */
  public String jcGetBankApprovalCode(String unUsedParam) {
    debug(this, "GetBankApprovalCode");
    return bankApprovalCode(unUsedParam);
  }

  /*******************************************
   * Returns the Transaction Id
   * as a String
   *
   ******************************************/
  private String transactionId(String unusedParam) {

    /** Return an error if no response object available **/
    if (response == null) {
      return noResponseError;
    }

    return response.getTransactionId();

  }

  /** Presents the transactionId open as GetTransactionId to FileMaker Pro */
  public String jcGetTransactionId(String unUsedParam) {
    debug(this, "GetTransactionId");
    return transactionId(unUsedParam);
  }

  /*******************************************
   * Returns the capture reference as a String
   *
   ******************************************/
  private String captureReference(String unusedParam) {

    /** Return an error if no response object available **/
    if (response == null) {
      return noResponseError;
    }

    // Returns the same value as paraDataCaptureReference.
    return response.getReferenceNumber();

  }

  /** Presents the captureReference open as GetCaptureReference to FileMaker Pro */
  public String jcGetCaptureReference(String unUsedParam) {
    debug(this, "GetCaptureReference");
    return captureReference(unUsedParam);
  }

  /** Returns the long version of the plugin as a String **/
  public String jcLongVersion(String unusedParameter) {  
    // This gives "CCAuthorize v2.8.2", while jcShortVersion returns just "2.8.2".
    return pluginName + " v"+versionNumber;
  }

  /** Returns the short version of the plugin as a String **/
  public String jcShortVersion(String unusedParameter) {
    return versionNumber;
  }



  /*******************************************
   * Validate a CreditCard number
   *
   ******************************************/
  private String validateCard(String parameterString) {

    Vector cardVec = parseParameters(parameterString, parameterSeparator, true);

    if (cardVec.size() < 1) {
      return "ERR: Missing parameter";
    } else {
      // Returns "1" or "0" as text, not a boolean; only the first argument is checked.
      return CardValidator.isValidLuhn((String) cardVec.elementAt(0)) ? "1" : "0";
    }
  }

  /** Validates the given card number **/
  public String jcCreditCardValidate(String parameter) {
    debug(this, "CreditCardValidate");
    return validateCard(parameter);
  }

  /*******************************************
   * Get the type of Creditcard for the given number
   *
   ******************************************/
  private String cardType(String parameterString) {

    Vector cardVec = parseParameters(parameterString, parameterSeparator, true);

    if (cardVec.size() < 1) {
      return "ERR: missing parameter";
    } else {
      return CardValidator.getCardType((String) cardVec.elementAt(0));
    }
  }

  /** Returns the card type for the given card number **/
  public String jcCreditCardType(String parameter) {
    debug(this, "CreditCardType");
    return cardType(parameter);
  }
 
  
  /*******************************************  
  PRIVATE METHODS
  ******************************************/
  private void seedRandom() {     

    // setup the Random seed in the MetaSeedGenerator
    Random random = new SecureRandom();
    byte[] randomBytes = new byte[40];
    random.nextBytes(randomBytes);
    // The 40-byte seed is set before MetaSeedGenerator is installed as the default seed generator.
    MetaSeedGenerator.setSeed(randomBytes);
    
    // Install MetaSeedGenerator as the default seed generator
    SeedGenerator.setDefault(MetaSeedGenerator.class);

  }




  /*****************************************  
  HELPER METHODS
  ******************************************/


  /** Extract strips out everything from the passed in string except for digits **/
  public String extractDigits(String parameterString) {
    // Only ASCII '0' through '9' are kept. "12/05" becomes "1205", and a string with no digits
    // becomes "". A null argument throws NullPointerException.
    char[] tmp = parameterString.toCharArray();
    int len = parameterString.length();
    StringBuffer buffer = new StringBuffer();
    
    for (int i = 0; i < len; i++) {
      if (tmp[i] >= '0' && tmp[i] <= '9') {
	buffer.append(tmp[i]);
      }
    }
    return buffer.toString();
  }

  /** Sets the response object to an error response with the given message **/
  private void setErrorResponse(String errorMessage) {
    // Every plugin-made error uses this comma-separated layout with 3 in the first field.
    // SendTransaction then reads its result code through getResultCode, the same path as a gateway
    // reply.
    response = new AuthnetResponse("3,2,3,"+errorMessage+",00000,,");
  }

  /*****************************************  
  PUBLIC METHODS
  ******************************************/
  /** Public interface to the response field... **/
  public synchronized void setResponse(GatewayResponse response) {
    // Null is accepted and makes the Get functions return noResponseError again. Once a new
    // transaction or send has begun, a send still running from before is no longer the current
    // one, and its late response is dropped.
    if (Thread.currentThread() != transactionThread)
      return;
    if (response == null)
      debug(this, "Notify passed null response");
    else 
      debug(this, "Notify called");
    this.response = response;
  }

  public String getPluginURL() {
    return websiteUrl;
  }

  /*** Called when the plugin is unloaded **/
  public void unload() {
    // Unloading only delegates to doShutdown, which only logs.
    doShutdown();
  }

  /*** Shuts down the plugin **/
  public void doShutdown() { 
    debug(this, pluginName+" shutting down");
  }


  public String toString() {
    return pluginName;
  }

 
}
