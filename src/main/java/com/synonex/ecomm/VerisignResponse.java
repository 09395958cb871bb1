/*
 * Parses the raw Verisign reply into responseFields and reads RESULT as an integer, which is
 * recorded as the numeric code. Negative results are errors whose text comes from RESPMSG or the
 * static errorMessages table, plus ERRMSG. Non-negative results become approved, declined or
 * error, and the reply fields are copied over. errorMessages is filled once in the static
 * initializer and shared by all instances.
 */
package com.synonex.ecomm;

import com.synonex.fm.FMPluginBroker;

import java.util.Hashtable;
import java.util.Properties;

/**
 * Parses a Verisign reply, held as the native response string of form-encoded name=value pairs, into the
 * generic result fields.
 */
public class VerisignResponse extends GatewayResponse {
    
    /**
     * Keyed by the result code as a string, for example "-12". parseResponse looks entries up only
     * for negative results that carry no RESPMSG.
     */
    static Properties errorMessages = new Properties();
    /**
     * Null until parseResponse parses a non-null response.
     */
    Hashtable responseFields;
    /**
     * Holds the last parsed RESULT value; parseResponse overwrites anything set through
     * setVerisignResult.
     */
    int verisignResult = 0;
    		
	VerisignResponse() {
	}
		
	/**
	 * Writes the raw reply to the broker debug log, but only when a native response exists.
	 */
	private void logResponse () {
		String response = (String) getNativeResponseObject ();

		if (response != null) {
			FMPluginBroker.debug(this, response);
		}
	}
	
	public void setVerisignResult (int code) {
		verisignResult = code;
	}
	
    public void parseResponse() {

        FMPluginBroker.debug(this, "Verisign Module: parsing response");

        String response = (String) getNativeResponseObject ();
        // With no reply there is nothing to parse, so the result is an error and no other fields
        // are set.
        if (response == null) {
            String msg = "Missing Verisign Network Response";
            
            
            setResponseText ( msg );
            setResultCode (RESULT_ERROR);
            
            System.out.println(msg);
            
            return;
        }

        responseFields = parseFormData(response, false);



        String resultStr = (String) responseFields.get("RESULT");

        // A missing or non-numeric RESULT makes parseInt throw NumberFormatException, which leaves
        // parseResponse.
        verisignResult = Integer.parseInt(resultStr);
        setNumericCode(verisignResult);
        
        if (verisignResult < 0) {
            
            String errMsgStr = null;
            String errMsg = (String) responseFields.get("RESPMSG");
            
            // RESPMSG takes precedence over the table. ERRMSG is appended after a space, so
            // RESULT=-12 with no RESPMSG and ERRMSG=x gives "Timeout waiting for response x".
            if (errMsg == null)
                errMsg = (String) errorMessages.get(String.valueOf(verisignResult));
            
            errMsgStr = (String) responseFields.get("ERRMSG");
            
            if (errMsgStr != null)
                errMsg = errMsg == null ? errMsgStr : errMsg + " " + errMsgStr;
            
            if (errMsg != null)
            {
                setResultCode (RESULT_ERROR);
                setResponseText ( errMsg );
            }
            else
            {	            	
            	// This is reached only when RESPMSG, the table and ERRMSG all give nothing, which
            	// happens for a negative code missing from the table.
            	System.out.println("Verisign3.0: no result string found for response code " + verisignResult);
            	setResultCode (RESULT_ERROR);
            	setResponseText ( "Internal Error" );
            }
            
        } else {
            // The same RESULT is parsed again; only non-negative results set the error code.
            int code = Integer.parseInt(resultStr);

            setErrorCode(code);
            
            // 12 and 13 count as declined and 0 as approved; any other non-negative code, such as
            // 23, counts as an error.
            if (code == 12 || code == 13) {
            	setResultCode (RESULT_DECLINED);
            }
            else if (code == 0)
            {
            	setResultCode (RESULT_APPROVED);
            }
            else
            {
            	setResultCode (RESULT_ERROR);
            }

            String addr = (String) responseFields.get("AVSADDR");
            String zip = (String) responseFields.get("AVSZIP");

            // A missing half is replaced by "X", so the AVS code always has two parts; for
            // example, AVSADDR=Y with no AVSZIP gives "YX".
            if (addr == null)
                addr = "X";

            if (zip == null)
                zip = "X";

            setResponseText ( (String) responseFields.get("RESPMSG") );
            setTransactionId ( (String) responseFields.get("PNREF") );
            setApprovalNumber ( (String) responseFields.get("AUTHCODE") );
            setAvsCode ( addr + zip );
            
            // The CVV2 extra response is set only when the reply carries CVV2MATCH.
            if (responseFields.get("CVV2MATCH") != null)
            {
             setExtraResponse ("CVV2", (String) responseFields.get("CVV2MATCH"));
            }
        }
    }
    
    public String toString() {
        return "Verisign Response";
    }
    
    static {
		// The negative codes are the only entries parseResponse reads, as a fallback when RESPMSG
		// is missing.
		errorMessages.put("-1", "Failed to connect to host");
		errorMessages.put("-2", "Failed to resolve hostname");
		errorMessages.put("-5", "Failed to initialize SSL context");
		errorMessages.put("-6", "Parameter list format error: & in name");
		errorMessages.put("-7", "Parameter list format error: invalid [ ] name length clause.");
		errorMessages.put("-8", "SSL failed to connect to host");
		errorMessages.put("-9", "SSL read failed");
		errorMessages.put("-10", "SSL write failed");
		errorMessages.put("-11", "Proxy authorization failed");
		errorMessages.put("-12", "Timeout waiting for response");
		errorMessages.put("-13", "Select failure");
		errorMessages.put("-14", "Too many connections");
		errorMessages.put("-15", "Failed to set socket options");
		errorMessages.put("-20", "Proxy read failed");
		errorMessages.put("-21", "Proxy write failed");
		errorMessages.put("-22", "Failed to initialize SSL certificate");
		errorMessages.put("-23", "Host address not specified");
		errorMessages.put("-24", "Invalid transaction type");
		errorMessages.put("-25", "Failed to create a socket");
		errorMessages.put("-26", "Failed to initialize socket layer");
		errorMessages.put("-27", "Parameter list format error: invalid [ ] name length clause.");
		errorMessages.put("-28", "Parameter list format error: name.");
		errorMessages.put("-29", "Failed to initialize SSL connection");
		errorMessages.put("-30", "Invalid timeout value");
		errorMessages.put("-31","The certificate chain did not validate, no local certificate found");
		errorMessages.put("-32","The certificate chain did not validate, common name did not match URL");
		errorMessages.put("-99", "Out of memory");
		
		// parseResponse never looks up these non-negative entries; for these results it takes the
		// text from RESPMSG in the reply.
		errorMessages.put("0", "Approved.");
		errorMessages.put("1", "User authentication failed.");
		errorMessages.put("2", "Invalid tender. Your merchant bank account does not support the following credit card type that was submitted.");
		errorMessages.put("3", "Invalid transaction type. Transaction type is not appropriate for this transac-tion. For example, you cannot credit an authorization-only transaction.");
		errorMessages.put("4", "Invalid amount.");
		errorMessages.put("5", "Invalid merchant information. Processor does not recognize your merchant account information. Contact your bank account acquirer to resolve this prob-lem.");
		errorMessages.put("7", "Field format error. Invalid information entered.");
		errorMessages.put("8", "Not a transaction server.");
		errorMessages.put("9", "Too many parameters or invalid stream.");
		errorMessages.put("10", "Too many line items.");
		errorMessages.put("11", "Client timeout waiting for response.");
		errorMessages.put("12", "Declined. Please check the credit card number and transaction information to make sure they were entered correctly. If this does not resolve the problem, have the customer call the credit card issuer to resolve.");
		errorMessages.put("13", "Referral. Transaction was declined but could be approved with a verbal authorization from the bank that issued the card. Submit a manual Voice Authorization transaction and enter the verbal auth code. 19 Original transaction ID not found. The transaction ID you entered for this transaction is not valid.");
		errorMessages.put("20", "Cannot find the customer reference number.");
		errorMessages.put("22", "Invalid ABA number.");
		errorMessages.put("23", "Invalid account number. Please check credit card number and re-submit.");
		errorMessages.put("24", "Invalid expiration date. Please check and re-submit.");
		errorMessages.put("25", "Transaction type not mapped to this host.");
		errorMessages.put("50", "Insufficient funds available.");
		errorMessages.put("99", "General error.");
		errorMessages.put("100", "Invalid transaction returned from host.");
		errorMessages.put("101", "Timeout value too small.");
		errorMessages.put("102", "Processor not available.");
		errorMessages.put("103", "Error reading response from host.");
		errorMessages.put("104", "Timeout waiting for processor response. Please try your transaction again.");
		errorMessages.put("105", "Credit error. Please make sure you have not already credited this transaction, or that this transaction ID is for a creditable transaction. (For example, you cannot credit an authorization.)");
		errorMessages.put("106", "Host not available.");
		errorMessages.put("107", "Duplicate supression timeout.");
		errorMessages.put("108", "Void error. Please make sure the transaction ID entered has not already been voided. If not, then look at the Transaction Detail screen for this transaction to see if it has settled. (The Batch field will be set to a number greater than zero if the transaction has been settled). If the transaction has already settled, your only recourse is a reversal (credit a payment or submit a payment for a credit).");
		errorMessages.put("109", "Timout waiting for host response.");
		errorMessages.put("111", "Capture error. Only authorization transactions can be captured.");
		errorMessages.put("112", "Failed AVS check. Address and Zip code do not match.");
		errorMessages.put("113", "Cannot exceed sales cap. For ACH transactions only.");
		errorMessages.put("1000", "Generic host error. This is a generic message returned by your credit card processor. The message itself will contain more information describing the error.");
	}
}
