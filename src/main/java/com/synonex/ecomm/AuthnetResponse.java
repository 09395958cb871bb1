package com.synonex.ecomm;

/**
 * Response received from the Authorize.net gateway
 */
public class AuthnetResponse extends GatewayResponse {
	protected String responseText = "";
	protected String delimiter = "|";
	protected char delimiterChar = '|';
	
	private String[] fields = new String[40];

	/**
	 * Positions of the values returned from the Authorize.net gateway.
	 */
	public static final int RESPONSE_CODE        = 0;
	public static final int RESPONSE_SUBCODE     = 1;
	public static final int RESPONSE_REASON_CODE = 2;
	public static final int RESPONSE_REASON_TEXT = 3;
	public static final int AUTH_CODE            = 4;
	public static final int AVS_RESULT           = 5;
	public static final int TRANSACTION_ID       = 6;
	public static final int CVV2_RESULT          = 38;
	
	public AuthnetResponse(String responseText) {
		super();
		this.responseText = responseText;
		parseResponse();
	}
	
	protected void parseResponse()
	{
		if (responseText.indexOf("|") == -1) {				// fall back to comma-delimited responses
			delimiter = ",";
			delimiterChar = ',';
		}			
		
		// Empty fields are kept, so a decline with an empty approval code leaves the later fields in place.
		String[] tokens = responseText.split(java.util.regex.Pattern.quote(delimiter), -1);
		int index;
		int strLen;

		fields[CVV2_RESULT] = "";		// default missing value
		for (index=0; index<fields.length; index++) {
			if (index < tokens.length)
				fields[index] = tokens[index];
			else
				fields[index] = "";
		}

		// look for the CVV2 result value
		strLen = responseText.length();
		int count = 0;
		StringBuffer sb = new StringBuffer();
		try {
			for(int i=0; i<strLen; i++) {
				if (responseText.charAt(i) == delimiterChar) {
					count++;
					if (count == CVV2_RESULT)
					{
						i++;
						char c = responseText.charAt(i);
						while(c != delimiterChar) {
							sb.append(c);
							c = responseText.charAt(++i);
						}
						fields[CVV2_RESULT] = sb.toString();
						break;
					}
				}
			}
		} catch (Exception e) {
		}
		
		// Check for the case where something is returned from authorize.net that really is not a valid ADC response
		// If we get this error then treat it as an error and report it.
		if (responseText.toLowerCase().indexOf("invalid merchant login") >= 0 ||
			responseText.toLowerCase().startsWith("an error occurred"))  {
			fields[RESPONSE_CODE] = "3";
			fields[RESPONSE_REASON_TEXT] = responseText;
			try {
				int i;
				try {
					i = Integer.parseInt(fields[RESPONSE_CODE]);
				} catch (NumberFormatException e) {
					System.out.println("Authorize.net is returning invalid ADC Responses again!");
					System.out.println("Got response: " + responseText);
					i = 3;
				}
				setResultCode(i);
				setResponseText(fields[RESPONSE_REASON_TEXT]);
			} catch (Exception e) {
				System.out.println("Error parsing Authorize.net response: " + responseText);
			}
			return;
		}

		try {
			try {
				setResultCode(Integer.parseInt(fields[RESPONSE_CODE]));
			}
			catch (NumberFormatException e) {
				System.out.println("Authorize.net is returning invalid ADC Responses again!");
				setResultCode(RESULT_ERROR);
				setResponseText(responseText);
				return;
			}
			try {
				setErrorCode(Integer.parseInt(fields[RESPONSE_SUBCODE]));
			}
			catch (NumberFormatException e) {
				System.out.println("Authorize.net is returning invalid ADC Responses again!");
				setErrorCode(0);
			}
			try {
				setNumericCode(Integer.parseInt(fields[RESPONSE_REASON_CODE]));
			}
			catch (NumberFormatException e) {
				System.out.println("Authorize.net is returning invalid ADC Responses again!");
				setNumericCode(0);
			}
			setResponseText(fields[RESPONSE_REASON_TEXT]);
			setApprovalNumber(fields[AUTH_CODE]);
			setAvsCode(fields[AVS_RESULT]);
			setTransactionId(fields[TRANSACTION_ID]);
			setExtraResponse("CVV2", fields[CVV2_RESULT]);
		} catch (Exception e) {
			System.out.println("While parsing Authorize.net response: " + e.getMessage());
		}
	}
	
	public String getStatusText(int fieldId) {
		return fields[fieldId];
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return "Authnet Response";
	}
}
