/*
 * Sends a card payment as a URL-encoded form POST over a raw TLS socket and wraps the reply in a
 * BofAResponse. authorize builds the body in ReqBuff from the inherited order and card fields, and
 * in debug mode takes a masked copy in LogBuff. processTransaction then opens the socket, writes a
 * hand-built HTTP/1.0 request, reads until the stream ends and hands the body to stripHeaders.
 * ReqBuff and LogBuff are instance state that each authorize call replaces, so one instance should
 * run one transaction at a time.
 */
package com.synonex.ecomm;

import com.synonex.fm.FMPluginBroker;

import iaik.security.ssl.CipherSuite;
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
import java.util.StringTokenizer;

public class BofaGateway extends PaymentGateway implements Runnable {
    private String gateway_host = "https://secure.authorize.net/gateway/transact.dll";

    protected  URL authnet;
    protected StringBuffer ReqBuff = null;
    protected StringBuffer LogBuff = null;

    // Construct and append a parameter to a request StringBuffer, url-encoding it
    private void addReqParam(String name, String value, boolean sep) {
	// Empty values are dropped entirely, so optional fields never appear as bare "name=" pairs.
	if (value == null || value.equals(""))
	    return;
	ReqBuff.append((sep ? "&" : "") + URLEncoder.encode(name) + "=" + URLEncoder.encode(value)); 
    }

   
    // Required methods: the first is the Runnable requirement
    public void run() {
      // The response is discarded here; only sendTransaction hands it back to a caller.
      authorize();
    }

    public PaymentResponse sendTransaction() {
      return PaymentResponse.from(authorize());
    }

    public BofAResponse authorize() {
	try {
	    ReqBuff = new StringBuffer();
	    addReqParam("ioc_merchant_id", fLogin, false);
	    addReqParam("ioc_order_total_amount", fAmount, true);
	    addReqParam("ecom_merchant_shopper_id", fCustomerID, true);
	    addReqParam("ecom_merchant_order_id", fInvoice, true);
	    addReqParam("ecom_billto_name_first", fFname, true);
	    addReqParam("ecom_billto_name_last", fLname, true);
	    addReqParam("ecom_billto_postal_street_line1", fAddress, true);
	    addReqParam("ecom_billto_postal_city", fCity, true);
	    addReqParam("ecom_billto_postal_stateprov", fState, true);
	    addReqParam("ecom_billto_postal_postalcode", fZip, true);

            // An empty or null country falls back to "US" rather than being omitted.
            if (isNullOrZeroLengthString(fCountry))
                addReqParam("ecom_billto_postal_countrycode", "US", true);
            else
                addReqParam("ecom_billto_postal_countrycode", fCountry, true);

	    addReqParam("ecom_billto_telecom_phone_number", fPhone, true);
	    addReqParam("ecom_billto_online_email", fEmail, true);
	    addReqParam("ecom_payment_card_expdate_month", monthFromDate(fExp), true);
	    addReqParam("ecom_payment_card_expdate_year", yearFromDate(fExp), true);
	    String cardName = fFname + " " + fLname;
	    addReqParam("ecom_payment_card_name", cardName, true);	

            // The indicator tells the gateway whether a verification value follows: "1" with the
            // value, or "0" alone.
            String cardVerification = getCardVerificationValue();
            if (!isNullOrZeroLengthString(cardVerification)) {
                addReqParam("ioc_cvv_indicator", "1", true);
                addReqParam("ecom_payment_card_verification", cardVerification, true);
            } else {
                addReqParam("ioc_cvv_indicator", "0", true);
            }
 
	    // Sanitize the log in case of debug
	    if (FMPluginBroker._debug) {
		// The log copy is taken before the card number is appended, and its verification value is
		// masked. The real number therefore never reaches the debug log, only the HIDDEN
		// placeholder.
		LogBuff = new StringBuffer(ReqBuff.toString().replaceFirst("ecom_payment_card_verification=[^&]*", "ecom_payment_card_verification=HIDDEN"));
		LogBuff.append("&ecom_payment_card_number=HIDDEN");
	    }

	    // This must stay after the log snapshot above, or the card number would be logged.
	    addReqParam("ecom_payment_card_number", fCc, true);	
	}
	catch (Exception e) {
	    // Errors are shaped like a comma-separated gateway reply starting with "3,0,-1" so that
	    // BofAResponse can parse them the same way as a real response.
	    String errstring = "3,0,-1," + "Error while creating BofA URL:" + e.getMessage() + 
			"0,0,0";
	    System.out.println(errstring);
	    return new BofAResponse(errstring);
	}
	
	// Do all the message preparation, connection & sending in the submit call
        StringBuffer response = new StringBuffer();

	try {
	    return new BofAResponse(
			processTransaction("cart.bamart.com", 443,  
			"/payment.mart", ReqBuff.toString())); 
	}
	catch (Exception e) {
	    System.out.println(e);
	    return new BofAResponse(
		"3,0,-1,Exception thrown" + e.getMessage() + "0,0,0");
	}	
    }

    private String processTransaction(String host, int port, String serverpath, String content) throws IOException {
        SSLSocket client;  // What we connect with
        InputStream input;   // from the client
	OutputStream out;   // to the client

	// Only the two RSA AES-CBC-SHA suites are offered in the handshake.
	SSLContext sslContext = new SSLClientContext();
	sslContext.setEnabledCipherSuites(
	    new CipherSuite[] {
		CipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA,
		CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA
	    }
	);

	// Create our content buffer
	StringBuffer httpBuff = new StringBuffer();
	try {
	    String header = "";
	    
	    client = new SSLSocket(host, port, sslContext);
 	    input = client.getInputStream();
 	    out = client.getOutputStream();
	    
	    getAuthnetRefererURL();
            
	    // Content-Length counts the characters of the form body. Every character is ASCII after
	    // URL encoding, so this also equals its byte count.
	    header = "POST " + serverpath +" HTTP/1.0\r\n" + 
		"Host: "+host +
		"\r\nContent-Length: "+(content).length() +  
		"\r\nContent-Type: application/x-www-form-urlencoded" +  
		"\r\nAgent: Acme Technologies CCAuthorize" +  
		"\r\nReferer: " + getAuthnetRefererURL() + 
		"\r\n\r\n";
	
	    if( LogBuff != null ) { 
		FMPluginBroker.debug( this, header + LogBuff.toString() + "\r\n");
	    }
            
	    out.write((header + content + "\r\n").getBytes());
	    out.flush();
	    
	    int nread;
	    InputStreamReader inr = new InputStreamReader(input);
	    char[] tmp = new char[1024];
	    try {     
		// Reading continues until end of stream, because an HTTP/1.0 server closes the connection
		// after the reply.
		while ((nread=inr.read(tmp,0,tmp.length)) != -1) {
		    httpBuff.append(new String(tmp, 0, nread));
		}
	    }
	    catch (SocketException e) {
		// Disconnect caught. We are done.
		if (!e.getMessage().toLowerCase().endsWith("closed")) {
		    System.out.println("Read exception");
		    e.printStackTrace();
		}
	    }
	    catch (IOException ioe) {
		// A read failure after some data has arrived keeps the partial response. If nothing was
		// read yet, the exception message itself is returned as the reply.
		if (httpBuff.length() == 0) {
		    System.out.println(ioe.getMessage());
		    return ioe.getMessage();
		}
	    }
	    if( FMPluginBroker._debug )  {
		FMPluginBroker.debug( this, "Response:\r\n" + httpBuff.toString() );
	    }
	    // And finally, pull the body out from the return
	    String rawBuffer = httpBuff.toString();
	    // Only the body after the first blank line is passed on to the response parser.
	    String respBuff = stripHeaders(rawBuffer);
	
	    try {
		client.close();
	    }
	    catch (IOException ioe) {
		// Finished any way
	    }  
	    return respBuff; 
	}
	catch (IOException ioe) {
	    // Connection failures return an empty reply; the message is printed unless it ends with
	    // "closed connection".
	    if (!ioe.getMessage().toLowerCase().endsWith("closed connection"))
		System.out.println(ioe.getMessage());
	    return "";
	}
    }

    // This is to strip out the HTTP headers from a post response
    private String stripHeaders(String buffer) {
	// If no blank line separates headers from a body,
	// the complete response is returned unchanged

	if (buffer == null || buffer.length() == 0)
	    return buffer;

	char[] tmp = buffer.toCharArray();
	int len = tmp.length - 1;

	int nreturns = 0;
	// nreturns records whether the previous two characters were CRLF, and i skips past each '\n'
	// it matches. For "H\r\n\r\nB", the first pair at index 1 sets the flag, and the pair at index
	// 3 returns the text from index 5, which is "B".
	for (int i = 0; i < len; i++) {
            if (tmp[i] == '\r' && tmp[i + 1] == '\n') {
               if (nreturns != 0)
                   return new String(tmp, i+2, (len - i) - 1);
		nreturns = 1;
		++i;
	    }
	    else
		nreturns = 0;
	}
	return buffer;
    }

    public String getRequestString() {
	// After authorize this holds the full body including the card number; before the first call it
	// is empty.
	return ((ReqBuff != null) ? ReqBuff.toString() : "");
    }

    private final void dumpClasspath() {
	String cp = System.getProperty("java.class.path");
	// Prints each classpath entry on its own line, split on ':' as used by Unix path separators.
	StringTokenizer tokens = new StringTokenizer(cp, ":");
	while(tokens.hasMoreTokens()) {
		System.out.println(tokens.nextToken());
	}
    }

    public String toString() { return "BofA Gateway"; }

}
