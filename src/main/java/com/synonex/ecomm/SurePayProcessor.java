/*
 * Sends a SurePay XML gateway authorization. sendTransaction validates the inherited request
 * values and builds a purepayments Request with billing, shipping, card and a single line item. It
 * posts the request URL-encoded as the xml form field over an IAIK SSL socket to the test or live
 * host, and wraps the reply in a SurePayResponse2. Validation failures and the exceptions caught
 * here become a SurePayResponse2 built by errorResponse. run and execute both call
 * sendTransaction, and run discards the result.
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

public class SurePayProcessor
extends PaymentGateway2
implements Runnable
{	
	final String TEST_HOST = "xml.test.surepay.com";
	final String LIVE_HOST = "xml.surepay.com";
	
	final String REQUEST_PATH = "/";
	final String RESPONSE_PATH = "/";

	protected URL url;

	public void run()
	{
		sendTransaction();
	}
	
	public GatewayResponse execute()
	{
		return sendTransaction();
	}
		
	public SurePayResponse2 sendTransaction()
    {
		Request request = new Request();

		//*** DETERMINE TRANS TYPE & VALIDATE AMOUNT
		try
		{
			String transactionType = getTransactionType();
			// Only AUTH_CAPTURE_TYPE passes this check; any other type stops here with a
			// PluginException, which is turned into an error response.
			if ( !transactionType.equals( AUTH_CAPTURE_TYPE ) )
				throw new PluginException( "Only transaction types of {AUTH_CAPTURE} are currently supported at this itme."  );
            
			if ( !this.getPaymentMethod().equalsIgnoreCase( CC_METHOD ) )
				throw new PluginException( "Only METHOD=CC (credit cards) supported for SurePay at this time."  );		

			// credit selects the Credit branch below instead of a card authorization, and the Auth
			// is added to the request only when credit is false.
			boolean credit = transactionType.equals( CREDIT_TYPE );
            
			String strMessage = "Missing LOGIN parameter";
			// requireValue rejects only null, while requireNonEmpty also rejects an empty string,
			// so an empty login passes but an empty first name fails.
			String merchantId = requireValue( getLogin(), strMessage );
			strMessage = "Missing PASSWORD parameter";
			String strPassword = requireValue( getTransactionKey(), strMessage );
			strMessage = "First and Last names required";
			String strFirstName = requireNonEmpty( getFirstName(), strMessage );
			String strLastName = requireNonEmpty( getLastName(), strMessage );
			
			String strStreet = requireNonEmpty( getAddress(), "Street address required for this transaction" );
			String strCity   = nullToEmpty( getCity() );
			String strState  = nullToEmpty( getBillToState() );
			String strCountry= nullToEmpty( getCountry() );
			String strZip    = nullToEmpty( getZip() );
            
			String strEMail  = getEmail();	// OPTIONAL Field
			getPhone();
            
			strMessage = "Missing Invoice Number (order ID)";
			String strInvoiceNo = requireValue( getInvoiceNumber(), strMessage );
			nullToEmpty( getCustomerId() );
			
			String strPoNumber = nullToEmpty( getPoNumber() );
			String amt = requireNonEmpty( getFinalPrice(), "Amount missing" );
			
			String creditCard = getCreditCardNumber();
			String memo = nullToEmpty( getDescription() );		
			String expires = getExpiryDate();
			String strCVV2 = getCardVerificationValue();
			
			String strShipToFirst = getShipToFirstName();
			String strShipToLast = getShipToLastName();
			String strShipToStreet = nullToEmpty( getShipToAddress() );
			String strShipToZip = nullToEmpty( getShipToZip() );
			String strShipToCountry = nullToEmpty( getShipToCountry() );
			String strShipToCity = nullToEmpty( getShipToCity() );
			String strShipToState = nullToEmpty( getShipToState() );
			
			// Each ship-to value falls back to the billing value when blank; for example, an empty
			// ship-to city uses the billing city.
			ShippingAddress shipping = new ShippingAddress(
                    request, 
                    defaultIfBlank( strShipToFirst, strFirstName ), 
                    defaultIfBlank( strShipToLast, strLastName ), 
                    new String[] { defaultIfBlank( strShipToStreet, strStreet ) }, 
                    defaultIfBlank( strShipToCity, strCity ), 
                    defaultIfBlank( strShipToState, strState ), 
                    defaultIfBlank( strShipToCountry, strCountry ), 
                    defaultIfBlank( strShipToZip, strZip )
            );
			
			// Identify ourselves
			request.setMerchant( merchantId );
			request.setPassword( strPassword );
			
			// The invoice number goes through stripNonDigits before it is handed to Auth.
			Auth auth = new Auth( request, stripNonDigits( strInvoiceNo ) );
			auth.setEcommerce(false);
			auth.setPONumber( strPoNumber );

			// The billing name is the first and last name joined by one space, so first A and last
			// B give "A B".
			BillingAddress billing = new BillingAddress( request, strFirstName+" "+strLastName, new String[] {strStreet}, strCity, strState, strCountry, strZip);
			if ( strEMail != null && strEMail.length()>0 )
				billing.setEMail( strEMail );
            
            if ( credit )
            {
                strMessage = "TRANS_ID (transaction ID) required for credit transactions.";
                String strTransID = requireValue( getTransactionId(), strMessage );
                // The credit amount is the final price with USD appended, so 12.50 becomes
                // 12.50USD.
                request.addCredit( new Credit( request, strTransID, amt+"USD" ) );                
            }
            else
            {
                strMessage = "Credit Card account missing";
                creditCard = requireValue( creditCard, strMessage );
                strMessage = "Credit card expiration date missing";
                expires = requireValue( expires, strMessage );
                
                String mm = this.getExpiryMonth( expires );
                String yyyy = this.getExpiryYear( expires );
                // The expiry is sent as MM/YY, so month 07 and year 2026 give 07/26. yyyy needs at
                // least two characters or substring throws, which is reported as a Plug-in Error.
                String expireDate = mm + "/" + yyyy.substring(2);
                
                CreditCard card = new CreditCard( request, creditCard, expireDate );
                if ( strCVV2 != null && strCVV2.length()>0 )
                    card.setCvv2status( strCVV2 );
                
                card.setBillingAddress( billing );
                auth.setCreditCard( card ); // Add our credit card to the transaction
    
                // Description is limited to 20 characters
                if ( memo.length() > 20 )
                    memo = memo.substring(0, 20);
                // The memo, cut to 20 characters, is both the description and the text of the
                // single line item that carries the whole amount at quantity 1.
                auth.setDescription( memo );
    
                // Add the "ship to" address.
                auth.setShippingAddress( shipping );
    
                // Single line item for the full amount
                auth.addLineItem( new LineItem( request, memo, 1, "n/a", "0", amt+"USD") );
            }
            if ( !credit )
                request.addAuth(auth); // Add the authorization to the request
			if (AuthnetFM.debugEnabled && FMPluginBroker._debug )	// MUST HAVE BOTH TO SHOW DEBUG OUTPUT!
				FMPluginBroker.debug( this, maskSecrets( request.toString() ) );
		} catch ( PluginException pe )
			{	return errorResponse( pe.getMessage() );	}
		  catch ( Exception e )
		  {	e.printStackTrace();
			String strError = "Plug-in Error: " + e.getMessage();
			System.out.println( strError );
			return errorResponse( strError );
		  }
		  
		String response = null;

		// SEND REQUEST VIA SSL
		try
		{
			String host = isTestMode()? TEST_HOST : LIVE_HOST;
			// The whole XML request is URL-encoded with the platform default charset and sent as
			// the single form field xml to port 443.
			response = postOverSsl( host, 443, REQUEST_PATH, "xml="+URLEncoder.encode(request.toString()) );
			if ( response != null ) 
			{
				return new SurePayResponse2( response.toString() );
			}
			else
				return new SurePayResponse2( "No response received from SurePay. Possibly an internal plug-in error" );
		  }
		catch( MalformedURLException me )
		{	me.printStackTrace();
		return errorResponse( me.getMessage() );
		}
		catch( ProtocolException pe )
		{	pe.printStackTrace();
		return errorResponse( pe.getMessage() );
		}
		catch (IOException ioe)
		{	ioe.printStackTrace();
		if ( response != null )
		{
			errorResponse( response.toString() );
		}
		return errorResponse( ioe.getMessage() );
		}
    }
	
	/**
	 * Writes a hand-built HTTP/1.0 POST over an SSL socket limited to two AES-CBC RSA suites. It
	 * returns the body with line breaks removed, stopping at the line </pp.response>. A read
	 * failure returns whatever was read, or the exception message if nothing was.
	 */
	private String postOverSsl( String host, int port, String uri, String reqString )
	throws IOException
	{
		SSLSocket socket = null;
		InputStream is = null;
		OutputStream os = null;
		String crlf = "\r\n";
		
		// PREPARE SSL OPTIONS
		SSLContext ctx = new SSLClientContext();
		ctx.setEnabledCipherSuites( new CipherSuite[] 
		                                            { 
			 CipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA,
			 CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA
		}
		);

		// SEND REQUEST
		StringBuffer sbuf = new StringBuffer();
		try
		{
			boolean debug = AuthnetFM.debugEnabled;
			socket = new SSLSocket( host, port, ctx );
			is = socket.getInputStream();
			os = socket.getOutputStream();
			
			// WRITE HTTP/1.0 REQUEST
			String data = "POST " + uri + " HTTP/1.0" + crlf;
			data += "Host: " + host + crlf;
			data += "Content-type: application/octet-stream" + crlf;		// NOT "application/x-www-form-encoded"!
			// Content-length counts characters. It matches the bytes written as long as the
			// default charset writes ASCII as one byte per character, as URL-encoded text is
			// ASCII. The extra CRLF written after the body is outside that count.
			data += "Content-length: " + reqString.length() + crlf + crlf;
			if ( debug )
				FMPluginBroker.debug( this, data );
			if ( debug )
				FMPluginBroker.debug( this, maskSecrets( reqString ) );
			os.write( data.getBytes() );
			os.write( reqString.getBytes() );			
			os.write( crlf.getBytes() );
			os.flush();
			
			// READ HTTP RESPONSE HEADER THEN CONTENTS
			String line;
			boolean headersFlag = true;
			BufferedReader reader = new BufferedReader( new InputStreamReader(is) );
			// The inner catches list SocketException before IOException because Java rejects a
			// catch of a subclass after a catch of its superclass.
			try
			{
				while( (line = reader.readLine()) != null )
				{
					if ( debug )
						FMPluginBroker.debug( this, ">>" + line );

					// Header lines are skipped until the first empty line; only lines after it are
					// appended, and they are joined without separators.
					if ( headersFlag )
					{
						if ( line.length()==0 )
						{
							headersFlag = false;
							if ( debug )
								FMPluginBroker.debug( this, "Finished reading headers");
						}
						continue;
					}
					sbuf.append( line );
					// The loop ends at a line exactly equal to </pp.response> or at end of stream,
					// whichever comes first.
					if ( line.equals("</pp.response>") )	// LOOK FOR END OF RESPONSE
					{
						break;
					}
				}
			}
			catch( SocketException se )
			{	System.out.println( "Exception at location 1");
				// A dropped connection keeps the partial body, which is still returned below.
				se.printStackTrace(); 
			}
			catch( IOException ie )
			{	// Nothing read yet: hand back the error message instead
				if ( sbuf.length() == 0 )
				{	System.out.println("Exception at location 2");
					System.out.println( ie.getMessage() );
					return ie.getMessage();
				  }
				else System.out.println("Exception at location 3");				
			  }
			return sbuf.toString();
		}
		catch( IOException e )
		{	System.out.println("Exception at location 4");				
		// Failures before reading, such as a refused connection, return the empty or partial
		// buffer, and the finally block closes the socket whenever one was opened.
		e.printStackTrace(); 
		return sbuf.toString();
		}
		finally
		{	try{ if ( socket != null ) socket.close(); } catch(IOException ce) { ; }
		}
	}

	private String requireValue( String input, String error )
	throws PluginException
	{
		if ( input == null )
			throw new PluginException( error );
		return input;
	}
	
	private String requireNonEmpty( String input, String error )
	throws PluginException
	{	
		if ( input == null || input.length()==0 )
			throw new PluginException( error );
		return input;
	}

	private String defaultIfBlank( String value, String fallback )
	{
		// isEmpty is inherited. A blank value yields the fallback, and a null fallback becomes an
		// empty string.
		if ( isEmpty(value))
			return nullToEmpty( fallback );
		return value;
	}

	// Hides the card number, CVV2 and password of a request, as XML or URL-encoded, for the debug log
	private String maskSecrets( String request )
	{
		// Replaces the value of number, cvv2status and password in XML form (password="abc") or
		// URL-encoded form (password%3D%22abc%22) with =XXXX, so both become password=XXXX.
		return request.replaceAll( "(\\bnumber|cvv2status|password)(=\"[^\"]*\"|%3D%22.*?%22)", "$1=XXXX" );
	}

	private SurePayResponse2 errorResponse( String error )
	{
		// Wraps the message in the pp.response envelope with failure="true", so error results go
		// through the same SurePayResponse2 constructor as gateway replies.
		return new SurePayResponse2( "<pp.response><pp.authresponse failure=\"true\">" + error + "</pp.authresponse></pp.response>" );
	}
	
	public String toString()
	{
		return "SurePay";
	}
}
