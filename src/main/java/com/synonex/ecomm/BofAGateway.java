/*
 * Builds a form-encoded card payment request from the order's billing and card fields and posts it
 * over an IAIK SSL socket as a raw HTTP/1.0 POST. The reply body is wrapped in a BofAResponse.
 * submitPayment drives the flow: appendField fills the shared requestBuffer, postRequest writes
 * headers and body and reads until the server closes the stream, and extractBody strips the HTTP
 * header. Errors while building or sending become error strings passed to BofAResponse, not
 * exceptions. requestBuffer and debugRequest are rebuilt on each submit, so concurrent submits on
 * one instance would share them.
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
import java.util.StringTokenizer;

/**
 * BofA Gateway
 *
 */
public class BofAGateway extends PaymentGateway2 implements Runnable
	{
	
	private String gatewayAddress ="https://secure.authorize.net/gateway/transact.dll";
	
	// Protected, so subclasses can access them
	protected URL gatewayUrl;
	/**
	 * Holds the encoded form body of the latest submit, card number included; null until
	 * submitPayment runs.
	 */
	protected StringBuffer requestBuffer=null;
	/**
	 * Copy of the body taken before the card number is appended, with a HIDDEN placeholder in its
	 * place; used only for debug logging and stays null unless debugging was on during a submit.
	 */
	protected StringBuffer debugRequest=null;
	
	
	/**
	 * Null or empty values are skipped entirely, so optional fields are left out of the request.
	 * and=true prefixes an ampersand, so only the first field is passed false. Name and value are
	 * URL-encoded with the one-argument URLEncoder.encode, which uses the platform default
	 * charset.
	 */
	private void appendField(String name, String value, boolean and)
		{
		if(value==null || value.equals(""))
			return;
			
		requestBuffer.append( 
			(and==true ? "&" : "")+
			URLEncoder.encode(name)+
				"="+
			URLEncoder.encode(value)
			);
			
		}
		
	/**
	 * Run our thread.
	 */
	public void run()
		{
		// The response is discarded here; callers that need it use execute or submitPayment.
		submitPayment();
		}		
		
	/**
	 * Execute our reqest
	 */
	public GatewayResponse execute()
		{
		return submitPayment();
		}

	/**
	 * Build the request from the data provided and post it.
	 *
	 */
	public BofAResponse submitPayment()
		{
		try
			{
			// A fresh buffer per call keeps fields from an earlier submit out of this request.
			requestBuffer = new StringBuffer( );
			
			appendField("ioc_merchant_id", login, false);
			appendField("ioc_order_total_amount", finalPrice, true);
			appendField("ecom_merchant_shopper_id", this.customerId, true);
			appendField("ecom_merchant_order_id", invoiceNumber, true);
			appendField("ecom_billto_name_first", firstName, true);
			appendField("ecom_billto_name_last", lastName, true);
			appendField("ecom_billto_postal_street_line1", address, true);
			appendField("ecom_billto_postal_city", city, true);
			appendField("ecom_billto_postal_stateprov", billToState, true);
			appendField("ecom_billto_postal_postalcode", zip, true);
			
			// Defaults the country to US when none is given.
			if(isEmpty(country))
				appendField("ecom_billto_postal_countrycode", "US", true);
			else
				appendField("ecom_billto_postal_countrycode", country, true);

			appendField("ecom_billto_telecom_phone_number", phone, true);
			appendField("ecom_billto_online_email", email, true);
			appendField("ecom_payment_card_expdate_month", getExpiryMonth(expiryDate), true);
			appendField("ecom_payment_card_expdate_year", getExpiryYear(expiryDate), true);
			appendField("ecom_payment_card_name", firstName+" "+lastName, true);

			// See if we have to add CVV2 indicator
			String cvv2=getCardVerificationValue();

			// The indicator is always sent: 1 together with the verification value when there is
			// one, 0 on its own otherwise.
			if(!isEmpty(cvv2))
				{
				appendField("ioc_cvv_indicator", "1", true);
				appendField("ecom_payment_card_verification", cvv2, true);
				}
			else
				{
				appendField("ioc_cvv_indicator", "0", true);
				}

			// The debug copy is taken before the card number goes in, so logs show HIDDEN instead
			// of the number.
			if(FMPluginBroker._debug)
				{
				debugRequest=new StringBuffer(requestBuffer.toString());
				debugRequest.append("&ecom_payment_card_number=HIDDEN");
				}
			
			appendField("ecom_payment_card_number", creditCardNumber, true);

			}
		catch (Exception e)
			{
			// A failure while building is turned into a comma-separated error string handed to
			// BofAResponse, so callers still get a response object rather than an exception.
			String ret="3,0,-1,"+
				"Error while creating BofA URL:"+
				e.getMessage()+
				"0,0,0";

			System.out.println(ret);
			return new BofAResponse(ret);
			}

		String response = "";

		StringBuffer buf=new StringBuffer();
		
		try
			{
			// Posts the body to a fixed host and path on port 443; the returned string is the
			// reply with its HTTP headers removed.
			response=
				postRequest("cart.bamart.com", 443, 
					"/payment.mart", 
					requestBuffer.toString());

			return new BofAResponse(response);
			}
		catch (Exception e)
			{
			System.out.println(e);
			return new BofAResponse("3,0,-1,Exception thrown"+e.getMessage()+"0,0,0");
			}
		}

	/**
	 * Opens a new SSL socket per call, writes the headers and body, and reads until end of stream,
	 * since an HTTP/1.0 server closes the connection after replying. Returns the body via
	 * extractBody. Connect and write failures are rethrown, while read failures are handled in
	 * place.
	 */
	private String postRequest(String host, int port, String target, String params)
			throws IOException
		{
		InputStream is = null;
		OutputStream out = null;
		
		SSLContext sslContext=new SSLClientContext();

		StringBuffer hdr=new StringBuffer();
		StringBuffer response=new StringBuffer();
		String ret="";

		SSLSocket sslsock=null;
		
		try
			{
			sslsock = new SSLSocket(host, port, sslContext);
					
			is=sslsock.getInputStream();
			out=sslsock.getOutputStream();

			String prodCode=getReferrerUrl();
		
			hdr.append("POST "+target+" HTTP/1.0"+"\r\n");
			hdr.append("Host: "+host+"\r\n");
			// params.length() counts characters; URL-encoded output is ASCII, so this equals its
			// byte length.
			hdr.append("Content-Length: "+params.length() +"\r\n");
			hdr.append("Content-Type: application/x-www-form-urlencoded\r\n");
			hdr.append("Agent: Acme Technologies CCAuthorize\r\n");
			hdr.append("Referer: "+getReferrerUrl()+"\r\n");
			
			hdr.append("\r\n");

			// Debug code
			if(debugRequest!=null)
				{
				// Logs the headers with the masked debug body, never the real params.
				FMPluginBroker.debug(this, hdr.toString() +
					debugRequest.toString()+
					"\r\n");
				}

			out.write((hdr.toString()+
				params+"\r\n").getBytes());
			
			out.flush();
	
			InputStreamReader isr = new InputStreamReader(is);
			int bLen=1024;
		
			char[] buf=new char[bLen];
			int bytesRead=0;
			
			try
				{
				String line=null;
				// Reads in 1024-char chunks until the server closes the stream, appending each
				// chunk.
				while( (bytesRead=isr.read(buf,0,buf.length)) != -1)
					{
					response.append(new String(buf,0,bytesRead));			
					}
				}
			catch(SocketException e)
				{
				// A socket-closed exception ends the read quietly and keeps whatever was already
				// read; other socket errors are printed, and parsing goes on with the partial
				// response.
				if(e.getMessage().toLowerCase().endsWith("closed"))
					;// Not a problem
				else
					{
					System.out.println("Read exception");
					e.printStackTrace();	
					}
				}
			catch(IOException e)
				{
				// Return the error message if nothing was read
				if(response.length()==0)
					{
					System.out.println (e.getMessage());
					return e.getMessage();
					}
				}			

			if(FMPluginBroker._debug)
				{
				FMPluginBroker.debug(this, "Response:\r\n" + response.toString());
				}
			ret=extractBody(response.toString());

			return ret;
			}
		catch(IOException e)
			{
			// Closed-connection errors are not reported
			if(e.getMessage().toLowerCase().endsWith("closed connection"))
				;
			else
				System.out.println(e.getMessage());

			// A failed connect or write reaches the caller, which makes it an error response.
			throw e;
			}
		finally
			{
			try
				{
				// The socket is closed on every path. A failure while closing is ignored, so it
				// cannot replace the result or the exception being thrown.
				if(sslsock!=null)
					sslsock.close();
				}
			catch(IOException e)
				{
				}
			}

	}
		
	/**
	 * Returns the text after the first blank line, found as two CR-LF pairs in a row; with no such
	 * pair, or null or empty input, the input comes back unchanged. Example: for H CR LF CR LF
	 * BODY (length 9, max 8), the pair at i=1 sets the flag and skips its LF. The pair at i=3 then
	 * returns 8-3-1=4 chars from index 5, giving BODY.
	 */
	private String extractBody(String buf)
		{
		String ret=null;

		if(buf==null || buf.length()==0)
			return buf;

		char[] cs=buf.toCharArray();

		int i=0;
		int max=cs.length-1;
		boolean previousWasNewline=false;
		
		while(i<max)
			{
			if(cs[i] == '\r' && cs[i+1] == '\n')
				{
				// A second CR-LF in a row ends the header
				if(previousWasNewline)
					{
					return new String(cs, i+2, (max-i-1));
					}
				else
					{
					previousWasNewline=true;
					i++;
					}
				}
			else
				{
				previousWasNewline=false;
				}
			i++;
			}

		return buf;
		}

	// A public method to return the request message
	public String getRequestString()
		{
		// Returns the whole encoded body, card number included, or an empty string before any
		// submit.
		return requestBuffer!=null ? requestBuffer.toString() : "";
		}

	/**
	 * Prints each java.class.path entry on its own line, splitting on colons.
	 */
	private final void printClassPath()
		{
		String cp=System.getProperty("java.class.path");
		StringTokenizer st=new StringTokenizer(cp, ":");

		while(st.hasMoreTokens())
			{
			System.out.println(st.nextToken());
			}
		}

	public String toString()
		{
		return "BofA Gateway";
		}
	}
