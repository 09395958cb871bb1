package com.synonex.ecomm;

public class EMattersResponse2
		extends GatewayResponse
{
	/**
	* The raw response text from the gateway
	*/
	protected String rawResponse = "";

	/**
	 * Only the raw text is stored here; parsing fills in the inherited result fields.
	 */
	public EMattersResponse2(String response)
	{
		rawResponse = response;
		parseResponse();
	}

	protected void parseResponse()
	{
		// split string into tokens
		// where each item is found by looking for the keyword, then seek to the
		//  next '=' sign and grab the value.

		try {
			String response = rawResponse;
			String responseCode = null;

			// response code is extracted
			responseCode = extractValue(response, "response_code");
			// Without response_code the result is 3 and parsing stops early, so the text, approval
			// number and error code stay unset.
			if (responseCode == null)
			{
				setResultCode( RESULT_ERROR );

				// A "bank link failure" match at index 0 is not counted and falls through to the
				// generic message.
				if ( response.toLowerCase().indexOf( "bank link failure" ) > 0 ) {
					setResponseText( "Bank Link Failure." );
				}
				else {
					setResponseText("Failed to parse eMatters response. Response string follows: " + response);
				}

				return;
			}
			setResponseText(extractValue(response, "response_text"));

			setApprovalNumber(extractValue(response, "bank_reference"));

			setTransactionId(extractValue(response, "payment_number"));

			// convert error code to int
			int replyCode = -1;
			// A missing or non-numeric rcode leaves the error code at -1.
			String replyCodeStr = extractValue(response, "rcode");
			if (replyCodeStr != null)
			{
				try {
					replyCode = Integer.parseInt(replyCodeStr);
				} catch (NumberFormatException nfe) {
					System.out.println("Error converting eMatters rcode to int: " + replyCodeStr);
				}
			}
			setErrorCode( replyCode );

			// Only "08" gives result 1; every other code gives 3, never 2.
			if ( responseCode.equals( "08" )) {
				setResultCode( RESULT_APPROVED );
			}
			else {
				setResultCode( RESULT_ERROR );
			}
		}
		catch (Exception ex) {
			System.out.println("While parsing eMatters response: " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Case-insensitive key that must follow '&'. The value runs to the next '=', not the next '&':
	 * "&rcode=10&x=1" yields "10&x", and a final pair with no later '=' yields null.
	 */
	private String extractValue(String rawResponse, String key) {
		String valuepart = null;
		int i, r;

		if ((key == null) || (rawResponse == null))
			return null;

		String tag = "&" + key.toLowerCase() + "=";
		String rsearch = "=";
		String lowerResponse = rawResponse.toLowerCase();

		if (((i = lowerResponse.indexOf(tag)) >= 0) &&
				((r = lowerResponse.indexOf(rsearch, i+tag.length())) != -1))
		{
			valuepart = rawResponse.substring(i+tag.length(), r);
		}

		return valuepart;
	}

	/**
	* returns a string representation of this object.
	**/
	public String toString() {
		return "eMatters Response";
	}

}
