/*
 * Turns a gateway reply into the shared GatewayResponse fields. The constructor that takes text
 * stores it and runs parseResponse. parseResponse has parseGatewayBody find the first line holding
 * a "--BEGIN[...]END--" block, and parseParams split that block into URL-decoded name/value pairs
 * keyed by lower-cased name. The result, avs, authorization and reference_number values then set
 * the result code, response text, AVS code, approval number and transaction ID. reportError lets a
 * caller mark the response as an error directly.
 */
package com.synonex.ecomm;

import com.synonex.regex.UrlCodec;
import com.synonex.fm.FMPluginBroker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;
import java.util.StringTokenizer;

public class ChargeItResponse
	extends GatewayResponse
{
	/**
	* The raw response text from the gateway
	*/
	protected String rawResponse = "";


	/**
	 * Leaves rawResponse empty and parses nothing, so fields come only from reportError or the
	 * inherited setters.
	 */
	public ChargeItResponse() {
	}


	public ChargeItResponse(String content) {
		rawResponse = content;
		parseResponse();
	}


	/**
	 * Sets the result to error with the given text and numeric code, overwriting whatever parsing
	 * set.
	 */
	public void reportError( int code, String error ) {
		setResultCode(RESULT_ERROR);
		setResponseText(error);
		setNumericCode(code);
	}


	protected void parseResponse()
	{
		try {
			FMPluginBroker.debug(this, "Parsing ChargeIt response");
			// Gets an empty Properties when no parameter block exists, so every lookup below
			// returns null and the result falls to the error branch.
			Properties props = parseGatewayBody(rawResponse);
			String pageTitle = props.getProperty("page_title", null);
			// A page title of "information response", in any case, is dropped so it is never used
			// as the error text.
			if (pageTitle != null) {
				if (pageTitle.toLowerCase().equals("information response"))
					pageTitle = null;
			}

			String result = props.getProperty("result", null);
			// With no result value the response is an error, with the page title as its text if
			// present, otherwise the whole raw reply.
			if (result == null) {
				setResultCode( RESULT_ERROR );
				if (pageTitle != null)
					setResponseText(pageTitle);
				else
					setResponseText(rawResponse);
			}
			else if (result.toLowerCase().equals("declined") || result.toLowerCase().equals("not captured")) {
				// Matches "declined" or "not captured" in any case; for example
				// authorization=12345 gives the text "Declined - 12345", and a missing
				// authorization gives "Declined - ".
				setResponseText("Declined - " + props.getProperty("authorization", ""));
				setResultCode( RESULT_DECLINED );
			}
			else if (result.toLowerCase().equals("approved") || result.toLowerCase().equals("captured")) {
				// Matches "approved" or "captured" in any case.
				setResponseText("Approved");
				setResultCode( RESULT_APPROVED );
			}
			else {
				// Any other result value is an error whose text is the whole raw reply.
				setResultCode( RESULT_ERROR );
				setResponseText(rawResponse);
			}

			// The AVS, authorization and reference values are copied whatever the result,
			// including on errors.
			String avs = props.getProperty("avs", null);
			if (avs != null)
				setAvsCode(avs);

			String authorization = props.getProperty("authorization", null);
			if (authorization != null)
				setApprovalNumber(authorization);

			String referenceNumber = props.getProperty("reference_number", null);
			if (referenceNumber != null)
				setTransactionId(referenceNumber);
		}
		catch (Exception e) {
			// Exceptions are only printed, so fields set before the failure stay as they were.
			System.out.println("While parsing GoChargeIt response: " + e.getMessage());
		}
	}

	/**
	 * Returns the trimmed text after the first colon, for example "Status: OK" gives "OK"; a
	 * missing colon or one at position 0 gives "".
	 */
	private String parseColonValue(String line)
	{
		int colonPos = line.indexOf(":");
		String value = "";
		if (colonPos > 0)
			value = line.substring(colonPos + 1);
		return value.trim();
	}

	/**
	 * For "Your card was APPROVED!" returns "APPROVED"; without "!" the rest of the line is kept,
	 * and without the phrase the result is "".
	 */
	private String extractCardMessage(String line)
	{
		String beginCardPhrase = "your card was ";
		String cardMessage = "";
		// parse "your card was xxxxxx!"
		int messagePos = line.toLowerCase().indexOf(beginCardPhrase);
		if (messagePos >= 0) {
			cardMessage = line.substring(messagePos + beginCardPhrase.length());
			int messageEnd = cardMessage.indexOf("!");
			if (messageEnd > 0)
				cardMessage = cardMessage.substring(0, messageEnd);
		}
		return cardMessage.trim();
	}


	/**
	 * For "<TITLE>Error</TITLE>" returns "Error"; the tags are matched in any case.
	 */
	private String extractTitle(String line)
	{
		String beginPhrase = "<title>";
		String title = "";
		// parse "<title>xxxxxx</title>"
		int messagePos = line.toLowerCase().indexOf(beginPhrase);
		if (messagePos >= 0) {
			title = line.substring(messagePos + beginPhrase.length());
			int messageEnd = title.toLowerCase().indexOf("</title>");
			if (messageEnd > 0)
				title = title.substring(0, messageEnd);
		}
		return title.trim();
	}


	/**
	 * Skips blank lines and takes the text between "--BEGIN[" and "]END--" on the first line
	 * holding the start marker; for example "x--BEGIN[result=approved&avs=Y]END--" yields
	 * "result=approved&avs=Y".
	 */
	public Properties parseGatewayBody(String content)
		throws IOException
	{
		Properties props = new Properties();
		BufferedReader br = new BufferedReader( new StringReader( content ) );
		String inputLine = "";
		String encodedParams = null;

		while((inputLine = br.readLine()) != null) {
			if (inputLine.trim().length() == 0)
				continue;
			int startPos = inputLine.indexOf("--BEGIN[");
			if (startPos >= 0) {
				String workString = inputLine.substring(startPos + "--BEGIN[".length());
				System.out.println(workString);
				int endPos = workString.indexOf("]END--");
				encodedParams = workString.substring(0, endPos);
				break;
			}
		}

		// no parameter block found
		if (encodedParams == null)
			return props;

		return parseParams(encodedParams);
	}


	/**
	 * Splits on "&" and cuts each token at its first "=", so "Result=Approved&avs=Y" gives
	 * result=Approved and avs=Y. Tokens with no "=" are skipped, and a later duplicate name
	 * replaces an earlier one.
	 */
	private Properties parseParams(String encodedParams)
	{
		Properties props = new Properties();
		int i = 0;
		StringTokenizer paramTokens = new StringTokenizer(encodedParams, "&");

		String token = null;
		String name = null;
		String value = null;

		while(paramTokens.hasMoreTokens()) {
			// Each token is guarded on its own, so a token that fails to decode is printed and
			// skipped while the rest are still read.
			try {
				// get name value pair (first token)
				token = paramTokens.nextToken();
				i = token.indexOf("=");
				if (i >= 0) {
					name = token.substring(0, i);
					value = token.substring(i + 1);
					name = UrlCodec.decode(name);
					value = UrlCodec.decode(value);
					System.out.println(name + "=" + value);
					// Names are lower-cased here because parseResponse looks them up in lower
					// case.
					props.put(name.toLowerCase(), value);
				}
				else
					System.out.println( "Equal sign (" + "=" + ") not found" );
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		return props;
	}


	/**
	 * Prints only while the broker's debug flag is on.
	 */
	private void debugPrint(String msg) {
		if (FMPluginBroker._debug)
			System.out.println(msg);
	}


	/**
	* returns a string representation of this object.
	**/
	public String toString() {
		return "GoChargeIt Response";
	}
}
