/*
 * Reads an eMatters reply by pulling named tags out of the raw text with getTag and copying them
 * onto the PaymentResponse fields. The constructor runs parse immediately. A response_code of 08
 * marks approval and any other code an error. A missing code makes the whole reply the error text,
 * unless the reply mentions a bank link failure. Exceptions in parsing are printed and swallowed.
 */
package com.synonex.ecomm;

public class EMattersResponse extends PaymentResponse
{
    protected String				fRespString 			= "";

    public EMattersResponse ( String inResponse )
    {
        fRespString = inResponse;
        parse();
    }

    protected void parse()
    {
        try
        {
            String responseCode = null;
            String tempStr = fRespString;

            // get the response code
            responseCode = getTag( tempStr, "response_code" );
            // Without a response code no other tag is read.
            if ( responseCode == null )
            {
                setResponseCode(RESP_ERROR);
                String tmp = tempStr.toLowerCase();
                /* Look for Bank Link Failure */
                if ( tmp.indexOf( "bank link failure" ) > 0 )
                {
                    setResponseText("Bank Link Failure.");
                }
                else
                {
                    setResponseText("Failed to parse eMatters response. Response string follows: " + tempStr);
                }
                return;
            }

            // get the response text
            String responseText = getTag( tempStr, "response_text" );
            setResponseText( responseText );

            // get the bank approval code
            String tagVal = getTag( tempStr, "bank_reference" );
            setBankApprovalCode( tagVal );

            // get the transaction id
            tagVal = getTag( tempStr, "payment_number" );
            setTransactionId( tagVal );

            // get the reason code
            String rcode = getTag( tempStr, "rcode" );

            // rcode becomes the subcode; -1 is left when it is absent or not an integer.
            int responseInt = -1;

            try
            {
                if ( rcode != null )
                    responseInt = Integer.parseInt( rcode );
            }
            catch ( NumberFormatException nfe )
            {
                System.out.println( "Error converting eMatters rcode to int: " + rcode );
            }

            setResponseSubcode( responseInt );

            // If the response code is 08, it's an approved transaction
            if ( responseCode.equals( "08" ) )
                {
                setResponseCode( RESP_APPROVED );
                }
            else
                {
                setResponseCode( RESP_ERROR );
                }
        }
        catch ( Exception e )
        {
            System.out.println( "While parsing eMatters response: " + e.getMessage() );
            e.printStackTrace();
        }
    }

    // pluck a tag value out of the response string
    private String getTag( String inResponse, String tag )
    {
        // Tags are matched case-insensitively, but the value is cut from the original text, so its
        // case is kept. The tag must follow an ampersand. Null is returned when either argument is
        // null, or when the tag or a later equals sign is not found.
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
        return "eMatters Response";
    }
}
