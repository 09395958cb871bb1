/*
 * Parses an ACHDirect gateway reply of carriage-return-separated name=value lines into the generic
 * result fields of GatewayResponse. The constructor stores the raw text and parses it at once, so
 * every field is set by the time construction returns. Lines are read in order until an
 * "endofdata" line. The response code must come before the description for the description to get
 * its prefix.
 */
package com.synonex.ecomm;

import java.util.StringTokenizer;

public class ACHDirectResponse  extends GatewayResponse 
	implements ResponseCodes		{

	protected String responseText = "";
	
	public ACHDirectResponse(String response) {
		super ( response);

		// responseText has to be assigned before parseResponse runs, because parseResponse
		// tokenizes this field and not the constructor argument.
		responseText = response;

		parseResponse ();
	}

	
	protected void parseResponse()  {
		try {
			// Splits only on carriage return, and the delimiters themselves are not returned as
			// tokens.
			StringTokenizer st = new StringTokenizer (responseText, "\r", false);
			
			String responseLine = null;
			String key = null;
			String val = null;
			int equals;
			
			String responseCode = null;
			
			while (st.hasMoreTokens()) {
				responseLine = st.nextToken();
				System.out.println("Next token = " + responseLine);
				
				// Anything after an "endofdata" line is ignored, even well-formed pairs.
				if (responseLine.equalsIgnoreCase("endofdata")) {
					break;
				}
					
				
				equals = responseLine.indexOf('=');				
				
				// A result of -1 means there is no '=', and 0 means the key is empty; in both
				// cases the line is skipped.
				if (equals <= 0) {
					System.out.println("No equal sign found while parsing ACHDirect response values: " + responseLine);
					continue;
				}
				try {
					key = responseLine.substring(0, equals);
					val = responseLine.substring(equals+1);
				}
				catch (Exception e) {
					System.out.println("Caught exception at key/val location: " + e.toString());
					e.printStackTrace();
				}
				
				// A pg_response_type value that matches none of the three codes leaves the result
				// code as it was.
				if (key.equalsIgnoreCase("pg_response_type")) {
					
					if (val.equals(codeApproved)) {						
						setResultCode (RESULT_APPROVED);
					}
					else if (val.equals(codeError)) {												
						setResultCode (RESULT_ERROR);						
					}
					else if (val.equals(codeDeclined)) {						
						setResultCode (RESULT_DECLINED);
					}					
				}
				else if (key.equalsIgnoreCase("pg_response_code")) {
					// The code is kept only so that a later pg_response_description line can be
					// prefixed; if the description arrives first, it is stored unprefixed.
					responseCode = val;
					
				}
				else if (key.equalsIgnoreCase("pg_response_description")) {					
					try {
						if (responseCode != null) {
							
							// For example, pg_response_code=F01 followed by
							// pg_response_description=amount stores "Missing Field(s): amount".
							if (responseCode.equals("F01")) {
								setResponseText ( "Missing Field(s): " + val);
							}
							else if (responseCode.equals("F05")) {
								setResponseText ( "Duplicate field(s) sent: " + val);
							}
							else if (responseCode.equals("F07")) {
								setResponseText ( "Conflicting field(s) sent: " + val);
							}
							else {
									setResponseText (val);
								}							
						}
						else {
							setResponseText ( val);					
						}
					}
					catch (Exception e) {
						System.out.println("Caught exception parsing pg_response_description: " + e);
						e.printStackTrace();
					}
				}
				else if (key.equalsIgnoreCase("pg_authorization_code")) {					
					setApprovalNumber ( val);
				}
				else if (key.equalsIgnoreCase("pg_trace_number")) {		
					setTransactionId ( val);
				}
				else if (key.equalsIgnoreCase("pg_avs_result")) {
					setAvsCode ( val);
				}				
				
			}			
		}
		catch (Exception e) {
			System.out.println("While parsing ACHDirect response: " + e.getMessage());
			e.printStackTrace();
		}		
	}
		
	public String toString() {
		return "ACHDirect Response";
	}	
	
}
