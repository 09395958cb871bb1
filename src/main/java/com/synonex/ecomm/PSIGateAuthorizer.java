/*
 * Authorizes, captures, credits or voids a card payment through the ClearCommerce JPayment client,
 * returning a PSIGateResponse. authorize() sets the charge type and void flag, makes sure the
 * merchant's .der key and certificate exist (converting a .pem file when needed), then builds a
 * JRequest, a JOrder and one JOrderItem and submits them. Voids send only the invoice number and
 * credentials; other types add card, billing, shipping and amount fields. Every failure becomes a
 * response with RESULT_ERROR and the exception message.
 */
package com.synonex.ecomm;

import clearcommerce.ssl.JCharge;
import clearcommerce.ssl.JOrder;
import clearcommerce.ssl.JOrderItem;
import clearcommerce.ssl.JPayment;
import clearcommerce.ssl.JRequest;

import com.synonex.ecomm.pem.PemConverter;
import com.synonex.fm.FMPluginBroker;

import java.io.File;
import java.io.IOException;

public class PSIGateAuthorizer extends PaymentGateway2 {

	/**
	 * Both modes use the same host; test mode differs only in the setResult(1) call made for voids
	 * in buildRequest.
	 */
	final String liveHost = "secure.psigate.com";
	final String testHost = "secure.psigate.com";
	/**
	 * Set by authorize() before buildRequest and buildOrder run, since both read isVoid to decide
	 * which fields to fill.
	 */
	private int chargeTypeCode = 0;
	private boolean isVoid = false;
	/**
	 * Selectors for getMerchantFile; any value other than CERT_FILE_TYPE yields the key file.
	 */
	private final int CERT_FILE_TYPE = 1;
	private final int KEY_FILE_TYPE = 2;

	public GatewayResponse execute() {

		log("sendTransaction", "Creating PSIGate Transaction", false);
		return authorize();
	}

	/**
	 * Any exception from validation, file lookup, conversion or the library call is caught here
	 * and reported as RESULT_ERROR with "Plugin Error: " and the message.
	 */
	public PSIGateResponse authorize() {

		JCharge result = null;
		PSIGateResponse resp = new PSIGateResponse();

		try {
			JPayment payment = null;
			// Must come before buildRequest and buildOrder because both branch on isVoid.
			chargeTypeCode = getChargeTypeCode();
			// charge type 9 is a void
			isVoid = chargeTypeCode == 9;
			// Runs before buildRequest so that, when only a .pem file is present,
			// PemConverter.convert is called before getMerchantFile looks for the .der files.
			checkPemFiles(getLogin());
			JRequest jRequest = buildRequest();
			log("authorize", "Request created", false);
			JOrder jOrder = buildOrder();
			log("authorize", "Order created", false);

			if (chargeTypeCode != 9) {
				jRequest.setChargeTotal(parseAmount(getFinalPrice()));
				// The subtotal is what remains after tax and shipping; for a final price of
				// "110.00", tax "7.50" and freight "2.50" it is 100.0.
				jOrder.setSubtotal(jRequest.getChargeTotal() - jOrder.getTax() - jOrder.getShipping());
			}

			JOrderItem jOrderItem = buildOrderItem();
			jOrder.addItems(jOrderItem);
			log("authorize", "Order Item created", false);
			logTransaction(jRequest, jOrder);
			payment = new JPayment();
			result = payment.processTransaction(jRequest, jOrder);
			log("authorize", "Response from PSIGate server received: Result = "
			+ result.getApproved() + " - " + result.getError()
			+ "; Order # = " + result.getOrdernum(), false);
			resp.setNativeResponseObject(result);
		}
		catch (Exception e) {
			log("PSIGate:authorize", e.getMessage(), true);
			resp.setResultCode(GatewayResponse.RESULT_ERROR);
			resp.setResponseText("Plugin Error: " + e.getMessage());
		}

		return resp;
	}

	/**
	 * Wraps every failure in a ValidationException, so callers handle a single exception type.
	 */
	private JRequest buildRequest() throws ValidationException {
		JRequest jRequest = new JRequest();
		File certFile = null;
		File keyFile = null;
		try {
			String merchantId = getLogin();

			if ((merchantId == null) || (merchantId.length() == 0)) {
				throw new ValidationException("Missing merchant store ID (login id)");
			}
			// Trimmed after the emptiness check; the trimmed id names both the config file and the
			// .der files.
			merchantId = merchantId.trim();
			
			jRequest.setConfigFile(merchantId);
			jRequest.setChargeType(getChargeTypeCode());

			jRequest.setHost(this.isTestMode() ? testHost : liveHost);

			if (isTestMode() && isVoid) {
				jRequest.setResult(1);
			}

			if (!isVoid) {
				jRequest.setCardNumber(getCreditCardNumber());
				jRequest.setExpMonth(getExpiryMonth(getExpiryDate()));
				String expYear = getExpiryYear(getExpiryDate());

				// A four-digit year such as "2027" becomes "27"; a two-digit year is passed on
				// unchanged.
				if (expYear.length() > 2) {
					expYear = expYear.substring(2); // get year in yy format
				}
				jRequest.setExpYear(expYear);

				String refNum = getTransactionId();
				// The reference number is sent only when a transaction id exists, as for a
				// prior-auth capture.
				if ((refNum != null) && (refNum.length() > 0)) {
					jRequest.setReferenceNumber(refNum);
				}

				jRequest.setEmail(getEmail());
				jRequest.setZip(getZip());
				jRequest.setAddr(getAddress());
			}

			certFile = getMerchantFile(merchantId, CERT_FILE_TYPE);
			
			// Canonical paths are passed, so the library gets absolute file locations whatever the
			// working directory is.
			jRequest.setCertfile(certFile.getCanonicalPath());
			keyFile = getMerchantFile(merchantId, KEY_FILE_TYPE);
			jRequest.setKeyfile(keyFile.getCanonicalPath());

			certFile = keyFile = null;
		}
		catch (ValidationException ve) {
			log("createJRequest", ve.getMessage(), true);
			ve.fillInStackTrace();
			throw ve;
		}
		catch (PluginException pe) {
			log("createJRequest", pe.getMessage(), true);
			throw new ValidationException(pe.getMessage());
		}
		catch (Exception e) {
			log("createJRequest", e.getMessage(), true);
			throw new ValidationException(e.getMessage());
		}
		return jRequest;
	}

	/**
	 * For a void only the invoice number is set; all billing, shipping and amount fields are
	 * skipped.
	 */
	private JOrder buildOrder() throws ValidationException {
		JOrder jOrder = new JOrder();
		try {
			jOrder.setOid(getInvoiceNumber());
			if (!isVoid) {
				jOrder.setUserid(getCustomerId());
				jOrder.setBname(getFirstName() + " " + getLastName());
				jOrder.setBcompany(getCompanyName());
				jOrder.setPhone(getPhone());
				jOrder.setFax(getFax());
				jOrder.setBaddr1(getAddress());
				jOrder.setBcity(getCity());
				jOrder.setBstate(getBillToState());
				jOrder.setBzip(getZip());
				jOrder.setBcountry(getCountry());

				jOrder.setSname(getShipToFirstName() + " " + getShipToLastName());
				jOrder.setSaddr1(getShipToAddress());
				jOrder.setScity(getShipToCity());
				jOrder.setSstate(getShipToState());
				jOrder.setSzip(getShipToZip());
				jOrder.setScountry(getShipToCountry());

				// Empty amounts parse as 0.0, so a missing freight, tax or duty does not block the
				// order.
				jOrder.setShipping(parseAmount(getFreight()));
				jOrder.setTax(parseAmount(getTax()));
				jOrder.setVattax(parseAmount(getDuty()));
			}
		}
		catch (Exception e) {
			log("createJOrder", e.getMessage(), true);
			throw new ValidationException(e.getMessage());
		}

		return jOrder;
	}

	/**
	 * Sends one line item with quantity 1 priced at the final price; a parse failure is swallowed
	 * and the item is returned with whatever fields were set before it.
	 */
	private JOrderItem buildOrderItem() throws ValidationException {
		JOrderItem jOI = new JOrderItem();

		try {
			jOI.setItemNumber(1);
			jOI.setItemID(getDescription());
			jOI.setDescription(getDescription());
			jOI.setPrice(parseAmount(getFinalPrice()));
			jOI.setQuantity(1);
		}
		catch (Exception e) {
			//do nothing
		}

		return jOI;
	}

	private File getMerchantFile(String merchantId, 
			int fileType)
	throws ValidationException {
		String fileName = "";
		File keyDir = null;
		File merchantFile;

		// Same directory rule as checkPemFiles: the JavaCompanion.dir system property if set, else
		// the preferences directory.
		String dirName = System.getProperty("JavaCompanion.dir");
		keyDir = dirName == null ? FMPluginBroker.getPreferencesDir() : new File(dirName);

		if (fileType == CERT_FILE_TYPE) {
			// For merchant "store1" this gives "store1cert.der", or "store1key.der" for the key.
			fileName = merchantId + "cert.der";
		}
		else {
			fileName = merchantId + "key.der";
		}

		// Locate the key or certificate file in the directory checkPemFiles searched
		merchantFile = new File(keyDir, fileName);
		// Missing and unreadable files fail with different messages, so a permissions problem can
		// be told apart from an absent file.
		if (!merchantFile.exists()) {
			String errMsg = "PSIGate key or certicate file not found (using name: " + fileName + ")";
			System.out.println(errMsg);
			throw new ValidationException(errMsg);
		}
		if (!merchantFile.canRead()) {
			String errMsg = "PSIGate key or certicate file cannot be read (using name: " + fileName + "). Check file permissions.";
			System.out.println(errMsg);
			throw new ValidationException(errMsg);
		}
		try {
			log("getMerchantFile", "Filepath: " + merchantFile.getName(), false);
			log("getMerchantFile", "Filepath: " + merchantFile.getCanonicalPath(), false);
			return merchantFile;
		}
		catch (IOException ioe) {
			log("getMerchantFileLocation", ioe.getMessage(), true);
			throw new ValidationException(ioe.getMessage());
		}
	}

	// Maps the transaction type to the PSIGate charge type code
	private int getChargeTypeCode() {
		// Transaction types not matched below keep code 0, the same as auth-capture.
		int code = 0;
		String transactionType = getTransactionType();

		if (transactionType.equals(AUTH_CAPTURE_TYPE)) {
			code = 0;
		}
		else if (transactionType.equals(AUTH_ONLY_TYPE)) {
			code = 1;
		}
		else if (transactionType.equals(CREDIT_TYPE)) {
			code = 3;
		}
		else if (transactionType.equals(PRIOR_AUTH_CAPTURE_TYPE)) {
			code = 2;
		}
		else if (transactionType.equals(VOID_TYPE)) {
			code = 9;
		}

		return code;
	}

	/**
	 * Null or empty input is read as "0.00"; non-numeric input such as "12,50" throws
	 * NumberFormatException with a generic message.
	 */
	private double parseAmount(String amount)
	throws NumberFormatException {
		double value;
		String s = amount;

		try {
			if ((s == null) || (s.length() == 0)) {
				s = "0.00";
			}
			value = new Double(s).doubleValue();
		}
		catch (NumberFormatException nfe) {
			throw new NumberFormatException(
			"Unable to convert an amount for this transaction to numeric value");
		}
		return (value);
	}

	/**
	 * Debug-only dump of the outgoing fields.
	 */
	private void logTransaction(JRequest jRequest, JOrder jOrder) {
		// use only for debugging the plugin transaction
		if (!FMPluginBroker._debug) {
			return;
		}
		FMPluginBroker.debug(this,"Dumping PSIGate transaction:");
		String cardNumber = jRequest.getCardNumber();
		// Only the last four digits are shown, e.g. "4111111111111111" logs as "****1111"; four or
		// fewer characters log as "****".
		FMPluginBroker.debug(this,"CC = " + ((cardNumber != null && cardNumber.length() > 4)
				? "****" + cardNumber.substring(cardNumber.length() - 4) : "****"));
		FMPluginBroker.debug(this,"ExMon = " + jRequest.getExpMonth());
		FMPluginBroker.debug(this,"ExYear = " + jRequest.getExpYear());
		FMPluginBroker.debug(this,"Type = " + jRequest.getChargeType());
		FMPluginBroker.debug(this,"RefNum = " + jRequest.getReferenceNumber());
		FMPluginBroker.debug(this,"ConfigFile = " + jRequest.getConfigFile());
		FMPluginBroker.debug(this,"Tax = " + jOrder.getTax());
		FMPluginBroker.debug(this,"Shipping = " + jOrder.getShipping());
		FMPluginBroker.debug(this,"Total = " + jRequest.getChargeTotal());
		FMPluginBroker.debug(this,"Email = " + jRequest.getEmail());
		FMPluginBroker.debug(this,"Zip = " + jRequest.getZip());
		FMPluginBroker.debug(this,"Addrs = " + jRequest.getAddr());
	}

	/**
	 * Errors always go to standard output; other messages appear only in debug mode, and any
	 * failure while logging is swallowed so it cannot interrupt a transaction.
	 */
	private void log(String intro, String msg, boolean ifError) {
		try {
			if (ifError) {
				System.out.println(msg + " @ " + intro);
			}
			else {
				if (FMPluginBroker._debug) {
					FMPluginBroker.debug(this,msg + " @ " + intro);
				}
			}
		}
		catch (Exception ex) {
			// do nothing
		}
	}

	/**
	 * Returns at once when both storeID+"key.der" and storeID+"cert.der" exist; throws IOException
	 * when the key file and storeID+".pem" are both missing; otherwise calls PemConverter.convert
	 * on the store id and directory.
	 */
	private void checkPemFiles(String storeID)
	throws IOException {
		File keyDir = null;
		String dirName = System.getProperty("JavaCompanion.dir");

		if (dirName == null) {
			keyDir = FMPluginBroker.getPreferencesDir();
		}
		else {
			keyDir = new File(dirName);
		}

		log("CheckPEMFile", "Searching for PSIGate files in " + keyDir.getCanonicalPath(), false);

		// look for separate key and certificate files
		File f = new File(keyDir, storeID+"key.der");
		// When the key file exists but the certificate does not, control also falls through to the
		// conversion below.
		if (f.exists()) {
			log("CheckPEMFile", "Found key file for " + storeID, false);
			//look for certifcate file
			f = new File(keyDir, storeID+"cert.der");
			if (f.exists()) {
				log("CheckPEMFile", "Found Certificate file for " + storeID, false);
				return;
			}
		}
		else {
			log("CheckPEMFile", "key file for " + storeID + " not found, looking for PEM file.", false);
			//look for PEM file, since the key file isn't found:
			f = new File(keyDir, storeID + ".pem");
			if (!f.exists()) {
				//PEM file not found
				throw new IOException("Cannote find PSIGate PEM file named "+storeID+".pem in the FileMaker Java Extensions Directory");
			}
		}

		log("CheckPEMFile", "Found PEM file for " + storeID, false);
		// Reached both when the .pem file was found and when only the certificate was missing.
		PemConverter.convert(storeID, keyDir);
	}
}
