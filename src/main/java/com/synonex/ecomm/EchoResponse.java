package com.synonex.ecomm;

import com.synonex.fm.FMPluginBroker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

/**
 * Turns the XML reply from the Echo server into PaymentResponse fields. Response code 1 means
 * approved or cancelled, 2 means declined and 3 means error or timeout. Every field is read from
 * the echotype3 section.
 */
public class EchoResponse extends PaymentResponse implements TransactionCodes
{

    // Proprietary Extra Response keys
    public static final String ECHO_ORDER_NUMBER    = "EchoOrderNumber";
    public static final String ECHO_ORIGINAL_AMT    = "EchoOriginalAmount";
    public static final String CCAUTH_ERR            = "CCAUTH_ERROR";
	

    // XML Response Element names
    private final String RESP_ECHOTYPE1    = "echotype1";
    private final String RESP_ECHOTYPE3    = "echotype3";
    private final String RESP_AUTH_CODE    = "auth_code";
    private final String RESP_DECLINE_CODE = "decline_code";
    private final String RESP_AVS_RESULT   = "avs_result";
    private final String RESP_ECHO_REF     = "echo_reference";
    private final String RESP_ORDER_NUM    = "order_number";
    private final String RESP_STATUS       = "status";
    
    // Echo Response Status codes
    private final String ECHO_R_APPROVED  = "G";   // Approved
    private final String ECHO_R_DECLINED  = "D";   // Declined
    private final String ECHO_R_CANCELLED = "C";   // Cancelled
    private final String ECHO_R_TIMEOUT   = "T";   // Timeout
    private final String ECHO_R_RECEIVED  = "R";   // Received
    
    // Static Properties object to hold resource strings
    private static Properties RespStrings = null;

    // XML Reponse string
    protected String fRespString;
    
    /**
     * Construct a (mostly partial) response object
     * This constructor should be used to create the 
     * response object before attempting the transaction.
     */
    public
    EchoResponse()
    {
        super();
        // An empty string makes every getTag lookup return null instead of failing, so this object
        // can exist before any reply arrives.
        fRespString = "";
        
    }
    
    /**
     * Construct and initialize the response object usingn the
     * XML reponse string.
     * 
     * @param	respStr (XML response from the Echo server)
     */
    public
    EchoResponse(String respStr)
    {
        super();
        fRespString = respStr;
        // Parsing runs inside the constructor, so all response fields are set once construction
        // finishes. A null reply finds no tags and ends as the ECHOTYPE1 error below.
        parse();
    }
    

    /**
     * If an exception occurs we can create a response 
     * object with this call
     */
    public void
    setError(int rCode, String str)
    {
        // Code 3 marks an error. The reason code is -2 when the server reports an error or an
        // unknown status, and -1 when a section is missing or parsing fails.
        setResponseCode(RESP_ERROR);
        setResponseText(str);
        setResponseReasonCode(rCode);
    }
    
    /* ************************************
     *                DEBUGING ONLY       *
     *                (dumps response)    *
     ***************************************/
    private void
    dumpEchoResponse(String s)
    {
    	BufferedReader in;
    	String line;
    	in = new BufferedReader(new StringReader(fRespString));
    	try
    	{
	    	while((line = in.readLine()) != null)
	    	{
	    		FMPluginBroker.debug(this, ">> " + line);
        	}
    	}
    	catch(IOException ioex) {}
    }
    /****** END DEBUG CODE **********************/
    
    /**
     * Parse Echo XML response and setup response structure
     */
    protected void
    parse()
    {
        String s = null;
        String echoType1 = null;       // XMl section for the most recent Echo trans
        String echoType3 = null;       // XMl section for the original Echo trans
        String respStatus = null;      // Status of original or referenced trans
                
        try
        {
            // Create the response strings lookup object
            if( RespStrings == null )
            {
                // The strings are loaded once into a static shared by every instance, on the first
                // parse. An empty fallback makes getProperty return its default, so decline text
                // becomes "Decline/Err code: N".
                RespStrings = loadPropStrings("com/synonex/ecomm/EchoRespStrings.properties");
                if( RespStrings == null)
                {
                	RespStrings = new Properties();
                    FMPluginBroker.debug(this, "EchoRespStrings.properties failed to load [this is not serious, but should be reported to the vendor.]");
                }
            }
            
            // Extract Error information
            s = getTag(fRespString, CCAUTH_ERR);
            // The error tag is checked first. When it is present, its text becomes the response
            // and the echotype sections are never read.
            if( s != null )
            {
                setError(-2, s);
                return;
            }
            
            // Get the Echo Type1 and type3 details
            echoType3 = getTag(fRespString, RESP_ECHOTYPE3);
            echoType1 = getTag(fRespString, RESP_ECHOTYPE1);
            if( echoType1 == null )
            {
                setError(-1, "ECHOTYPE1 data not found in Echo response");
                return;
            }
            if( echoType3 == null )
            {
                setError(-1, "ECHOTYPE3 data not found in Echo response");
                return;
            }

            FMPluginBroker.debug(this, "Echo-3 response: " + echoType3);
            FMPluginBroker.debug(this, "Echo-1 response: " + echoType1);

            if( echoType3 == null )
            {
                setError(-2, "Missing ECHOTYPE3 response data");
                return;
            }
            
            //  Extract the status from the echotype3 data.
            respStatus = getTag(echoType3, RESP_STATUS);
            FMPluginBroker.debug(this, "Echo Response Status: " + respStatus);
            
            // The status letter is compared without case, so "g" counts the same as "G".
            if( respStatus.equalsIgnoreCase(ECHO_R_APPROVED) )
            {
                // Set the response code here to approved.
                setResponseCode(RESP_APPROVED);
                setResponseText("Approved");
                
                s = getTag(echoType3, RESP_AUTH_CODE);
                setBankApprovalCode(s);
                
                
                // Regardless of transaction type this will be returned
                //
                s = getTag(echoType3, RESP_ECHO_REF);
                setTransactionId(s);
                s = getTag(echoType3, RESP_ORDER_NUM);
                // The order number is stored only when the tag exists, so no null value goes into
                // the extra responses.
                if( s != null )
                setExtraResponse(ECHO_ORDER_NUMBER, s);
                s = getTag(echoType3, RESP_AVS_RESULT);
                setAvsCode(s);
            }  // endif(respStatus.equalsIgnoreCase(ECHO_R_APPROVED));
            else if( respStatus.equalsIgnoreCase(ECHO_R_DECLINED) )
            {
                s = getTag(echoType3, RESP_DECLINE_CODE);
                if( s != null )
                s = trimZeros(s); // remove leading zeros, if any
                setResponseCode(RESP_DECLINED);
                if( s != null )
                {
                    setResponseText("Transaction declined; " + RespStrings.getProperty(s, "Decline/Err code: " + s));
                    setResponseSubcode(Integer.parseInt(s));
                }
                
            }
            else if( respStatus.equalsIgnoreCase(ECHO_R_CANCELLED) )
            {
                // A cancellation reuses code 1, the approved code. Only the text "Cancelled" tells
                // the two apart.
                setResponseCode(RESP_APPROVED);
                setResponseText("Cancelled");
                
                s = getTag(echoType3, RESP_AUTH_CODE);
                setBankApprovalCode(s);
                
                s = getTag(echoType3, RESP_ECHO_REF);
                setTransactionId(s);
                
                s = getTag(echoType3, RESP_ORDER_NUM);
                if( s != null )
                    setExtraResponse(ECHO_ORDER_NUMBER, s);
                s = getTag(echoType3, RESP_AVS_RESULT);
                if( s != null )
                    setAvsCode(s);
            }
            else if( respStatus.equalsIgnoreCase(ECHO_R_TIMEOUT) )
            {
                s = getTag(echoType3, RESP_DECLINE_CODE);
                setResponseCode(RESP_ERROR);
                if( s != null )
                {
                    setResponseText("Timeout waiting for host computer; Decline/Err code: " + s);
                    // Here the code is not trimmed, so the text shows it raw, e.g. "005". parseInt
                    // still reads it as 5.
                    setResponseSubcode(Integer.parseInt(s));
                }
            }
            else if( respStatus.equalsIgnoreCase(ECHO_R_RECEIVED) )
            {
            	// Received: nothing to set
            }
            else
            {
                System.out.println("**Unknown Echo response status: " + respStatus);
                setError(-2, "Unknown Echo response status: " + respStatus);
            }
        }
        catch(Exception ex)
        {
        	// Any runtime failure ends here as error -1, with the exception message appended. A
        	// non-numeric code passed to parseInt above is one such failure.
        	ex.printStackTrace();
            setError(-1, "Internal error while parsing Echo response." + " Please report this to the Vendor." + " [" + ex.getMessage() + "]");
        }
        
        return;
    }
    
    /**
     * Converts string number with leading zeros
     * Used to remove the leading zeros from
     * Echo decimal code fields
     * 
     * @param	in (string to be converted)
     */
    private String
    trimZeros(String in)
    {
        int i;
        try
        {
            // parseInt drops the leading zeros: "0042" becomes 42, then "42". Non-numeric text, or
            // a value outside int range, is returned unchanged.
            i = Integer.parseInt(in);
            in = String.valueOf(i);
        }
        catch(NumberFormatException nfe)
        {
            FMPluginBroker.debug(this, "Error in trimZeros");
        }
        return in;
    }
    
  /**
   * Extract data from the given XML tag
   * 
   * If not found, return NULL;
   * 
   * @param	xml ( xml document as a string)
   * @param	tagName
   */
  private String getTag(String xml, String tagName)
    {
  	int index, end;
  	String data = null, endTag, startTag;
  	if( tagName == null )
  		return null;
  	if( xml == null )
  		return null;
  	
  	// The tags and the document are both lowercased, so matching ignores case. The data is cut
  	// from the original xml, so its own case is kept.
  	startTag = "<" + tagName.toLowerCase() + ">";
  	endTag   = "</"+ tagName.toLowerCase() + ">";
  	String lctag = xml.toLowerCase();
  	// Only the first opening tag counts, and the search takes the first closing tag after it.
  	// "<status></status>" yields "" rather than null, and a self-closing tag yields null.
  	if(   (index = lctag.indexOf(startTag)) >= 0
  	   && (end = lctag.indexOf(endTag, index + startTag.length())) != -1
  	)
        {
        // Return the data encased by the tag
        data =  xml.substring(index + startTag.length(), end);
        }
  return data;
}
    
    /**
     * standard toString method
     * 
     * @return  String class name
     */
    public String
    toString()
    {
        return "EchoResponse";
    }

} // end class EchoResponse
