/*
 * Builds a URL-encoded EFSNet request from the payment fields inherited from PaymentGateway, posts
 * it over TLS to the test or live host, and wraps the reply in an EFSNetResponse. authorize fills
 * the shared ReqBuff through addReqParam, logs a masked copy, then appends the card number and
 * passes the finished buffer to processTransaction. processTransaction writes a raw HTTP/1.0 POST
 * and strips the headers from the reply. Local failures never escape authorize: makeEFSNetResponse
 * turns them into a reply string in the gateway's own format with a negative ResponseCode, so
 * EFSNetResponse parses them like a server reply. ReqBuff is an instance field rebuilt on each
 * call, so one instance should not send two transactions at once.
 */
package com.synonex.ecomm;

import com.synonex.fm.FMPluginBroker;

import iaik.security.ssl.CipherSuiteList;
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

public class EFSNetGateway extends PaymentGateway implements TransactionTypes
{
    /**
     * Sent as the ApplicationID parameter on every request.
     */
    private static final String ApplicationID   = "CCAuthorize v2.6.78";

    protected String            TestHostname    = "testefsnet.concordebiz.com";
    /**
     * The same path is used for the live host as well as the test host.
     */
    protected String            TestCGIPath     = "/EFSnet.dll";

    protected String            LiveHostname    = "efsnet.concordebiz.com";

    protected URL               authnet;

    /**
     * Request body under construction; authorize resets it at the start of each call, and
     * processTransaction reads it afterward.
     */
    protected StringBuffer      ReqBuff         = null;

    /**
     * Appends key=value with the value URL-encoded, and null or empty values add nothing. A null
     * ZIP passed through getEmptyStringIfNull, for example, is left out rather than sent as
     * BillingPostalCode=. The flag is false only for the first parameter, so the body has no
     * leading ampersand.
     */
    private void addReqParam(String theKey, String theValue, boolean prefixAmpersand)
    {
        // only add the parameter if it's got a non-null and non-empty value
        if ( theValue == null || theValue.equals( "" ) )
            return;

        ReqBuff.append( (prefixAmpersand ? "&" : "") + theKey + "=" + URLEncoder.encode( theValue ) );
    }

    /**
     * Entry point for the common gateway interface; it simply runs authorize.
     */
    public PaymentResponse sendTransaction()
        {
        return authorize();
        }

    public EFSNetResponse authorize()
    {
        // Put together a big request var and pass it to the secure I/O server.
        try
        {
            ReqBuff = new StringBuffer();

            try
            {
                // Method goes first, without an ampersand. An unsupported type makes
                // translateChargeType throw, and that is returned as a ResponseCode -1 reply
                // before anything else is built.
                addReqParam( "Method", translateChargeType(), false);
            }
            catch (Exception e)
            {
                return new EFSNetResponse( makeEFSNetResponse( e.getMessage(), "-1") );
            }

            // If the payment method is something other than credit card, return an error message
            if ( !getPaymentMethod().equals( METHOD_CC ) )
            {
                return new EFSNetResponse( makeEFSNetResponse( ("[Internal Error] Only credit card transactions supported at this time."), "-2" ) );
            }

            String theAmount = getAmount();
            if ( theAmount == null )
                {
                return new EFSNetResponse( makeEFSNetResponse( ("[Internal Error] Invalid or missing transaction amount."), "-3" ) );
                }

            theAmount = formatAmount( theAmount );

            addReqParam( "StoreID", getLogin(), true );
            addReqParam( "StoreKey", getEncryptionKey(), true );
            addReqParam( "ApplicationID", ApplicationID, true );
            addReqParam( "ReferenceNumber", getInvoiceNum(), true );
            addReqParam( "TransactionAmount", theAmount, true );

            // If it's a credit transaction then include the original amount (assumed same) and TransId.
            if ( getType().equalsIgnoreCase(TRANS_TYPE_CREDIT) ||
                 getType().equalsIgnoreCase(TRANS_TYPE_DELAYED_CAPTURE) )
            {
                addReqParam( "OriginalTransactionAmount", theAmount, true );
                addReqParam( "OriginalTransactionID", getEmptyStringIfNull(getTransactionId()), true );
            }

            // Only authorization and sale carry card expiry, CVV and billing details. Credit and
            // delayed capture instead reference the original transaction, and capture-only sends
            // the voice authorization number.
            if ( getType().equalsIgnoreCase(TRANS_TYPE_AUTHONLY) || getType().equalsIgnoreCase(TRANS_TYPE_SALE) )
            {

                addReqParam( "ExpirationMonth", monthFromDate( getExp() ), true );
                // The short form keeps the characters after the first two, so a four-digit year
                // such as 2027 is sent as 27; the CreditCardExpiry fields carry the full year.
                addReqParam( "ExpirationYear", yearFromDate( getExp() ).substring( 2 ), true );
                addReqParam( "CreditCardExpiryMonth", monthFromDate( getExp() ), true );
                addReqParam( "CreditCardExpiryYear", yearFromDate( getExp() ), true );
                addReqParam( "CardVerificationValue", getCardVerificationValue(), true );

                // Always sent, because the space keeps the value non-empty even when both names
                // are missing.
                addReqParam( "BillingName", getEmptyStringIfNull(getFirstName()) + " " +
                                            getEmptyStringIfNull(getLastName()), true );
                addReqParam( "BillingAddress", getEmptyStringIfNull(getAddress()), true );
                addReqParam( "BillingPostalCode", getEmptyStringIfNull(getZIP()), true );
                addReqParam( "BillingCity", getEmptyStringIfNull(getCity()), true );
                addReqParam( "BillingState", getEmptyStringIfNull(getBillToState()), true );
                addReqParam( "BillingPhone", getEmptyStringIfNull(getPhone()), true );
                addReqParam( "BillingCountry", getEmptyStringIfNull(getCountry()), true );
                addReqParam( "BillingEmail", getEmptyStringIfNull(getEmail()), true );
            }

            if ( getType().equalsIgnoreCase(TRANS_TYPE_CAPTURE_ONLY) )
            {
                addReqParam( "AuthorizationNumber", getEmptyStringIfNull( getBankAuthorizationCode() ), true );
            }

            if ( !isNullOrZeroLengthString( getTax() ) )
            {
                addReqParam( "SalesTaxAmount", getTax(), true );
            }

            // mask the store key and card code before logging the request
            String logReq = ReqBuff.toString();
            // Masking searches for the URL-encoded form, because that is how the value was
            // appended; with a store key of a b, the text replaced is StoreKey=a+b.
            String storeKey = getEncryptionKey();
            if ( storeKey != null && storeKey.length() > 0 )
                logReq = logReq.replace( "StoreKey=" + URLEncoder.encode( storeKey ), "StoreKey=XXX" );
            if ( !isNullOrZeroLengthString( getCardVerificationValue() ) )
                logReq = logReq.replace( "CardVerificationValue=" + URLEncoder.encode( getCardVerificationValue() ), "CardVerificationValue=XXX" );

            FMPluginBroker.debug( this,
                                  logReq + "&CreditCardNumber=XXX" );

            // The card number is appended only after the debug line is written, so the logged copy
            // never contains it; the log shows a placeholder in its place.
            addReqParam( "AccountNumber", getCC(), true );
        }
        catch (Exception e)
        {
            // Any exception while building the request, including one from formatAmount or the
            // date helpers, becomes a ResponseCode -1 reply.
            String err = "Error while creating EFSNet request:" + e.getMessage();
            System.out.println( err );
            return new EFSNetResponse( makeEFSNetResponse( err, "-1") );
        }

        String theRespString = null;

        try
        {
            String theHostname;

            // sendTestRequest picks the host; port 443 and the path are the same for both.
            if ( sendTestRequest() )
            {
                theHostname = TestHostname;
            }
            else
            {
                theHostname = LiveHostname;
            }

            theRespString = processTransaction( theHostname, 443, TestCGIPath, ReqBuff.toString(), null );
        }
        catch (Exception e)
        {
            System.out.println(e);
            // Network failures are reported with ResponseCode -2, the same code used for a
            // non-card payment method.
            return new EFSNetResponse( makeEFSNetResponse( "Exception thrown: " + e.getMessage(), "-2") );
        }

        // Whatever text came back is parsed; if it has no ResponseCode pair, EFSNetResponse marks
        // it as an error.
        return new EFSNetResponse( theRespString );
  	}

    /**
    * This method sets up an https (secure HTTP) connection with the server specified in
    * 'host' over the specified port, posts the request to the given path,
    * and receives the response from the secure server.
    */
    private String processTransaction(String host, int port, String file, String postData, String referer) throws IOException
    {
       InputStream in = null;
       OutputStream out = null;
       SSLSocket conn = null;
       SSLContext context = null;

       context = new SSLClientContext();
       // These are the TLS wire version values 0x0301 through 0x0303, that is TLS 1.0 to 1.2.
       context.setAllowedProtocolVersions(0x0301, 0x0303);
       context.setEnabledCipherSuites( new CipherSuiteList(2).toArray() );

       StringBuffer resp = new StringBuffer();

       try
       {
           conn = new SSLSocket(host, port , context);

           in = conn.getInputStream();
           out = conn.getOutputStream();

           // HTTP/1.0 means the server closes the connection after replying, which is what ends
           // the read loop below. Content-Length counts characters, which equals bytes here
           // because URL-encoded data is ASCII.
           String outData = "POST " + file + " HTTP/1.0\r\n"+
                        "Host: " + host + "\r\n" +
                        ((referer==null) ? "" : ("Referer: " + referer + "\r\n")) +
                        "Content-Length: " + postData.length() + "\r\n" +
                        "\r\n" + postData;

           byte outDataBytes[] = outData.getBytes();
           out.write(outDataBytes);
           out.flush();

           InputStreamReader reader = new InputStreamReader(in);
           char[] incomingBuff = new char[1024];

           int numChars = 0;
           try
           {
            // Reads until end of stream, collecting the raw reply including its HTTP headers.
            while((numChars = reader.read(incomingBuff, 0, incomingBuff.length)) != -1)
            {
                FMPluginBroker.debug( this,
                                      ">>" + new String( incomingBuff, 0, numChars ) );
                resp.append( new String( incomingBuff, 0, numChars ) );
            }
           }
           catch ( SocketException e )
           {
               // A socket exception whose message ends in closed is treated as the normal end of
               // the reply, and the text read so far is still stripped and returned.
               if ( !e.getMessage().toLowerCase().endsWith("closed") )
               {
                   System.out.println( "Read exception" );
                   e.printStackTrace();
               }
           }
           catch ( IOException e )
           {
               // Done reading from socket
               if ( resp.length() == 0 )
               {
                   // If a read fails before any data arrives, the exception message itself is
                   // returned as the reply body; otherwise the partial reply is kept.
                   System.out.println( e.getMessage() );
                   return e.getMessage();
               }
           }

           // All done..
           // Cleanly get rid of the HTTP headers
           return stripHeaders( resp.toString() );
       }
       catch ( IOException e )
       {
        // Connect or write failures return whatever was read so far, without stripping headers.
        // Messages ending in closed connection are not printed.
        if ( !e.getMessage().toLowerCase().endsWith("closed connection") )
        {
             System.out.println( e.getMessage() );
        }
        return resp.toString();
       }
       finally
       {
           // The socket is closed on every path, and a failure while closing is ignored.
           try { if ( conn != null ) conn.close(); } catch ( IOException e ) {}
       }
    }

    /**
     * Maps the generic transaction type to the EFSNet Method value. Anything outside the five
     * handled types throws, and authorize turns that into an error reply.
     */
    private String translateChargeType() throws Exception
    {
        String chargeType = getType();
        if ( chargeType.equalsIgnoreCase(TRANS_TYPE_SALE) )
          return TYPE_CHARGE;
        else if ( chargeType.equalsIgnoreCase(TRANS_TYPE_AUTHONLY) )
          return TYPE_AUTHORIZE;
        else if ( chargeType.equalsIgnoreCase(TRANS_TYPE_CREDIT) )
          return TYPE_REFUND;
        else if ( chargeType.equalsIgnoreCase(TRANS_TYPE_DELAYED_CAPTURE) )
          return TYPE_SETTLE;
        else if ( chargeType.equalsIgnoreCase(TRANS_TYPE_CAPTURE_ONLY) )
          return TYPE_VOICE_AUTHORIZE;
        else
            throw new Exception("[Internal Error] Invalid or unsupported transaction type: " + chargeType);
    }

    /**
     * Builds a reply in the same ampersand-separated key=value form the server sends, with
     * ResultCode 000 and zero IDs. For example, text Boom with code -2 is read by EFSNetResponse
     * as ResponseCode -2 and reported as an error with message Boom.
     */
    private String makeEFSNetResponse(String responseText, String responseCode)
    {
        return "ResponseCode=" + responseCode + "&" +
               "ResultCode=000&" +
               "ResultMessage=" + responseText + "&" +
               "TransactionID=0&" +
               "ApprovalNumber=0&" +
               "ApprovalNumber=0&" +
               "AuthorizationNumber=0";
    }

    /**
     * Returns the text after the first blank line, that is, a CRLF directly followed by another
     * CRLF. For HTTP/1.0 200 OK\r\n\r\nA=1, the second CRLF starts at index 17, so the result is
     * the 3 characters from index 19, A=1.
     */
    private String stripHeaders( String response )
    {
        char[] respBytes = null;

        if ( response == null || response.length() == 0 )
            return response;

        respBytes = response.toCharArray();
        // The loop stops one short of the end because each check also reads ind + 1.
        int respLen = respBytes.length - 1;

        boolean foundlf = false;
        for ( int ind = 0 ; ind < respLen ; ind++ )
        {
            if ( respBytes[ind] == (char)13 &&
                 respBytes[ind + 1] == (char)10 )
            {
                if ( foundlf )
                {
                    return new String( respBytes, ind + 2, respLen - ind - 1 );
                }

                foundlf = true;
                // Skips the LF so the next iteration starts right after this CRLF; any other
                // character resets the match.
                ind++;
            }
            else
            {
                foundlf = false;
            }
        }

        // If we get here, we didn't find two CRLFs in a row, so just return the response
        return response;
    }

    public String toString()
    {
        return "EFSNet";
    }
}
