/*
 * Builds a URL-encoded Sale request for the eProcessing Network gateway from the inherited
 * transaction data and posts it as an HTTP/1.0 POST over an IAIK SSL socket. execute delegates to
 * sendRequest, which validates the transaction, fills requestBuffer through appendParam, logs a
 * masked copy, then passes the finished string to postOverSsl and wraps the returned body or a
 * formatted error in an EProcessing2Response. requestBuffer is instance state that is reset by
 * each sendRequest, so one instance must not build two requests at once. Failures inside
 * sendRequest return a response built from formatErrorResponse rather than throwing.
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
 * Sends Sale (authorize+capture) transactions to the eProcessing Network gateway.
 */
public class EProcessing2Gateway extends PaymentGateway2 { 

    // eProcessing Network info
    protected String primaryHost = "www.eProcessingNetwork.Com";
    protected String path = "/cgi-bin/tdbe/transact.pl";
    protected String backupHost = "www.eProcessingNetwork.Com";
    protected URL url;

	// For building supporting structures
    protected StringBuffer requestBuffer = null;

	/**
	 * Skips null or empty values, encodes only the value, and prefixes & only when amp is true, so
	 * only the first parameter is passed false; Total=12.50 followed by a Zip of "02 1" gives
	 * Total=12.50&Zip=02+1.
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
		// Matches the encoded pair exactly as appendParam wrote it and replaces only the first
		// match, so in Total=5&CVV2=123&CVV2Type=1 the pair CVV2=123 becomes CVV2=XXX while
		// CVV2Type is left alone.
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
 	 * Builds the eProcessing Network request and posts it to the gateway.
 	 * Only transaction type Sale (authorize+capture) is supported.
 	 */
 	public EProcessing2Response sendRequest() {
		try
		{
            // Reset per call so parameters from an earlier request do not carry over.
            requestBuffer = new StringBuffer();

            // Check transaction type
            if (!getTransactionType().equalsIgnoreCase(AUTH_CAPTURE_TYPE)) {
            	// Every type other than AUTH_CAPTURE_TYPE is rejected with code -1 before anything
            	// is built or sent.
            	return new EProcessing2Response(formatErrorResponse(
						"[Internall Errror] Invalid transaction type: eProcessing Network only supports type Sale (authorize+capture)",
						"-1"));
            }
            
            // check required fields
            if (isEmpty(getAddress()) || isEmpty(getZip()) ||
                	isEmpty(getFinalPrice()) || isEmpty(getExpiryDate()) ||
                	isEmpty(getLogin())) {
            	// Code -4 when address, ZIP, price, expiry date or login is empty as judged by the
            	// inherited isEmpty.
            	return new EProcessing2Response(
            			formatErrorResponse(
            					"[Internal Error] Missing required information. Required: Street Address, ZIP, Email, Account Number, Expiration and Total.", 
								"-4"));
            }

            // Now start building the request
			appendParam("Total", getFinalPrice(), false);
			appendParam("ExpMonth", getExpiryMonth(getExpiryDate()), true);
			// substring(2) drops the first two characters of the year, so 2027 is sent as 27; a
			// year shorter than two characters throws StringIndexOutOfBoundsException, which the
			// catch below turns into a -5 response.
			appendParam("ExpYear", getExpiryYear(getExpiryDate()).substring(2), true);
            appendParam("Address", getAddress(), true); // may need concat of street1 & 2
            appendParam("Zip", getZip(), true);
            appendParam("Email", getEmail(), true);
			// CVV2Type=1 is sent only together with a non-empty CVV2.
			String cvv2 = getCardVerificationValue();
			if (!isEmpty(cvv2)) {
				appendParam("CVV2", cvv2, true);
				appendParam("CVV2Type", "1", true);
			}
			// The log line is written before CardNo and ePNAccount are appended, so it holds fixed
			// placeholders for them plus the masked CVV2; swipe data, when present, goes in CardNo
			// with Swiped=1 instead of the typed card number.
			String swipeData = getSwipeData();
			if (!isEmpty(swipeData)) {
				FMPluginBroker.debug(this, maskParam(requestBuffer.toString(), "CVV2", cvv2)+"&CardNo=SWIPE_DATA_XX&ePNAccount=XXXXX&Swiped=1");	// hidden for security
				appendParam("Swiped", "1", true);
				appendParam("CardNo", swipeData, true);
			} else {
		        FMPluginBroker.debug(this, maskParam(requestBuffer.toString(), "CVV2", cvv2)+"&CardNo=XXX&ePNAccount=XXXXX");	// hidden for security
				appendParam("CardNo", getCreditCardNumber(), true);
			}
			appendParam("ePNAccount", getLogin(), true);
		}
		catch (Exception e) {
			// Any exception while building, such as a null transaction type, becomes a -5 error
			// response.
			String eMsg = "Error while creating eProcessing2 request:" + e.getMessage();
			System.out.println(eMsg);
			return new EProcessing2Response(formatErrorResponse(eMsg, "-5"));
		}

		try	{
			// Test mode only chooses between the two host fields; port 443 and the path are fixed
			// and no Referer is sent. Exceptions escaping postOverSsl become -2 responses.
			String response = postOverSsl(
					(isTestMode() ? primaryHost : backupHost), 443, path, requestBuffer.toString(), null);
			return new EProcessing2Response(response);
		} catch(Exception e) {
			System.out.println(e);
			return new EProcessing2Response(formatErrorResponse("Exception thrown: " + e.getMessage(), "-2"));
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
			// HTTP/1.0 makes the server close the connection after replying, which is what ends
			// the read loop; Content-Length counts characters, which equals bytes because the
			// encoded body is ASCII.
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
                // A socket reported as closed is taken as the end of the response and the text
                // read so far is kept.
                if ((e.getMessage().toLowerCase()).endsWith("closed")) {
                    // ignore closed socket
                } else {
                    System.out.println("Read exception");
                    e.printStackTrace();
                }
            }
            catch (IOException e) {
                // When some data already arrived the failure is ignored and the partial text goes
                // on to extractBody.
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
		
	private String formatErrorResponse(String message, String result) {
		// Commas are replaced because the error is laid out as a quoted comma-separated line:
		// ("bad, data", "-4") gives "Ebad  data","Internal Error: -4","".
		message = message.replace(',', ' ');	// CSV conflict, must remove
		return "\"E" + message + "\",\"Internal Error: "+ result+"\",\"\"";
	}

	// strips the HTTP headers, returning the text after the first blank line
	private String extractBody(String httpResponse)
	{
		char[] buf;
		
		if (httpResponse == null || httpResponse.length() == 0)
			return httpResponse;
	    
		// A blank line, CR LF CR LF, ends the headers; firstReturnFound remembers a CRLF just
		// passed and any other character clears it. For H CR LF CR LF B the second CRLF is at i=3,
		// len is 5, so one character (5-3-1) is taken from index 5, giving B; with no blank line
		// the input is returned whole.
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
		return "eProcessing2";
	}
}
