/*
 * Parses an EFSNet reply of ampersand-separated key=value pairs and copies its fields onto the
 * PaymentResponse setters. The constructor stores the raw text and runs parse at once. parse
 * builds a lower-cased key table with hashResponse, maps the ResponseCode to approved, declined or
 * error, and fills the AVS and CVV results when present. Errors during parsing are printed and
 * swallowed, so a malformed reply keeps whatever fields were already set.
 */
package com.synonex.ecomm;

import com.synonex.fm.FMPluginBroker;

import java.util.Hashtable;
import java.util.StringTokenizer;

public class EFSNetResponse extends PaymentResponse
{
    /**
     * Raw reply text exactly as given to the constructor.
     */
    protected String				fRespString 			= "";

    public EFSNetResponse ( String inResponse )
    {
        fRespString = inResponse;
        parse();
    }

    /**
     * Every lookup uses a lower-case key because hashResponse lower-cases keys, so ResponseCode
     * and responsecode both match.
     */
    protected void parse()
    {
        try
        {
            Hashtable responsePairs = hashResponse( fRespString );

            String valueField = null;

            // get the response code
            String responseCode = (String)responsePairs.get( "responsecode" );
            // With no ResponseCode pair, nothing else is read and the response is an error.
            if ( responseCode == null )
            {
                setResponseCode(RESP_ERROR);
                setResponseText("Missing response from EFSNet gateway.");
                return;
            }

            // get the response text
            valueField = (String)responsePairs.get( "resultmessage" );
            setResponseText( valueField );

            valueField = (String)responsePairs.get( "approvalnumber" );
            setBankApprovalCode( valueField );

            valueField = (String)responsePairs.get( "transactionid" );
            setTransactionId( valueField );

            // The numeric code is stored as both subcode and reason code; -1 remains when the code
            // is not an integer.
            int responseInt = -1;

            try
            {
                if ( responseCode != null )
                    responseInt = Integer.parseInt( responseCode );
            }
            catch ( NumberFormatException nfe )
            {
                System.out.println( "Error converting EFSNet rcode to int: " + responseCode );
            }

            setResponseSubcode( responseInt );
            setResponseReasonCode( responseInt );

            // This is a string comparison, so only exactly 0 approves and 256 declines; 00 or any
            // other value is an error.
            if ( responseCode.equals( "0" ) )
                {
                setResponseCode( RESP_APPROVED );
                }
            else if ( responseCode.equals( "256" ) )
                {
                setResponseCode( RESP_DECLINED );
                }
            else
                {
                setResponseCode( RESP_ERROR );
                }

            // Optional values..
            if ( responsePairs.get("avsresponsecode") != null )
                setAvsCode((String)responsePairs.get("avsresponsecode"));

            if ( responsePairs.get("cvvresponsecode") != null )
                setExtraResponse( "CVV2", (String)responsePairs.get("cvvresponsecode") );

        }
        catch ( Exception e )
        {
            System.out.println( "While parsing EFSNet response: " + e.getMessage() );
            e.printStackTrace();
        }
    }

    // parse the response string to hash the name/value pairs returned
    private Hashtable hashResponse( String inString )
    {
        Hashtable returnHash = new Hashtable();

        // Null input yields null rather than an empty table.
        if ( inString == null )
            return null;

        // Response will look like: value=1&value2=moo&...

        StringTokenizer st = new StringTokenizer( inString, "&", false );

        while ( st.hasMoreTokens() )
        {
            String keyValue = st.nextToken();
            if ( keyValue == null )
            {
                FMPluginBroker.debug( this,
                                      "EFSNet hashResponse got null key/value pair!" );
                continue;
            }

            // Each token is split at its first equals sign, so a value may itself contain equals
            // signs. Tokens with no key or no equals sign are dropped, a repeated key keeps its
            // last value, and StringTokenizer never yields the empty token between two ampersands.
            int idxOfEqual = keyValue.indexOf( "=" );
            String key = null;
            String val = null;
            if ( idxOfEqual > 0 )
            {
                // make sure we have more than just the varname
                key = keyValue.substring( 0, idxOfEqual );
                val = keyValue.substring( idxOfEqual + 1 );
                FMPluginBroker.debug( this,
                                      "==> " + key + " = " + val );
                returnHash.put( key.toLowerCase(), val );
            }
        }

        return returnHash;
    }

    // pluck a tag value out of the response string
    private String getTag( String inResponse, String tag )
    {
        String extractedData = null;
        int begTag = 0;
        int endTag = 0;

        if ( tag == null || inResponse == null )
            return null;

        String begTagStr = "&" + tag.toLowerCase() + "=";
        String endTagStr = "=";

        String lowerResponse = inResponse.toLowerCase();

        if ( ( begTag = lowerResponse.indexOf( begTagStr ) ) >= 0 )
        {
            if ( ( endTag = lowerResponse.indexOf( endTagStr, begTag + begTagStr.length() ) ) != -1 )
                extractedData = inResponse.substring( begTag + begTagStr.length(), endTag );
        }

        return extractedData;
    }

    public String toString()
    {
        return "EFSNet Response";
    }
}
