/*
 * Reads a gateway reply made of KEY=value entries, each ended by "<BR>". The constructor hands the
 * text with one extra "<BR>" to the superclass, then reads it back through getResponseText into
 * rawResponse before parseResponse runs. findValue pulls single values out of that text by key.
 */
package com.synonex.ecomm;

/**
 * This class is used to parse the response from the iongate gateway.
 */
public class IongateResponse
	extends GatewayResponse
	implements ResponseFields
{
	/**
	* The raw response text from the gateway
	*/
	protected String rawResponse = "";


	public IongateResponse(String response)
	{
		// The added "<BR>" gives the last entry an end marker, so findValue can read it.
		super(response  + "<BR>");
		rawResponse = getResponseText();
		parseResponse();
	}

	protected void parseResponse()
	{
		String respCode;
		String respText;
		String replyCode;

		try {
			respCode = findValue("RESPONSECODE");
			respText = findValue("AUTHRESPONSE");
			replyCode = findValue("REPLYCODE");

			// A missing or empty RESPONSECODE is an error; "AA" approves; any other code declines.
			if (respCode == null || respCode.equals("")) {
				setResultCode(RESULT_ERROR);
			}
			else {
				if (respCode.equals("AA")) {
					setResultCode(RESULT_APPROVED);
					setApprovalNumber(findValue("APPROVALCODE"));
					String avsCode = findValue("AVSRESPONSE");
					if (avsCode != null) {
						// An AVS value that is just a carriage return followed by a tab is stored
						// as empty.
						if (avsCode.equals("\r\t")) {
							avsCode = "";
						}
						setAvsCode(avsCode);
					}
				}
				else {
					setResultCode(RESULT_DECLINED);
				}
			}

			setResponseText(respText);

			// A REPLYCODE that is not a number throws into the catch below, after the response
			// text has already been set.
			if (replyCode != null && !replyCode.equals(""))
				setErrorCode(Integer.parseInt(replyCode));
		}
		catch (Exception e) {
			System.out.println("While parsing Iongate response: " + e.getMessage());
		}
	}

	/**
	 * Finds the key's first case-sensitive occurrence and returns the text from the next "=" up to
	 * the next "<BR>", so "RESPONSECODE=AA<BR>" gives "AA"; it returns null when the key is
	 * absent.
	 */
	public String findValue(String key) {
		String val = null;
		int keyIndex, valueIndex, endIndex;

		keyIndex = rawResponse.indexOf(key);
		if (keyIndex >= 0) {
			endIndex = rawResponse.indexOf("<BR>", keyIndex);
			if (endIndex > keyIndex) {
				valueIndex = rawResponse.indexOf("=", keyIndex) + 1;
				val = rawResponse.substring(valueIndex, endIndex);
			}

		}
		return val;
	}

	/**
	* returns a string representation of this object.
	**/
	public String toString() {
		return "Iongate Response";
	}
}
