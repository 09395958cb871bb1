/*
 * Builds an Echo payment request as a URL-encoded GET query from the PaymentGateway2 order fields
 * and sends it over HTTPS. The fields come from the card branch or the check branch depending on
 * the payment method. transactionType converts the generic transaction type to an Echo code. Extra
 * order-number fields are added for credits and prior-auth captures. The reply body is wrapped in
 * an EchoResponse2. Any missing field or exception is turned into a synthetic declined reply by
 * errorResponse, so sendRequest never throws. run and execute both delegate to it.
 */
package com.synonex.ecomm;

import com.synonex.fm.FMPluginBroker;

import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;

public class EchoGateway extends PaymentGateway2 
									implements Runnable, TransactionCodes {

	final String  echoHost = "wwws.echo-inc.com";
    final String  echoPath = "/scripts/INR200.EXE";
    /**
     * sendRequest builds its URL from echoPath alone; test mode is signalled by a DEBUG=T
     * parameter instead.
     */
    final String  echoTestPath = "/scripts/INR200.EXE";

	protected URL 			url;

	protected StringBuffer 	requestParams = null;
	protected StringBuffer 	debugParams   = null;

	/**
	 * Null or empty values are skipped entirely, so optional fields are simply left out of the
	 * query. Names and values are URL-encoded, and addAmp adds the leading '&'.
	 */
	private void appendParam(String name, String rawValue, boolean addAmp) {
		if (rawValue == null || rawValue.equals(""))
			return;
		String amp = addAmp ? "&" : "";
		requestParams.append(amp + URLEncoder.encode(name) + "=" + URLEncoder.encode(rawValue));
	}
	
	public void run() {
		sendRequest();
	}

	public GatewayResponse execute() {
		return sendRequest();
	}
	
	/**
	 * Maps payment method and transaction type to the Echo code. For non-card requests, CREDIT gives
	 * DC and anything else DD. For cards, null or AUTH_CAPTURE gives ES, or EV when a zip
	 * is set. AUTH_ONLY gives AS or AV by the same rule. CREDIT gives CR, and CAPTURE_ONLY and
	 * PRIOR_AUTH_CAPTURE both give DS. Any other type throws PluginException.
	 */
	private String transactionType() throws PluginException {
		
		String saleType = getTransactionType();
		
		if (!getPaymentMethod().equalsIgnoreCase(CC_METHOD)) {
			if (saleType.equalsIgnoreCase(CREDIT_TYPE)) {
				return "DC";
			}
			return "DD";
		}
		
		if (saleType == null || saleType.equalsIgnoreCase(AUTH_CAPTURE_TYPE)) {			
			if (isEmpty(getZip()))
				return "ES";
			return "EV";
		}
		
		if (saleType.equalsIgnoreCase(AUTH_ONLY_TYPE)) {
			if (isEmpty(getZip()))
				return "AS";
			return "AV";
		}
		
		if (saleType.equalsIgnoreCase(CREDIT_TYPE)) {
			return "CR";
		}
		
		if (saleType.equalsIgnoreCase(CAPTURE_ONLY_TYPE)) {			
			return "DS";
		}
		
		if (saleType.equalsIgnoreCase(PRIOR_AUTH_CAPTURE_TYPE)) {			
			return "DS";
		}
		
		// The thrown message lists the accepted types; sendRequest's catch returns it unchanged as
		// the error text.
		String msg =  "Invalid Sale Type {" +
			saleType +  "}; please use one of: " +
			AUTH_CAPTURE_TYPE + ", " +
			CAPTURE_ONLY_TYPE + ", " +
			PRIOR_AUTH_CAPTURE_TYPE  + ", " +
			CREDIT_TYPE + ", " +
			AUTH_ONLY_TYPE;
		throw new PluginException(msg);
	}
	
	public EchoResponse2 sendRequest() {

		try {
			// Reset on every call so that a retry starts from an empty query.
			requestParams = new StringBuffer();
			
			Writer 			out = null;

			boolean 		started = false;			

		
			if (isEmpty(getLogin()))
				return errorResponse("Missing login ID (merchant_echo_id)");
			// started is false, so merchant_echo_id is the first pair and gets no leading '&'.
			appendParam("merchant_echo_id", getLogin(), started);
			
			// nullToEmpty followed by appendParam's empty check means a missing PIN is left out
			// rather than sent blank.
			appendParam("merchant_pin", nullToEmpty(getTransactionKey()), true);
			appendParam("counter", "1", true);
			appendParam("order_type", "S", true);
			// Reports this host's own address from InetAddress.getLocalHost; a lookup failure
			// lands in the generic catch below with a "Plug-in Error: " prefix.
			appendParam("billing_ip_address", InetAddress.getLocalHost().getHostAddress(), true);									
			// May throw PluginException for an unknown sale type, which aborts the whole request
			// with that message.
			appendParam("transaction_type", transactionType(), true);
			if (!isEmpty(getTax()))
				appendParam ("sales_tax", formatAmount(getTax()) , true);
			
			// The amount is checked after sales_tax is appended; this causes no harm because an
			// error response discards the buffer.
			if (isEmpty(getFinalPrice()))
				return errorResponse("Missing amount");
			
			appendParam ("grand_total", formatAmount(getFinalPrice()) , true);
				

			
			if (!isEmpty(getSwipeData()))				
				appendParam("track1", getSwipeData(), true);
			
			appendParam("product_description", getDescription(), true);
							
			appendParam("billing_name", ( getFirstName()+" "+getLastName() ), true);
			
			appendParam("billing_address1", getAddress(), true);
			
			appendParam("billing_email", getEmail(), true);
			
			appendParam("billing_city", getCity(), true);
			appendParam("billing_state", getBillToState(), true);
			appendParam("billing_zip", getZip(), true);
			appendParam("billing_phone", getPhone(), true);										
			
			
			//ECHO_CC_CODE
			if (getPaymentMethod().equalsIgnoreCase(CC_METHOD)) {				
				
				appendParam("merchant_trace_nbr", getInvoiceNumber(), true);
				
				if (!isEmpty(getCardVerificationValue()))
					appendParam("cnp_security",getCardVerificationValue(), true);
						
				if (!isEmpty(getPoNumber()))
					appendParam("purchase_order_number", getPoNumber(), true);
				
				if (isEmpty(expiryDate))
					return errorResponse("Missing expiration date");
				
				appendParam("ccexp_month", getExpiryMonth(expiryDate), true);
				appendParam("ccexp_year",   getExpiryYear(expiryDate), true);					
			}
			else	//ECHO_ECHCK_CODE
			{	
				// In the check branch each required field returns an error when empty. Bank name
				// and license number go through appendParam and are dropped when empty.
				if (isEmpty(getBankAccount()))
					return errorResponse("Missing bank account number");
				appendParam("ec_account", getBankAccount(), true);
				
				if (isEmpty(getBankABACode()))
					return errorResponse("Missing bank routing code");
				appendParam("ec_rt", getBankABACode(), true);
				
				if (isEmpty(getAddress()))
					return errorResponse("Missing street address");
				appendParam("ec_address1", getAddress(), true);
				
				//Bank Name
				appendParam("ec_bank_name", getBankName(), true);
				
				if (isEmpty(getBillToState()))
					return errorResponse("Missing state");				
				appendParam("ec_state", getBillToState(), true);				
				
				if (isEmpty(getCity()))
					return errorResponse("Missing City");
				appendParam("ec_city", getCity(), true);
				
				if (isEmpty(getZip()))
					return errorResponse("Missing ZIP/postal code");
				appendParam("ec_zip", getZip(), true);
				
				if (isEmpty(getFirstName()))
					return errorResponse("Missing first name");
				appendParam("ec_first_name", getFirstName(), true);
				
				if (isEmpty(getLastName()))
					return errorResponse("Missing last name");
				appendParam("ec_last_name", getLastName(), true);
				
				if (isEmpty(getCheckNumber()))
					return errorResponse("Missing check number");
				appendParam("ec_serial_number", getCheckNumber(), true);
				
				//Payment Type
				appendParam("ec_payment_type", "PPD", true);	
				
				//Drivers License Number
				appendParam("ec_id_number", getDriversLicense(), true);
				
				//Drivers License State
				appendParam("ec_id_state", getDriversLicenseState(), true);
				
				
				
				//Drivers License Type
				appendParam("ec_id_type", "DL", true);
					
				
				if (isEmpty(getPayee()))
					return errorResponse("Missing Payee (Merchant's company name)");
				appendParam("ec_payee", getPayee(), true);					
			}
			if (isTestMode())
			{
				appendParam("DEBUG", "T", true);
			}
			
			// Credits and prior-auth captures refer back to an earlier Echo order, so the
			// EchoOrderNumber extra parameter is mandatory for both.
			if (getTransactionType().equalsIgnoreCase(CREDIT_TYPE) || getTransactionType().equalsIgnoreCase(
					PRIOR_AUTH_CAPTURE_TYPE)) {
				if (isEmpty(getParameter("EchoOrderNumber"))) 
				{
					return errorResponse(
							"EchoOrderNumber param required for " +
							"CREDIT and POST_AUTH_CAPTURE transactions.");	
				}
				
				appendParam("order_number", getParameter("EchoOrderNumber"), true);
				
				if (getTransactionType().equalsIgnoreCase(
					CREDIT_TYPE)) {
					
					appendParam("original_reference", getTransactionId(), true);
					
					// When EchoOriginalAmount is absent, the original amount defaults to the
					// current final price.
					if (isEmpty(getParameter("EchoOriginalAmount")))
						appendParam("original_amount",  formatAmount(getFinalPrice()), true);
					else
						appendParam("original_amount",  formatAmount(getParameter("EchoOriginalAmount")), true);
				}
								
				
				// An authorization code is sent only for prior-auth captures, and only when one is
				// present.
				if (getTransactionType().equalsIgnoreCase(PRIOR_AUTH_CAPTURE_TYPE) 
					&& !isEmpty(getBankAuthorizationCode())) 
				{
    				appendParam("authorization", getBankAuthorizationCode(), true);
    			}
			}
			
			if (FMPluginBroker._debug) {
				// The regex masks everything from '=' up to the next '&'; for example,
				// "merchant_pin=1234&counter=1" logs as "merchant_pin=XXXX&counter=1". This runs
				// before cc_number is appended, so the real card number never enters the debug
				// copy.
				debugParams = new StringBuffer(requestParams.toString().replaceAll("(merchant_pin|cnp_security)=[^&]*", "$1=XXXX"));
				debugParams.append("&card_number=" + maskCardNumber(getCreditCardNumber()));

				FMPluginBroker.debug (this, debugParams.toString());
				debugParams = null;
			}
			
			// The card number goes on last for both payment branches; appendParam leaves it out
			// when it is empty.
			appendParam("cc_number", getCreditCardNumber(), true);			
		}
		catch (Exception e) {

			if (!(e instanceof com.synonex.ecomm.PluginException)) {
				String error = "Plug-in Error: " + e.getMessage();
				System.out.println(error);

				return errorResponse(error);
			}
			return errorResponse(e.getMessage());
		}

		try {
			
			// The URL is the same in test and live mode.
			StringBuffer 	responseBuff = sendHttpsRequest("GET", 
							"https://" + echoHost +					
							echoPath +
							"?" + 
							requestParams.toString(), 
						"", null);

			return new EchoResponse2(responseBuff.toString());
			
		}
		catch (UnknownHostException e) {
			e.printStackTrace();
			return errorResponse("Cant resolve echo hostname");
		}		
		catch (MalformedURLException e) {
			e.printStackTrace();	
			return errorResponse("Invalid Echo URL");
		}
		catch (ProtocolException e) {
			e.printStackTrace();	
			return errorResponse("Protocol Exception");
		}
		catch (IOException e) {		
			e.printStackTrace();	
			return errorResponse(e.getMessage());
		}
		catch (Exception e) {
			e.printStackTrace();
			return errorResponse(e.getMessage());
		}
	}

	/**
	 * Fakes an Echo reply with status D and the message inside a CCAUTH_ERROR element, so callers
	 * handle failures as a normal declined response.
	 */
	private EchoResponse2 errorResponse(String msg) {		
		StringBuffer   str = new StringBuffer("<ECHOTYPE1></ECHOTYPE1><ECHOTYPE3><status>D</status></ECHOTYPE3>");		
		str.append("<CCAUTH_ERROR>"+msg+"</"+"CCAUTH_ERROR"+">" + "\r");
		return new EchoResponse2(str.toString());
	}

	public String toString() {
		return "Echo Gateway";
	}
	
}
