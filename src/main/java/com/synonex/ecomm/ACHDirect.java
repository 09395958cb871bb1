/*
 * Builds a name=value request for the ACHDirect payments gateway from the transaction data
 * inherited from PaymentGateway2, sends it over TLS to a test or live port, and wraps the reply in
 * an ACHDirectResponse. Both execute and run go through sendRequest, and run discards the
 * response. sendRequest asks transactionCode for a two-digit code, then appends fields through
 * appendField into the shared requestBuffer, then hands the text to sendOverSsl. requestBuffer is
 * reset at the start of each sendRequest and read at its end, so calls on one instance must not
 * overlap. Exceptions raised while building or sending come back as an errorResponse reply rather
 * than being thrown.
 */
package com.synonex.ecomm;

import com.synonex.ecomm.card.CardValidator;
import com.synonex.fm.FMPluginBroker;

import iaik.security.ssl.CipherSuite;
import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.SSLContext;
import iaik.security.ssl.SSLSocket;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class ACHDirect extends  PaymentGateway2 implements Runnable, ResponseCodes {
	/**
	 * Test mode selects testPath with port 6050, and live mode selects livePath with port 5050;
	 * both modes use the same host.
	 */
	protected String hostName = "www.paymentsgateway.net";
	protected String testPath = "/cgi-bin/posttest.pl";
	protected String livePath = "/cgi-bin/postauth.pl";
	protected int testPort = 6050;
	protected int livePort = 5050;
	/**
	 * Replaced by a new buffer in every sendRequest, and appendField writes each field into it as
	 * name=value followed by a newline.
	 */
	protected StringBuffer requestBuffer = null;


	protected String getHostName() {
		return hostName;
	}

	protected String getPath() {
		return isTestMode() ? testPath : livePath;
	}
	
	// Values are always URL-encoded; the encode flag is not consulted.
	private void appendField(String name, String value, boolean encode) {
		// Null or empty values are dropped, so optional fields simply don't appear in the request.
		if (value != null && !value.equals(""))
			requestBuffer.append(name + "=" + URLEncoder.encode(value) + "\n");
	}
	
	public void run() {
		sendRequest();
	}

	public GatewayResponse execute() {
		return sendRequest();
	}


	/**
	 * Maps the payment method and transaction type, both compared without case, to the gateway's
	 * two-digit code. CC gives 10 to 15, and any other method gives 20 to 25, with the second
	 * digit set by the type in the same order. For example, CC with VOID gives 14, and a non-card
	 * method with CREDIT gives 23. An unknown type throws PluginException, and a null method or
	 * type throws NullPointerException; sendRequest turns either into an error reply.
	 */
	private String transactionCode()
	throws PluginException {
		String mode = getTransactionType();
		String paymentMethod = getPaymentMethod();
		String code = "";
	
		if (paymentMethod.equalsIgnoreCase("CC")) {
			if (mode.equalsIgnoreCase("AUTH_CAPTURE"))
				code = "10";
			else if (mode.equalsIgnoreCase("AUTH_ONLY"))
				code = "11";
			else if (mode.equalsIgnoreCase("PRIOR_AUTH_CAPTURE"))
				code = "12";
			else if (mode.equalsIgnoreCase("CREDIT"))
				code = "13";
			else if (mode.equalsIgnoreCase("VOID"))
				code = "14";
			else if (mode.equalsIgnoreCase("CAPTURE_ONLY"))
				code = "15";
			else
				throw new PluginException("Unknown transaction type or payment method supplied (" + 
					mode + ", " + paymentMethod + ").");
		}
		else {
			if (mode.equalsIgnoreCase("AUTH_CAPTURE"))
				code = "20";
			else if (mode.equalsIgnoreCase("AUTH_ONLY"))
				code = "21";
			else if (mode.equalsIgnoreCase("PRIOR_AUTH_CAPTURE"))
				code = "22";
			else if (mode.equalsIgnoreCase("CREDIT"))
				code = "23";
			else if (mode.equalsIgnoreCase("VOID"))
				code = "24";
			else if (mode.equalsIgnoreCase("CAPTURE_ONLY"))
				code = "25";
			else
				throw new PluginException("Unknown transaction type or payment method supplied (" + 
					mode + ", " + paymentMethod + ").");
		}
		
		return code;
	}


	public ACHDirectResponse sendRequest() {
		int trans;
	
		try {
			requestBuffer = new StringBuffer();
			// transactionCode either throws or returns a digit string, so parsing succeeds here;
			// the int form is what the advanced test compares.
			trans = Integer.parseInt(transactionCode());
			
			boolean advanced = false;
			
			// The advanced codes are prior-auth capture (12, 22), void (14, 24) and capture-only
			// (15, 25), which all refer back to an earlier transaction.
			if (trans == 12 || trans == 14 || trans == 22 
				|| trans == 15 || trans == 25 || trans == 24)
				advanced = true;
	
			appendField("pg_merchant_id", getLogin(), false);
			appendField("pg_password", getTransactionKey(), true);
			appendField("pg_software_name", "CCAuthorize", true);
			appendField("pg_transaction_Type", transactionCode(), true);
	
			if (advanced) {
				// The original authorization code and trace number identify the earlier
				// transaction this one acts on.
				appendField("pg_original_authorization_code", getBankAuthorizationCode(), true);
				appendField("pg_original_trace_number", getTransactionId(), true);
			}
	
			// Capture-only still needs the amount, billing and payment data, so only prior-auth
			// capture and void are sent with just the original references.
			if (!advanced || trans == 15 || trans == 25) {
				appendField("pg_total_amount", getFinalPrice(), true);
		
				if (!isEmpty(getTax()))
					appendField("pg_sales_tax_amount", getTax(), true);
				appendField("pg_consumer_id", getCustomerId(), true);
				appendField("ecom_consumerorderid", getInvoiceNumber(), true);
				appendField("pg_billto_postal_name_company", getCompanyName(), true);
				appendField("ecom_billto_postal_name_first", getFirstName(), true);
				appendField("ecom_billto_postal_name_last", getLastName(), true);
				appendField("ecom_billto_postal_street_line1", getAddress(), true);
				appendField("ecom_billto_postal_city", getCity(), true);
				appendField("ecom_billto_postal_stateprov", getBillToState(), true);
				appendField("ecom_billto_postal_postalcode", getZip(), true);
				appendField("ecom_billto_postal_countrycode", getCountry(), true);
				appendField("ecom_billto_telecom_phone_number", getPhone(), true);
				appendField("ecom_billto_online_email", getEmail(), true);
		
				// Payment card specific data
				String paymentMethod = getPaymentMethod();
				String cardType = "";
		
				if (paymentMethod.equalsIgnoreCase("CC")) {
					appendField("ecom_payment_card_number", getCreditCardNumber(), true);
					appendField("ecom_payment_card_expdate_month", getExpiryMonth(getExpiryDate()), true);
					appendField("ecom_payment_card_expdate_year", getExpiryYear(getExpiryDate()), true);
					appendField("ecom_payment_card_verification", getCardVerificationValue(), true);
					appendField("ecom_payment_card_name", getFirstName() + " " + getLastName(), true);
					if (!isEmpty(getSwipeData()))
						appendField("pg_cc_swipe_data", getSwipeData(), true);
		
					cardType = CardValidator.getCardType(getCreditCardNumber());
		
					// Card names from CardValidator become the gateway's four-letter codes; any
					// other result, including an unrecognized number, is sent as VISA.
					if (cardType.equals("MasterCard"))
						cardType = "MAST";
					else if (cardType.equals("Diner's Club"))
						cardType = "DINE";
					else if (cardType.equals("Discover"))
						cardType = "DISC";
					else if (cardType.equals("American Express"))
						cardType = "AMER";
					else cardType = "VISA";
			
					appendField("ecom_payment_card_type", cardType, true);
				}
		
				else {
					appendField("ecom_payment_check_trn", getBankABACode(), true);
					appendField("ecom_payment_check_account", getBankAccount(), true);
			
					String acctType = getBankAccountType();
					// Checking and Savings become C and S; any other non-empty value is sent
					// unchanged.
					if (!isEmpty(acctType)) {
						if (acctType.equalsIgnoreCase("Checking"))
							acctType = "C";
						else if (acctType.equalsIgnoreCase("Savings"))
							acctType = "S";
			
						appendField("ecom_payment_check_account_type", acctType, true);
					}
		
					appendField("ecom_payment_check_checkno", getCheckNumber(), true);
		
					if (!isEmpty(getSsNumber()))
						appendField("pg_billto_ssn", getSsNumber(), true);
			
					if (!isEmpty(getDriversLicense())) {
						appendField("pg_billto_dl_number", getDriversLicense(), true);
						appendField("pg_billto_dl_state", getDriversLicenseState(), true);
					}
			
					if (!isEmpty(getDateOfBirth())) {
						appendField("pg_billto_date_of_birth", getDateOfBirth(), true);
					}
				}
			}
	
			// endofdata marks the end of the request and is appended even when no field was added.
			requestBuffer.append("endofdata\n");
			// The request holds passwords and account data, so only its size is logged
			if (FMPluginBroker._debug)
				FMPluginBroker.debug(this, "ACHDirect request prepared (" + requestBuffer.length() + " chars)");
		}
		catch (Exception e) {
			// Errors here, such as an unknown transaction type, return before any network
			// connection is made.
			String message = "Error while creating ACHDirect Transaction:" + e.getMessage();
			System.out.println(errorResponse(message));
			return new ACHDirectResponse(errorResponse(message));
		}
		
		try {
			return new ACHDirectResponse(sendOverSsl(getHostName(), isTestMode() ? testPort : livePort, 
				getPath(), requestBuffer.toString()));
		}
		catch (Exception e) {
			System.out.println(e);
			return new ACHDirectResponse(errorResponse("Exception thrown" + e.getMessage()));
		}
	}


	/**
	 * Opens a TLS socket limited to two RSA AES-CBC suites, writes the request, reads the reply
	 * line by line until the stream ends, and returns it through extractBody. The finally block
	 * closes the socket on success and on failure.
	 */
	private String sendOverSsl(String host, int port, String path, String request)
	throws IOException {
		InputStream is = null;
		OutputStream os = null;
		SSLSocket socket = null;
		CipherSuite[] cipherSuites;
		SSLContext sslContext = new SSLClientContext();

		cipherSuites = new CipherSuite[] {
			CipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA,
			CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA,
		};
		sslContext.setEnabledCipherSuites(cipherSuites);
		StringBuffer sb = new StringBuffer();

		try  {
			socket = new SSLSocket(host, port, sslContext);
			is = socket.getInputStream();
			os = socket.getOutputStream();

			// getBytes uses the platform default charset; the URL-encoded values and ASCII field
			// names make the request plain ASCII.
			os.write(request.getBytes());
			os.flush();

			BufferedReader ir = new BufferedReader(new InputStreamReader(is));
			String s = null;
			char[] buf = new char[1024];
			int len = 0;

			try {
				while ((s = ir.readLine()) != null) {
					FMPluginBroker.debug(this, ">>" + s);
					// readLine strips line ends, and each line gets \r instead, the same separator
					// that errorResponse uses.
					sb.append(s + "\r");
				}
			}
			catch (SocketException se) {
				// A socket closed by the server after its reply is expected, so it is not
				// reported. Lines that arrived before a read error are kept and returned, and the
				// error is rethrown only when nothing was read.
				if (!se.getMessage().toLowerCase().endsWith("closed"))  {
					System.out.println("Read exception");
					se.printStackTrace();
				}
				if (sb.length() == 0)
					throw se;
			}
			catch (IOException e) {
				if (sb.length() == 0) {
					System.out.println(e.getMessage());
					throw e;
				}
			}

			return extractBody(sb.toString());
		}
		catch (IOException e) {
			// Closed-connection messages are not printed, but other messages are; the exception is
			// rethrown either way.
			if (!e.getMessage().toLowerCase().endsWith("closed connection"))  {
				System.out.println(e.getMessage());
			}
			// A failed send is reported by the caller as an error response
			throw e;
		}
		finally {
			if (socket != null)
				try {
					socket.close();
				}
				catch (IOException ex) {}
		}
	}


	/**
	 * Posts the request over plain HTTP to a fixed test URL and collects reply lines, joined with
	 * \r, until a line reading endofdata or the end of the stream. Any exception is printed and
	 * swallowed, so the caller gets whatever was read, possibly an empty string.
	 */
	private String sendViaHttp(String requestData) {
		String requestURL = "http://www.paymentsgateway.net:4000/cgi-bin/posttest.pl";
		StringBuffer sb = new StringBuffer();
		
		try {
			URL url = new URL(requestURL);

			URLConnection c = url.openConnection();
			c.setDoOutput(true);
			c.setDoInput(true);
			c.setAllowUserInteraction(false);
			c.setUseCaches(false);

			DataOutputStream o = new DataOutputStream(c.getOutputStream());
			o.writeBytes(requestData);

			o.flush();
			o.close();

			BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()));

			for (String res = br.readLine(); res != null; res = br.readLine()) {
				if (res.equals("endofdata"))  {
					System.err.println("END OF DATA = " + res);
					break;
				}

		  		System.out.println(">>" + res);
				sb.append(res + "\r");
			}

			br.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return sb.toString();
	}


	// Returns the text after the first blank line (CRLF CRLF), or the whole message if there is none
	private String extractBody(String msg) {
		if (msg == null || msg.length() == 0)
			return msg;
		
		String msgBody = msg;
	
		// A CRLF right after another CRLF ends the header, and any other character resets
		// lastrcrn. The loop stops one short of the end, so data[i+1] stays in range. For
		// H\r\n\r\nbody (length 9, len 8) the second pair starts at i=3, and the body is the 4
		// characters from index 5.
		char[] data = msg.toCharArray();
		boolean lastrcrn = false;
		int len = data.length - 1;
	
		for (int i = 0; i < len; i++) {
			if (data[i] == '\r' && data[i+1] == '\n') {
				if (lastrcrn) {
					msgBody = new String(data, i+2, len-i-1);
					break;
				}
	
				lastrcrn = true;
				// Skips the \n so that the next pair is tested from the character after it.
				i++;
			}
			else
				lastrcrn = false;
		}
	
		return msgBody;
	}


	/**
	 * Builds a reply with type E and code F1000 in the same \r-separated name=value form that
	 * sendOverSsl returns, so ACHDirectResponse always receives one format.
	 */
	private String errorResponse(String msg) {
		return("pg_response_type=E\rpg_response_code=F1000\r" +
			"pg_response_description=" + msg + "\r");
	}


	public String toString() {
		return "ACHDirect";
	}
}
