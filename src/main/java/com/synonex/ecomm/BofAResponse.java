/*
 * Turns a raw BofA eStores reply into gateway result fields. The string constructor stores the
 * reply and calls parseResponse. parseResponse first screens for a generic error page and for a
 * missing response-code marker. It then uses parseResponseFields to split the reply on <BR> into a
 * key/value table with lower-case keys. The numeric response code picks approved, declined or
 * error, and the AVS result, authorization code and order ID are copied from the same table.
 */
package com.synonex.ecomm;

import com.synonex.regex.UrlCodec;
import com.synonex.regex.RegexTool;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Parsed response from BofA eStores.
 *
*/

public class BofAResponse extends GatewayResponse {

    /**
     * Text reported with code -2 when the reply contains the generic error page marker; it lists
     * the request parameters the gateway needs.
     */
    static final String GENERIC_ERROR_MESSAGE = "eStores returned a generic error page. Possible causes for this include " +
            "using an invalid merchant store ID, or forgetting to submit all the required fields. The following " +
            "CCAuthorize parameters are required for BofA eStores transactions: LOGIN, AMOUNT, ADDRESS, ZIP, " +
            "COUNTRY (two char ISO 3166 code), EMAIL, CARD_NUM, EXP_DATE";

    /**
     * Raw BofA eStores response
     */
    protected String response = "";

    /**
     * Creates new BofAResponse
     */
    public BofAResponse() {
        // Leaves response empty and parses nothing, so the result fields keep the parent's
        // defaults.
        super();
    }

    /**
     * Creates new BofAResponse
     */
    public BofAResponse(String response) {
        super();
        this.response = response;
        // Parsing runs only after the raw text is stored, since parseResponse reads the response
        // field.
        parseResponse();
    }

    /**
     * Marks the response as an error with the given code and text. parseResponse uses -2 for the
     * generic error page and -1 for a reply or code it cannot read.
     */
    public void setFailure(int numericCode, String message) {
        setResultCode(RESULT_ERROR);
        setResponseText(message);
        setNumericCode(numericCode);
    }

    /**
     * Parse raw response.
     */
    protected void parseResponse() {
        // Checked first and case-insensitively, so a generic error page wins over any other
        // content in the reply.
        if (response.toLowerCase().indexOf("sorry.mart") >= 0) {
            setFailure(-2, GENERIC_ERROR_MESSAGE);
            return;
        }
        // This check is case-sensitive, whereas the field lookups below use lower-cased keys.
        if (response.indexOf("IOC_response_code") < 0) {
            setFailure(-1, "Invalid response from BofA eStores: " + response);
            return;
        }

        try {
            Hashtable fields = parseResponseFields(response, true);

            String codeString = (String) fields.get("ioc_response_code");
            String invalidFields = "";
            String missingFields = "";

            int numericCode = 1;
            try {
                // A missing or empty code becomes 1, which falls into the default branch, so the
                // reply is reported as an error rather than approved.
                if (codeString == null || codeString.length() == 0) {
                    codeString = "1";
                }
                if (codeString == null) {
                    throw new NumberFormatException("Bad BofA response");
                }
                numericCode = Integer.parseInt(codeString);
                invalidFields = (String) fields.get ("ioc_invalid_fields");
                missingFields = (String) fields.get ("ioc_missing_fields");

                // Map the BofA result code to the gateway result code
                setErrorCode(numericCode);
                // The raw code is stored with setErrorCode before branching. Code 0 approves; 2, 4
                // and 6 decline with ioc_reject_description as the text; any other code, such as 1
                // or 7, is an error.
                switch (numericCode) {
                    case 0:
                        setResultCode(RESULT_APPROVED);
                        setResponseText("Transaction Complete");
                        break;
                    case 2:
                    case 4:
                    case 6:
                        setResultCode(RESULT_DECLINED);
                        setResponseText((String)fields.get ("ioc_reject_description"));
                        break;
                    default:
                        setResultCode(RESULT_ERROR);
                        String errorMessage = (String)fields.get ("ioc_reject_description");
                        if (errorMessage == null)
                            errorMessage = "";
                        // With description "Invalid Post" and ioc_missing_fields "AMOUNT", the
                        // text becomes "Invalid Post" plus the REFERRER_URL hint, then " -
                        // AMOUNT". Invalid fields are appended the same way after that.
                        if (errorMessage.toLowerCase().indexOf("invalid post") >= 0)
                            errorMessage += " Check that the REFERRER_URL parameter matches one of the \"Authorized Web Sites\" configured " +
                                "at http://manager.bamart.com/. If using the test merchant login ID \"merchant_demo\", send " +
                                "http://www.shop.example/ as the REFERRER_URL";
                        if (missingFields != null && missingFields.length() > 0)
                            errorMessage += " - " + missingFields;
                        if (invalidFields != null && invalidFields.length() > 0)
                            errorMessage += " - " + invalidFields;
                        setResponseText(errorMessage);
                        break;
                }
            }
            catch (NumberFormatException nfe) {
                // Returning here skips the AVS, approval and order ID copies below, so a
                // non-numeric code leaves those fields unset.
                setFailure(-1, "Invalid BofA eStores ioc_response_code:" + codeString);
                return;
            }
            // Reached for approved, declined and error codes alike, so these three fields are
            // filled whenever the code parses.
            setAvsCode((String)fields.get ("ioc_avs_result"));
            setApprovalNumber((String)fields.get ("ioc_authorization_code"));
            setTransactionId((String)fields.get ("ioc_order_id"));
        }
        catch (Exception e) {
            // Any other failure, such as a GatewayException from parseResponseFields, is only
            // printed; the result fields keep whatever was set before it.
            System.out.println("While parsing BofA eStores response: " + e.getMessage());
        }
    }

    /**
     * Splits on <BR>, cuts each piece at its first '=', URL-decodes both sides and stores them,
     * lower-casing keys when asked. For "IOC_Response_Code=0<BR>ioc_order_id=A1" the keys become
     * ioc_response_code and ioc_order_id, with values "0" and "A1". A later duplicate key replaces
     * an earlier one, and pieces without '=' are skipped.
     */
    public Hashtable parseResponseFields(String responseData, boolean keysToLowerCase) throws GatewayException {
    	Hashtable h = new Hashtable();
    	Vector v = null;
    	String lValue = null;
    	String rValue = null;
    	int index = 0;

    	RegexTool reTool = new RegexTool();
    	try {
    		v = reTool.split(responseData, "<BR>");
    		if (v.size() < 0) {
    			throw new GatewayException("Expected <BR> in BofA response data but none found");
    		}
    	}
    	catch (Exception e) {
    		System.out.println("Exception splitting response in BofA eStores: " + e.getMessage());
    		// Any failure from the split is rethrown as a GatewayException carrying the same
    		// message.
    		throw new GatewayException(e.getMessage());
    	}

    	for (int i=0; i<v.size(); i++) {
    		try {
    			String line = (String)v.elementAt(i);
    			if ( (index=line.indexOf("="))>=0 ) {
    				String left = line.substring(0,index);
    				String right = line.substring(index+1);
    				lValue = UrlCodec.decode(left);
    				rValue = UrlCodec.decode(right);
    				System.out.println(lValue + "=" + rValue);

    				if (keysToLowerCase)
    					h.put(lValue.toLowerCase(), rValue);
    				else
    					h.put(lValue, rValue);
    			} else
    				System.out.println ("Equal sign (=) not found");
    		} catch (Exception ex)  {
    			// A failure on one piece is printed and the loop moves on, so one bad field does
    			// not drop the rest.
    			ex.printStackTrace ();
    		}
    	}
    	return h;
    }

    public String toString() {
        return "BofA Response";
    }

}
