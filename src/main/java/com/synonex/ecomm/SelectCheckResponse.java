/*
 * Parses a gateway reply in which each result line has the form ret_Name=value. The constructor
 * stores the text, logs its lines when broker debugging is on, and then runs parseResponse. Lines
 * that do not start with "ret_" are ignored. The success, confirmation, reason and verification
 * lines set the result code, transaction ID, response text and approval number. If no ret_ line
 * appears, the response becomes error -1.
 */
package com.synonex.ecomm;

import com.synonex.fm.FMPluginBroker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

/**
 * This class is used to parse the response from the Select Check gateway.
 */
public class SelectCheckResponse
	extends GatewayResponse
	implements GatewayFields
{
	/**
	* The raw response text from the gateway
	*/
	protected String rawResponse = "";


	/**
	 * Parses nothing; fields come only from reportError or the inherited setters.
	 */
	public SelectCheckResponse() {
	}


	public SelectCheckResponse(String content) {
		rawResponse = content;
		if (FMPluginBroker._debug) {
			logDebug(rawResponse);
		}

		parseResponse();
	}

	public void reportError( int code, String error ) {
		setResultCode(RESULT_ERROR);
		setResponseText(error);
		setNumericCode(code);
	}

	/**
	 * Logs each line of rawResponse with a ">> " prefix; read failures are ignored.
	 */
	private void logDebug(String responseBody) {
		String token;
		BufferedReader br = new BufferedReader( new StringReader( rawResponse ) );

		try {
			while((token = br.readLine()) != null)
				FMPluginBroker.debug(this, ">> " + token);
		}
		catch (IOException io) {
		}
	}


	protected void parseResponse() {

		String token;
		int equalSignPos;

		BufferedReader br = new BufferedReader( new StringReader( rawResponse ) );
		boolean isSuccess = false;
		boolean validTokenFound = false; // this indicates if the 'ret_' type tokens were found

		try {
			try {
				while((token = br.readLine()) != null) {
					// The "ret_" prefix is case-sensitive, but the names after it are compared
					// ignoring case.
					if (token.startsWith("ret_")) { // look for transaction tokens
						validTokenFound = true;

						// split into token/value
						equalSignPos = token.indexOf('=');
						String tokenId = token.substring(0, equalSignPos);
						String tokenValue = token.substring(equalSignPos + 1);
						System.out.println( "Token: " + tokenId + "; Value: " + tokenValue );

						// Success values other than true or false leave the result code unchanged.
						if (tokenId.equalsIgnoreCase( "ret_Success" )) {
							if (tokenValue.equalsIgnoreCase("true")) {
								setResultCode( RESULT_APPROVED );
								isSuccess = true;
							}
							else if (tokenValue.equalsIgnoreCase("false"))
								setResultCode( RESULT_DECLINED );
						}
						else if (tokenId.equalsIgnoreCase("ret_Confirmation"))
							setTransactionId(tokenValue);

						else if (tokenId.equalsIgnoreCase("ret_Reason")) {
							// An empty reason gets default text only if a true success line came
							// earlier, so "ret_Success=True" followed by "ret_Reason=" gives
							// "Transaction approved", while the reverse order sets no text.
							if (tokenValue == null || tokenValue.equals(""))
							{
								// assign default text if there is no reason text and the txn
								// was approved.
								if (isSuccess) {
									tokenValue = "Transaction approved";
									setResponseText(tokenValue);
								}
							}
							else
								setResponseText(tokenValue);
						}

						else if (tokenId.equalsIgnoreCase("ret_RAWVerification"))
							setApprovalNumber(tokenValue);
					}

				}

				// The AVS code is set to "N/A" whenever the lines are read through, because this
				// reply carries none.
				setAvsCode("N/A");

				// Replies with no ret_ lines, such as an HTML error page, become error -1.
				if (!validTokenFound) {
					reportError(-1, "Invalid response returned from SelectCheck gateway. Check the input parameters");
				}

			}
			catch (IOException ioe) {
				String msg = "IO Exception while scanning SelectCheck transaction response";
				reportError(0, msg);
				System.out.println(msg);
				System.out.println(ioe.getMessage());
			}
		}
		catch (Exception ex) {
			System.out.println("While parsing SelectCheck response: " + ex.getMessage());
			reportError(0, "Plug-in Error: " + ex.getMessage());
		}
	}

	/**
	* returns a string representation of this object.
	**/
	public String toString() {
		return "SelectCheck Response";
	}
}
