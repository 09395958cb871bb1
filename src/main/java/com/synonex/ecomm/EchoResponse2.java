package com.synonex.ecomm;

import com.synonex.fm.FMPluginBroker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

/**
 * Response received from Echo gateway
 */
public class EchoResponse2 extends GatewayResponse implements TransactionCodes {
	/**
	 * Extra response code for readback of ORDER_NUMBER_TAG field
	 */
	public static final String ECHO_ORDER_NUMBER = "EchoOrderNumber";
	/**
	 * Readback of original amount.
	 */
	public static final String ECHO_ORIGINAL_AMOUNT = "EchoOriginalAmount";
	  /**
	   * Tag carrying an error message<br><b>CCAUTH_ERROR</b>
	   */
	  public static final String CCAUTH_ERROR        = "CCAUTH_ERROR";


	// Tags used by ECHO responses
    private final String ECHOTYPE1_TAG        = "echotype1";	// Echo Type-1 response data
    private final String ECHOTYPE3_TAG        = "echotype3";    // Echo Type-3 response data
    private final String AUTH_CODE_TAG        = "auth_code";    // authorization approval number
    private final String DECLINE_CODE_TAG     = "decline_code"; // Echo host declination code.  Numeric.
    private final String AVS_RESULT_TAG       = "avs_result";   // AVS result code
    private final String ECHO_REFERENCE_TAG   = "echo_reference";	// Echo transaction id
    private final String ORDER_NUMBER_TAG	  = "order_number";		// order number
    private final String STATUS_TAG           = "status";		// Echo transaction status code

    // Valid values for STATUS_TAG, used for branch decisions.
  	private final String APPROVED_STATUS     = "G";		// Good: Approved card
  	private final String DECLINED_STATUS     = "D";		// Card was declined by host.  Forward decline code back to user
  	private final String CANCELLED_STATUS    = "C";		// Card was cancelled
  	private final String TIMEOUT_STATUS      = "T";		// Echo timeout waiting for host to respond
  	private final String RETRY_STATUS        = "R";		// Retry; left unhandled
  	
  	private static Properties responseStrings = null;

	/**
	 * Response text in string format as received back from the gateway.<br>
	 */
	protected String responseText = "";
	
	/**
	 * Constructor. Creates an empty response.<br>
	 */
	public EchoResponse2() {
		super();
	}

	/**
	 * Constructor. Parses the string response received from the gateway.<br>
	 * @param responseText response as received from the gateway
	 */
	public EchoResponse2(String responseText) {
		super();
		this.responseText = responseText;
		parseResponse();
	}
	
	public void setErrorResponse(int externalResultCode, String msg)
	{
		setResultCode(RESULT_ERROR);
		setResponseText(msg);
		setNumericCode(externalResultCode);
	}
	
	private void logResponseLines(String prefix)
	{
		BufferedReader in;
		in = new BufferedReader(new StringReader(responseText));
		
		String line = "";
		try {
						
		    while ((line = in.readLine()) != null)
		    {
				FMPluginBroker.debug(this,  ">> " + line );
		    }
		}
		catch (IOException e) {}
	}
	
	
	protected void parseResponse()
	{
		String echoGatewayResult = null;
		String statusResult = null;

		try {

			if (responseStrings == null) {
			  responseStrings = loadProperties("com/synonex/ecomm/EchoRespStrings.properties");
			  if (responseStrings == null) {
			    responseStrings = new Properties();
			    FMPluginBroker.debug(this, "EchoRespStrings.properties failed to load [this is not serious, but should be reported to the vendor.]");
			  }
			}
	
			echoGatewayResult = extractTag(responseText, CCAUTH_ERROR);
			if (echoGatewayResult != null)
			{
				setErrorResponse(-2, echoGatewayResult);		
				return;
			}
				
			// Extract the Echo Type 3 Tag "Response Result"
			// This must always be returned
			echoGatewayResult = extractTag(responseText, ECHOTYPE3_TAG);
			String echoGatewayLevel1Result = extractTag(responseText, ECHOTYPE1_TAG);
			if (echoGatewayLevel1Result == null) {
				setErrorResponse(-1, "ECHOTYPE1 data not found in Echo response");	
				return;
			} else if (echoGatewayResult == null) {
	  			setErrorResponse(-1, "ECHOTYPE3 data not found in Echo response");
				return;
			}
	
			else {
				FMPluginBroker.debug(this, "Echo-3 response: " + echoGatewayResult);
				FMPluginBroker.debug(this, "Echo-1 response: " + echoGatewayLevel1Result);
			}
			
			if (echoGatewayResult == null) 
			{
	  			setErrorResponse(-2, "Missing ECHOTYPE3 response data");
				return;
			}
	
			statusResult   = extractTag(echoGatewayResult, STATUS_TAG);
	
			FMPluginBroker.debug(this, "Echo Response Status: "+ statusResult);
			if (statusResult.equalsIgnoreCase(APPROVED_STATUS)) {
				setResultCode(RESULT_APPROVED);
				setResponseText("Approved");
	  			setApprovalNumber(extractTag(echoGatewayResult, AUTH_CODE_TAG));
	  			setTransactionId(extractTag(echoGatewayResult, ECHO_REFERENCE_TAG));
	  			String tmp = extractTag(echoGatewayResult, ORDER_NUMBER_TAG);
	  			if (tmp != null)
	  			{
		  			setExtraResponse(ECHO_ORDER_NUMBER, tmp);
	  			}
				setAvsCode(extractTag(echoGatewayResult, AVS_RESULT_TAG));
			} else if (statusResult.equalsIgnoreCase(DECLINED_STATUS)) {
				String tmp = extractTag(echoGatewayResult, DECLINE_CODE_TAG);
				if (tmp != null)
					tmp = trimZeros(tmp);
				setResultCode(RESULT_DECLINED);
				if (tmp != null) {
					setResponseText("Transaction declined; " + responseStrings.getProperty(tmp, "Decline/Err code: " + tmp));
					setErrorCode(Integer.parseInt(tmp));
				}
			} else if (statusResult.equalsIgnoreCase(CANCELLED_STATUS)) {
				// process a cancelled credit card
				setResultCode(RESULT_APPROVED);
				setResponseText("Cancelled");
	  			setApprovalNumber(extractTag(echoGatewayResult, AUTH_CODE_TAG));
	  			setTransactionId(extractTag(echoGatewayResult, ECHO_REFERENCE_TAG));
	  			String tmp = extractTag(echoGatewayResult, ORDER_NUMBER_TAG);
	  			if (tmp != null)
	  			{
		  			setExtraResponse(ECHO_ORDER_NUMBER, tmp);
	  			}
				tmp = extractTag(echoGatewayResult, AVS_RESULT_TAG);
				if (tmp != null)
					setAvsCode(tmp);
			} else if (statusResult.equalsIgnoreCase(TIMEOUT_STATUS)) {
				String tmp = extractTag(echoGatewayResult, DECLINE_CODE_TAG);
				setResultCode(RESULT_ERROR);
				if (tmp != null) {
					setResponseText("Timeout waiting for host computer; Decline/Err code: "+ tmp);
					setErrorCode(Integer.parseInt(tmp));
				}
			} else if (!statusResult.equalsIgnoreCase(RETRY_STATUS)) {
				System.out.println("**Unknown Echo response status: " + statusResult);
	  			setErrorResponse(-2, "Unknown Echo response status: " + statusResult);
			}
		} catch (Exception e) {
			e.printStackTrace();
			setErrorResponse(-1, "Internal error while parsing Echo response. Please report this to the Vendor. ["+ e.getMessage() + "]");
		}
		return;
	}

	private String trimZeros(String response) {
		try {
			response = String.valueOf(Integer.parseInt(response));
		}
		catch (NumberFormatException e) {
			FMPluginBroker.debug(this, "Error in trimZeros");	// got to move on anyway
		}
		return response;
	}
	
	private String extractTag(String source, String tagName)
	{
		int start = 0;
		int end = 0;
		String rslt = null;
		
		if (tagName == null)
			return null;
		
		if (source == null)
			return null;
		
		tagName=tagName.toLowerCase();
		String fullStartTag = "<"+tagName+">";
		String fullEndTag = "</"+tagName+">";
	
		String s = source.toLowerCase();
		if ((start=s.indexOf(fullStartTag)) >=0)
		{
			if ((end=s.indexOf(fullEndTag, start+fullStartTag.length())) != -1)
			{
  				rslt = source.substring(start+fullStartTag.length(), end);
			}
		}
		return rslt;
	}	
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return "EchoResponse";
	}
}
