/*
 * Turns the order fields inherited from PaymentGateway into a SurePay XML request, posts it over
 * TLS to the test or live host, and wraps the reply in a SurePayResponse. authorize does the work;
 * run and sendTransaction just call it. Required values are checked first through checkNotNull and
 * checkNotEmpty, and their PaymentException messages, like other caught exceptions, are turned by
 * createErrorResponse into a synthesized failure reply, so the caller gets a response object in
 * place of those exceptions. processTransaction writes a raw HTTP/1.0 POST over an IAIK SSL socket
 * and returns the body text.
 */
package com.synonex.ecomm;

import com.synonex.fm.FMPluginBroker;
import com.purepayments.xmlgw.sdk.Auth;
import com.purepayments.xmlgw.sdk.BillingAddress;
import com.purepayments.xmlgw.sdk.Credit;
import com.purepayments.xmlgw.sdk.CreditCard;
import com.purepayments.xmlgw.sdk.LineItem;
import com.purepayments.xmlgw.sdk.Request;
import com.purepayments.xmlgw.sdk.ShippingAddress;

import iaik.security.ssl.CipherSuite;
import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.SSLContext;
import iaik.security.ssl.SSLSocket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;

public class SurePayGateway extends PaymentGateway implements Runnable
{
	final String TestHost = "xml.test.surepay.com" ;
	final String LiveHost = "xml.surepay.com" ;
	final String LiveCGIPath = "/" ;
	final String TestCGIPath = "/" ;
	
	protected URL authnet ;

	/**
	 * Calls authorize so a transaction can be sent on a thread; the response it builds is
	 * discarded.
	 */
	public void run()
	{
	    authorize();
	}
	
    public PaymentResponse sendTransaction()
    {
    	return authorize() ;
    }

    public SurePayResponse authorize()
    {
    	// Every SDK object below is created against pp, and pp.toString() is the XML that gets
    	// sent.
    	Request pp = new Request() ;
    	String amountStr = null ;
    	String cardNum = null ;
    	String expDate = null ;
    	try {
			// Only auth_capture is supported; anything else is an error
			String transType = getType() ;
			// Any type other than TRANS_TYPE_SALE stops here with a PaymentException, which the
			// catch below turns into an error response.
			if ( ! transType.equals(TRANS_TYPE_SALE) ) {
				throw new PaymentException("Only transaction types of {AUTH_CAPTURE} are currently supported at this itme.") ;
			}
			// don't support anything but credit card yet
			if ( ! getPaymentMethod().equalsIgnoreCase(METHOD_CC) ) {
				throw new PaymentException("Only METHOD=CC (credit cards) supported for SurePay at this time.") ;
			}
			boolean isRefund = ( transType.equals(TRANS_TYPE_CREDIT) ) ;
			// make sure a login and password has been provided
			String login = checkNotNull(getLogin(), "Missing LOGIN parameter") ;
			String passwd = checkNotNull(getPassword(), "Missing PASSWORD parameter") ;
			
			// make sure first + last names and street address are provided
			String fname = checkNotEmpty(getFirstName(), "First and Last names required") ;
			String lname = checkNotEmpty(getLastName(), "First and Last names required") ;
			String address = checkNotEmpty(getAddress(), "Street address required for this transaction") ;
			
			// City, state, country, zip are optional (or rather they are
			// not error for us if they are missing)
			String city = makeEmptyStringIfNull(getCity()) ;
			String state = makeEmptyStringIfNull(getBillToState()) ;
			String country = makeEmptyStringIfNull(getCountry()) ;
			String zip = makeEmptyStringIfNull(getZIP()) ;
			String email = getEmail() ;
			String phone = getPhone() ;
			
			// The invoice number is sent in numeric form
			String invoiceNumber = checkNotNull(getInvoiceNum(), "Missing Invoice Number (order ID)") ;
			String custID = makeEmptyStringIfNull(getCustomerID()) ;
			String poNum = makeEmptyStringIfNull(getPONum()) ;
			amountStr = checkNotEmpty(getAmount(), "Amount missing") ;
			cardNum = getCC() ;
			// Optional description
	    	String desc = makeEmptyStringIfNull(getDescription()) ;
			expDate = getExp() ;
			String cardCode = getCardVerificationValue() ;
				
            // Ship-to info is optional. If provided as NULL or empty string,
            // it defaults to the billing name/address.
            String shipTo_FirstName = getShipToFirstName();
			String shipTo_LastName = getShipToLastName();
			String shipTo_Address = getEmptyStringIfNull(getShipToAddress());
			String shipTo_ZIP = getEmptyStringIfNull(getShipToZIP());
			String shipTo_Country = getEmptyStringIfNull(getShipToCountry());
			String shipTo_City = getEmptyStringIfNull(getShipToCity());
			String shipTo_State = getEmptyStringIfNull(getShipToState());
           
			// Each ship-to part falls back to its billing counterpart on its own, so a ship-to
			// address with an empty city still takes the billing city.
			ShippingAddress shipAddr = new ShippingAddress(pp,
			 useDefaultIfEmpty(shipTo_FirstName, fname), 
			 useDefaultIfEmpty(shipTo_LastName, lname), 
			 new String[] {
			  useDefaultIfEmpty(shipTo_Address, address),
			 },
			 useDefaultIfEmpty(shipTo_City, city), 
			 useDefaultIfEmpty(shipTo_State, state), 
			 useDefaultIfEmpty(shipTo_Country, country), 
			 useDefaultIfEmpty(shipTo_ZIP, zip)
			) ;
            
           // Merchant credentials
	        pp.setMerchant(login) ;
		    pp.setPassword(passwd) ;
		    
            Auth a = new Auth(pp, makeNumeric(invoiceNumber));
            a.setEcommerce(false);
            a.setPONumber(poNum) ;

            // The billing name is sent as one string, first and last names joined by a space.
            BillingAddress addr = new BillingAddress(pp,
             fname + " " + lname,
             new String[] {
              address,
             },
             city, state, country, zip);

            // Email is optional and is set only when non-empty.
            if ( email != null && email.length() > 0 )
            	addr.setEMail(email) ;
            
            Credit refund = null ;
            if ( isRefund ) {
            	String tid = checkNotNull(getTransactionId(), "TRANS_ID (transaction ID) required for credit transactions.") ;
            	refund = new Credit(pp, tid, amountStr + "USD") ;
            	pp.addCredit(refund) ;
        	}
		    else {
				// Card number and expiry are checked only on this non-refund path; the return
				// values are not needed because the locals already hold them.
				checkNotNull(cardNum, "Credit Card account missing") ;
				checkNotNull(expDate, "Credit card expiration date missing") ;
            	// Card info with MM/YY expiration
            	CreditCard cardInfo = null ;
            	// Builds MM/YY from the inherited month and year helpers by dropping the first two
            	// characters of the year, so a four-character year keeps its last two; a year
            	// string under two characters throws, and the generic catch reports it as a
            	// Plug-in Error.
            	String exp = monthFromDate(expDate) + "/" + yearFromDate(expDate).substring(2) ;
            	cardInfo = new CreditCard(pp, cardNum, exp) ;
            	if ( cardCode != null && cardCode.length() > 0 )
            		cardInfo.setCvv2status(cardCode) ;
            	cardInfo.setBillingAddress(addr) ;
            	a.setCreditCard(cardInfo);
            	// Caps the description at 20 characters, so a 25-character text keeps its first
            	// 20; the same value feeds the line item below.
            	if ( desc.length() > 20 ) {
            		desc = desc.substring(0, 20) ;
            	}
            	a.setDescription(desc);
            
	            // The ship-to address and a single line item with quantity 1 and the amount plus
	            // "USD", so "12.50" becomes "12.50USD", are attached only to card authorizations.
	            a.setShippingAddress(shipAddr) ;

    	        // A single line item carries the transaction amount and description
        		a.addLineItem(new LineItem(pp, desc, 1, "n/a", "0", amountStr + "USD")); 
            }

            if ( ! isRefund ) {
            	pp.addAuth(a);
            }
		} catch ( PaymentException paymentEx ) {
			// Validation messages become the response text unchanged, for example "Amount
			// missing".
			String err = paymentEx.getMessage() ;
			return createErrorResponse(err) ;
		} catch ( Exception e ) {
			e.printStackTrace() ;
			// Unexpected failures carry the "Plug-in Error: " prefix in the response text.
			String msg = "Plug-in Error: " + e.getMessage() ;
			System.out.println(msg) ;
			return createErrorResponse(msg) ;
		}
		
		String rawResponse = null ;
        try {
			// Send the request and wrap the reply
			String hostName = sendTestRequest() ? TestHost : LiveHost ;
			// Posts to port 443 at path "/" with a form body of "xml=" followed by the URL-encoded
			// request XML; sendTestRequest() picks the host.
			rawResponse = processTransaction(hostName, 443, "/", "xml=" + URLEncoder.encode(pp.toString())) ;
			if ( rawResponse != null ) {
				return new SurePayResponse(rawResponse) ;
			} else {
				// This text has no pp.response tags, so SurePayResponse.parse reports it as a
				// Plug-in Error.
				return new SurePayResponse("No response received from SurePay. Possibly an internal plug-in error") ;
			}
			
        } catch (MalformedURLException e) {
			e.printStackTrace() ;
			return createErrorResponse(e.getMessage()) ;
        } catch (ProtocolException e) {
			e.printStackTrace() ;
			return createErrorResponse(e.getMessage()) ;
        } catch (IOException e) {
			e.printStackTrace() ;
			if ( rawResponse != null ) {
				createErrorResponse(rawResponse) ;
        	}
			return createErrorResponse(e.getMessage()) ;
        }
    }

	private String processTransaction(String host, int port, String path, String postString) throws IOException
	{
		SSLSocket ssl = null ;
		// Only the two RSA AES-CBC suites listed below are enabled for the handshake.
		SSLContext    sslctx = new SSLClientContext();
		// Restrict the connection to these cipher suites
		sslctx.setEnabledCipherSuites(new CipherSuite[]
		{ 
				CipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA,
				CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA
		});

		StringBuffer inBuf = new StringBuffer() ;
		String result = "" ;
		try {
			boolean debug = AuthnetFM.debugEnabled ;
			ssl = new SSLSocket(host, port, sslctx) ;
			InputStream inStream = ssl.getInputStream() ;
			OutputStream outStream = ssl.getOutputStream() ;
			// Content-length uses postString.length(); the body is URL-encoded ASCII, so with an
			// ASCII-compatible default charset that count equals the bytes written by getBytes().
			String head = "POST " + path + " HTTP/1.0\r\n" + "Host: " + host + "\r\n" + "Content-type: application/octet-stream\r\n" + "Content-length: " + postString.length() + "\r\n\r\n";
			if ( debug ) FMPluginBroker.debug(this, head) ;
			
			outStream.write(head.getBytes());
			outStream.write(postString.getBytes());
			outStream.write("\r\n".getBytes());
			outStream.flush() ;

			BufferedReader     reader = new BufferedReader(new InputStreamReader(inStream));

			boolean readingHeaders = true ;
			try {
				String line ;
				// Lines up to the first blank one are HTTP headers and are dropped; body lines are
				// concatenated without line breaks, and reading stops at a line exactly equal to
				// "</pp.response>" or at end of stream. Body lines "<pp.response>",
				// "<pp.authresponse .../>" and "</pp.response>" come back as one joined string.
				while ( (line = reader.readLine() ) != null ){
					if ( debug ) FMPluginBroker.debug(this, ">>" + line) ;

					if ( readingHeaders ) {
						// blank line indicates start of HTTP body
						if ( line.length() == 0 ) {
							readingHeaders = false ;
							if ( debug ) FMPluginBroker.debug(this,"Finished reading headers") ;
						}
					}
					else
					{
						inBuf.append(line) ;
						if ( line.equals("</pp.response>") ) {
							break ;
						}
					}
				}
			}
			catch (SocketException se)
			{
				// A socket error while reading keeps whatever body was buffered and returns it
				// below.
				System.out.println("Exception at location 1");
				se.printStackTrace();
				
			}
			catch(IOException ie) {
				// With nothing buffered, the exception message is returned in place of XML, and
				// SurePayResponse then finds no tags and reports a Plug-in Error; otherwise the
				// partial body is kept.
				if ( inBuf.length() == 0 ) {
					System.out.println("Exception at location 2");
					System.out.println(ie.getMessage() );
					
					return ie.getMessage();
				} 
				else
				{
					System.out.println("Exception at location 3");
				}
			}
			
			result = inBuf.toString() ;
			
			
		} catch ( IOException ioEx ) {
			// Failures while connecting or writing land here and return the body buffered so far,
			// which is "" when no reading happened.
			System.out.println("Exception at location 4");
			ioEx.printStackTrace() ;
			result = inBuf.toString() ;
		} finally {
			// The socket is closed on every path, and an error while closing is ignored.
			try { if ( ssl != null ) ssl.close() ; } catch ( IOException ioEx ) {} ;
		}
		return result ;
	}
	
	/**
	 * Rejects only null; an empty string passes.
	 */
	private String checkNotNull(String val, String errMsg) throws PaymentException
	{
		if ( val == null ) {
			throw new PaymentException(errMsg) ;
		}
		return val ;
	}
	
	private String checkNotEmpty(String val, String errMsg) throws PaymentException
	{
		if ( val == null || val.length() == 0 ) {
			throw new PaymentException(errMsg) ;
		}
		return val ;
	}
	
	private String makeEmptyStringIfNull(String val)
	{
		if ( val == null ) {
			val = "" ;
		}
		return val ;
	}
	
	/**
	 * Returns val unless the inherited isNullOrZeroLengthString check matches it, in which case
	 * defaultVal passed through getEmptyStringIfNull is used; ship-to city "" with billing city
	 * "Springfield" gives "Springfield".
	 */
	private String useDefaultIfEmpty(String val, String defaultVal)
	{
		if ( isNullOrZeroLengthString(val) ) {
			val = getEmptyStringIfNull(defaultVal) ;
		}
		return val ;
	}

	/**
	 * Wraps the message in a failed auth response so it goes through the same parse as a real
	 * reply: parse finds failure="true", sets RESP_ERROR and uses the text between the first '>'
	 * and the closing tag. A message containing "/>" leaves that text empty.
	 */
	private SurePayResponse createErrorResponse(String errMsg)
	{
		return new SurePayResponse("<pp.response><pp.authresponse failure=\"true\">" +
									errMsg + "</pp.authresponse></pp.response>") ;
	}

    public String toString()
    {
        return "SurePay";
    }

	
}
