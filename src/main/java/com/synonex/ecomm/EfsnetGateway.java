/*
 * Turns the inherited credit card transaction into a URL-encoded EFSNet request, posts it as an
 * HTTP/1.0 POST over an IAIK SSL socket and wraps the reply body in an EfsNetResponse. execute
 * delegates to sendRequest, which maps the transaction type to an EFSNet method name through
 * getMethodName, checks payment method and amount, adds type-dependent parameters through
 * appendParam, logs a masked copy, and only then appends the card number and posts. requestBuffer
 * is instance state rebuilt on every call, so one instance must not build two requests at once.
 * Failures inside sendRequest return a response built from formatErrorResponse in query-string
 * form instead of throwing.
 */
package com.synonex.ecomm;

import com.synonex.fm.FMPluginBroker;

import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.SSLContext;
import iaik.security.ssl.SSLSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * makes connection to the EFSNet gateway and communicates with it according to its API.
 */
public class EfsnetGateway extends PaymentGateway2 implements TransactionTypes
{
    // Configuration Constants
    private static final String APPLICATION_ID = "CCAuthorize v2.6.78";

    // EfsNet info
    protected String testHost = "testefsnet.concordebiz.com";
    protected String path = "/EFSnet.dll";
    protected String host = "efsnet.concordebiz.com";
    protected URL url;

	// For building supporting structures
    protected StringBuffer requestBuffer = null;

	/**
	 * Skips null or empty values, so fields passed through nullToEmpty below are left out when
	 * absent; only the value is URL-encoded, and amp adds the leading & so only the first
	 * parameter, Method, is passed false.
	 */
	private void appendParam(String name, String val, boolean amp) {

    	if (val != null && !val.equals("")) {
    		requestBuffer.append((amp?"&":"")+name+"="+URLEncoder.encode(val));
		}
	}

	// replaces a parameter value in a request string before it is logged
	private String maskParam(String request, String name, String val) {
		if (val == null || val.equals(""))
			return request;
		// Looks for the encoded pair exactly as appendParam wrote it and swaps the first match for
		// XXX, so StoreKey=ab%2Fc becomes StoreKey=XXX; a null or empty value, or no match, leaves
		// the request unchanged.
		String param = name + "=" + URLEncoder.encode(val);
		int pos = request.indexOf(param);
		if (pos < 0)
			return request;
		return request.substring(0, pos) + name + "=XXX" + request.substring(pos + param.length());
	}

   /**
    * execute():  Overrides the generic execute in PaymentGateway2 to call the specialized method: sendRequest() 
    */
    public GatewayResponse execute() {
         return sendRequest();
    }
    
 	/**
 	 * Builds the EFSNet request from the transaction data and posts it to the gateway.
 	 */
 	public EfsNetResponse sendRequest() {
		try
		{
            // Rebuilt per call so nothing from an earlier request remains.
            requestBuffer = new StringBuffer();

        	// establish the correct EfsNetMethodName value
            String methodName = "";
            // An unsupported type makes getMethodName throw, and its message becomes a -1 error
            // before any other check runs.
            try {
            	methodName = getMethodName();
            }
            catch (Exception e) {
            	return new EfsNetResponse(formatErrorResponse(e.getMessage(),
            			"-1"));
            }
            // Method is appended first, which is why it is the one parameter without a leading &.
            appendParam("Method", methodName, false);

            // Check payment method
            if (!getPaymentMethod().equals(CC_METHOD)) {
            	// Code -2 for any payment method other than CC_METHOD; this comparison is case
            	// sensitive.
            	return new EfsNetResponse(formatErrorResponse(
						"[Internal Error] Only credit card transactions supported at this time.",
						"-2"));
            }
            
            // Check transaction amount
            String val = getFinalPrice();
			// Only a null amount is caught here; any other value goes to formatAmount, and an
			// exception there ends in the -1 error below.
			if (val == null) {
            	return new EfsNetResponse(formatErrorResponse(
        					"[Internal Error] Invalid or missing transaction amount.",
        					"-3"));
            }
            String fPrice = formatAmount(val);

            // Now start building the request
			appendParam("StoreID", getLogin(), true);
			// Kept in a local so the same value can be masked in the log line.
			String storeKey = getEncryptionKey();
			appendParam("StoreKey", storeKey, true);
			appendParam("ApplicationID", APPLICATION_ID, true);
			appendParam("ReferenceNumber", getInvoiceNumber(), true);
			appendParam("TransactionAmount", fPrice, true);
			// Refunds and settles refer to an earlier transaction: OriginalTransactionAmount is
			// sent equal to this amount, and OriginalTransactionID is left out when the id is null
			// or empty.
			if (getTransactionType().equalsIgnoreCase(CREDIT_TYPE) ||
					getTransactionType().equalsIgnoreCase(PRIOR_AUTH_CAPTURE_TYPE)) {
				appendParam("OriginalTransactionAmount", fPrice, true);
				val = getTransactionId();
				val = nullToEmpty(val);
				appendParam("OriginalTransactionID", val, true);
			}
			String cvv2 = null;
			if (getTransactionType().equalsIgnoreCase(AUTH_ONLY_TYPE) ||
					getTransactionType().equalsIgnoreCase(AUTH_CAPTURE_TYPE)) {
				// Authorizations and charges send the expiry twice, once with a two-digit year and
				// once with the year as returned; substring(2) turns 2027 into 27 and throws on a
				// year shorter than two characters.
				appendParam("ExpirationMonth", getExpiryMonth(getExpiryDate()), true);
				appendParam("ExpirationYear", getExpiryYear(getExpiryDate()).substring(2), true);
				appendParam("CreditCardExpiryMonth", getExpiryMonth(getExpiryDate()), true);
				appendParam("CreditCardExpiryYear", getExpiryYear(getExpiryDate()), true);
				cvv2 = getCardVerificationValue();
				appendParam("CardVerificationValue", cvv2, true);
	
				// The joining space keeps BillingName from being empty, so it is sent even when
				// both names are absent, encoded as +.
				val = nullToEmpty(getFirstName()) + " " + nullToEmpty(getLastName());
				appendParam("BillingName", val, true);						// card owner data
				// Each billing field passes through nullToEmpty and is then dropped by appendParam
				// when empty.
				appendParam("BillingAddress", nullToEmpty(getAddress()), true); // may need concat of street1 & 2
				appendParam("BillingPostalCode", nullToEmpty(getZip()), true);
				appendParam("BillingCity", nullToEmpty(getCity()), true);
				appendParam("BillingState", nullToEmpty(getBillToState()), true);
				appendParam("BillingPhone", nullToEmpty(getPhone()), true);
				appendParam("BillingCountry", nullToEmpty(getCountry()), true);
				appendParam("BillingEmail", nullToEmpty(getEmail()), true);
			}
			// Voice-authorized captures carry the bank authorization code instead of card data.
			if (getTransactionType().equalsIgnoreCase(CAPTURE_ONLY_TYPE)) {
				appendParam("AuthorizationNumber", nullToEmpty(getBankAuthorizationCode()), true);
			}
            // Sales tax is added for every transaction type whenever a tax value is present.
            if (!isEmpty(getTax())) {
            	appendParam("SalesTaxAmount", getTax(), true);
            }
            // The log is written before AccountNumber is appended, so the card number never
            // reaches it; StoreKey and CardVerificationValue are masked, and cvv2 stays null for
            // types that did not send it, which leaves that part unchanged.
            String logged = maskParam(requestBuffer.toString(), "StoreKey", storeKey);
            logged = maskParam(logged, "CardVerificationValue", cvv2);
            FMPluginBroker.debug(this, logged+"&CreditCardNumber=XXX");	// hidden for security
            appendParam("AccountNumber", getCreditCardNumber(), true);
		}
		catch (Exception e) {
			// Build failures, such as a null transaction type, become -1 errors, the same code
			// used for an unsupported type.
			String eMsg = "Error while creating EFSNet request:" + e.getMessage();
			System.out.println(eMsg);
			return new EfsNetResponse(formatErrorResponse(eMsg, "-1"));
		}

		try	{
			// Test mode selects testHost, otherwise host; port 443 and the path are fixed and no
			// Referer is sent. Exceptions escaping postOverSsl become -2 responses, a code also
			// used for an unsupported payment method.
			String response = postOverSsl(
					(isTestMode() ? testHost : host), 443, path, requestBuffer.toString(), null);
			return new EfsNetResponse(response);
		} catch(Exception e) {
			System.out.println(e);
			return new EfsNetResponse(formatErrorResponse("Exception thrown: " + e.getMessage(), "-2"));
		}
	}

	/**
	 * Returns the HTTP body once the read ends; a read failure before any data returns a formatted
	 * error string, and a connect or write failure returns whatever had been read, headers
	 * included, often an empty string.
	 */
	private String postOverSsl(String host, int port, String path, String postString, String referalUrl)
	   throws IOException
	{
		InputStream in = null;
		OutputStream out = null;
		SSLSocket socket = null;
		
		SSLContext sslContext = new SSLClientContext ();
		sslContext.setAllowedProtocolVersions(0x0301, 0x0303);	// TLS 1.0 through TLS 1.2

		// encode and post the request to the server
		StringBuffer responseBuffer = new StringBuffer();
		char [] buf = new char [1024];
				
		try	{
			socket = new SSLSocket(host, port, sslContext);	
			in = socket.getInputStream();
			out = socket.getOutputStream();
			// HTTP/1.0 makes the server close the connection after replying, which ends the read
			// loop; Content-Length counts characters, equal to bytes because the encoded body is
			// ASCII.
			byte[] postLines = ( 
			     "POST " + path + " HTTP/1.0\r\nHost: " +
			     host + "\r\n" +
			     ((referalUrl==null)?"":"Referer: " + referalUrl + "\r\n") + 
			     "Content-Length: " + postString.length() + "\r\n\r\n" + postString ).getBytes();
	
			out.write(postLines);
			out.flush();
	
			InputStreamReader reader = new InputStreamReader(in);
			int len = 0;
			try	{
				while ((len = reader.read(buf, 0, buf.length)) != -1) {
                    FMPluginBroker.debug(this, ">>" + (new String(buf, 0, len)) );
					responseBuffer.append(new String(buf, 0, len));
                }
            }
            catch (SocketException e) {
                // A socket reported as closed is treated as the end of data and the text read so
                // far is kept.
                if ((e.getMessage().toLowerCase()).endsWith("closed")) {
                    // ignore closed socket
                } else {
                    System.out.println("Read exception");
                    e.printStackTrace();
                }
            }
            catch (IOException e) {
                // With some data already read the failure is ignored and the partial text goes on
                // to extractBody.
                if ((responseBuffer == null) || (responseBuffer.length() == 0)) {
                    System.out.println(e.getMessage());
                    return formatErrorResponse("Exception thrown: " + e.getMessage(), "-2");
                }
            }
			return extractBody(responseBuffer.toString());
		} catch (IOException ioe) {
		    if ((ioe.getMessage().toLowerCase()).endsWith("closed connection")) {
	            // ignore closed connection
	        }
		    else {
		        System.out.println(ioe.getMessage());
		    }
		   
		    // Returned as read, without header stripping.
		    return responseBuffer.toString();
		}
		finally {
			// Runs on every path, including the early error return from the read loop.
			if (socket != null) try { socket.close(); } catch (IOException e) { }
		}
	}
		
	/**
	 * checks the transaction type & returns the EfsNet specific method name for the transaction type
	 * @return String 
	 */
	private String getMethodName()
		throws Exception
	{
		// Comparisons ignore case; a null type throws NullPointerException, which sendRequest
		// catches like an unsupported type and turns into a -1 error.
		String txnType = getTransactionType();

		if (txnType.equalsIgnoreCase(AUTH_CAPTURE_TYPE))
			return "CreditCardCharge";
		else if (txnType.equalsIgnoreCase(AUTH_ONLY_TYPE))
			return "CreditCardAuthorize";
		else if (txnType.equalsIgnoreCase(CREDIT_TYPE))
			return "CreditCardRefund";
		else if (txnType.equalsIgnoreCase(PRIOR_AUTH_CAPTURE_TYPE))
			return "CreditCardSettle";
		else if (txnType.equalsIgnoreCase(CAPTURE_ONLY_TYPE))
			return "CreditCardVoiceAuthorize";
		else
			throw new Exception("[Internal Error] Invalid or unsupported transaction type: " + txnType);
	}

	/**
	 * Builds the error as an unencoded query string: ("bad", "-3") gives
	 * ResponseCode=-3&ResultCode=000&ResultMessage=bad&TransactionID=0 followed by zeroed approval
	 * and authorization numbers.
	 */
	private String formatErrorResponse(String message, String result) {
		return "ResponseCode="+result+"&ResultCode=000&ResultMessage="+message+
			   "&TransactionID=0&ApprovalNumber=0&ApprovalNumber=0&AuthorizationNumber=0";
	}

	// strips the HTTP headers, returning the text after the first blank line
	private String extractBody(String httpResponse)
	{
		char[] buf;
		
		if (httpResponse == null || httpResponse.length() == 0)
			return httpResponse;
	    
		// A blank line, CR LF CR LF, ends the headers; firstReturnFound remembers a CRLF just
		// passed and any other character clears it. For A CR LF CR LF OK, of length 7, len is 6,
		// the second CRLF is at i=3, and 2 characters (6-3-1) are taken from index 5, giving OK;
		// with no blank line the input is returned whole.
		buf = httpResponse.toCharArray();
	    int len = buf.length - 1;
	    boolean firstReturnFound = false;
	    for (int i=0;i<len;i++)
	    {
	    	if ((buf[i] == '\r') && (buf[i+1] == '\n'))
	    	{
                if (firstReturnFound)
            		return new String (buf, i+2, len-i-1);
                firstReturnFound = true;
            	i++;
	    	}
	    	else
	    		firstReturnFound = false;
	    }
	    
	    return httpResponse;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return "EFSNet";
	}
}
