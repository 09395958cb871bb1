/*
 * Builds a DirectOne payment request as a URL-encoded GET query from the order fields inherited
 * from PaymentGateway2. It sends the request over HTTPS to the test or live script and wraps the
 * reply body in a DirectOneResponse2. Both run and execute go through sendRequest. Missing
 * required fields and caught exceptions do not escape; they become a synthetic reply built by
 * errorResponse.
 */
package com.synonex.ecomm;

import com.synonex.fm.FMPluginBroker;

import java.io.IOException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;

public class DirectOneGateway2 extends PaymentGateway2 
									implements Runnable, BofAResponseFields {

	final String  directHost = "vault.safepay.com.au";
	final String  processPath = "/cgi-bin/direct_process.pl";
	final String  testPath = "/cgi-bin/direct_test.pl";
	
	protected URL 			url;

	protected StringBuffer 	requestParams = null;
	protected StringBuffer 	debugParams   = null;

	/**
	 * A null or empty value drops the whole pair, name included. The name and the value are both
	 * URL-encoded, and addAmp puts a separator in front, so only the first pair should pass false.
	 */
	private void appendParam(String name, String value, boolean addAmp) {
		if (value == null || value.equals(""))
			return;
		String amp = addAmp ? "&" : "";
		requestParams.append(amp + URLEncoder.encode(name) + "=" + URLEncoder.encode(value));
	}
	
	public void run() {
		sendRequest();
	}

	public GatewayResponse execute() {
		return sendRequest();
	}
	
	public DirectOneResponse2 sendRequest() {

		try {
			// The buffer is rebuilt on each call, so a repeated sendRequest never carries over
			// earlier pairs.
			requestParams = new StringBuffer();
			
			Writer 			out = null;

			boolean 		started = false;

			String	merchantId = getLogin();
			if (merchantId == null || merchantId.equals(""))
				return errorResponse("Missing login ID (vendor_name)");
			// started is still false here, so vendor_name opens the query with no leading '&'.
			appendParam("vendor_name", merchantId, started);


			String transKey = getTransactionKey();
			if (transKey == null || transKey.equals(""))
				return errorResponse("Missing vendor password");
			appendParam("vendor_password", transKey, true);

			String cardType = "AUTO";
			appendParam("card_type", cardType, true);
		 
			String finalPrice = getFinalPrice();
			if (finalPrice == null || finalPrice.equals(""))
				return errorResponse("Missing payment amount");
			appendParam("payment_amount", finalPrice, true);
			
			String orderId = getInvoiceNumber();
			appendParam("payment_reference", orderId, true);

			if (expiryDate == null || expiryDate.equals(""))
				return errorResponse("Missing expiration date");
			String year = getExpiryYear(expiryDate);
			if (year != null) {
				// Keeps the year from its third character on; for example, month "05" and year
				// "2027" give card_expiry "0527".
				year = year.substring(2);
			}
			appendParam("card_expiry", getExpiryMonth(expiryDate) + year, true);
			
			String cardHolder = getFirstName()+" "+getLastName();
			appendParam("card_holder", cardHolder, true);

			// The debug copy is taken before the card number is appended, so it shows HIDDEN in
			// place of the real number.
			if (FMPluginBroker._debug) {
				debugParams = new StringBuffer(requestParams.toString());
				debugParams.append("&card_number=HIDDEN");
			}
			String creditCardNum = getCreditCardNumber();
			if (creditCardNum == null || creditCardNum.equals(""))
				return errorResponse("Missing card number");
			appendParam("card_number", creditCardNum, true);
			
		}
		catch (Exception e) {

			// A PluginException message is returned as is, while any other exception gets a
			// "Plug-in Error: " prefix.
			if (!(e instanceof com.synonex.ecomm.PluginException)) {
				String error = "Plug-in Error: " + e.getMessage();
				System.out.println(error);

				return errorResponse(error);
			}
			return errorResponse(e.getMessage());
		}

		try {
			// Test mode only swaps the script path; the host and the parameters stay the same.
			StringBuffer 	responseBuff = sendHttpsRequest("GET", 
							"https://"+directHost + 
							(isTestMode() ? testPath : processPath) + 
							"?" + 
							requestParams.toString(), 
						"", null);

			return new DirectOneResponse2(responseBuff.toString());
			
		}
		catch (MalformedURLException e) {
			e.printStackTrace();	
			return errorResponse(e.getMessage());
		}
		catch (ProtocolException e) {
			e.printStackTrace();	
			return errorResponse(e.getMessage());
		}
		catch (IOException e) {		
			e.printStackTrace();	
			return errorResponse(e.getMessage());
		}
	}

	/**
	 * Fakes a gateway reply as CRLF-separated name=value lines with summary_code=3 and
	 * response_code=-1, carrying msg as response_text, so failures reach the caller through the
	 * normal response type.
	 */
	private DirectOneResponse2 errorResponse(String msg) {
		StringBuffer   str = new StringBuffer("summary_code=3\r\n");
		str.append("response_text=" + msg + "\r\n");
		str.append("response_code=-1\r\n");
		return new DirectOneResponse2(str.toString());
	}

	public String toString() {
		return "DirectOne";
	}
	
}
