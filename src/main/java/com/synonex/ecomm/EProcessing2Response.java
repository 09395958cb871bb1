package com.synonex.ecomm;

import java.util.StringTokenizer;

public class EProcessing2Response extends GatewayResponse
	{
	/**
	 * Raw gateway text, hiding the base field. parseResponse strips HTML from it in place.
	 */
	protected String responseText="";
	
	public EProcessing2Response(String text)
		{
		this.responseText=text;
		parseResponse();
		}
		
	//
	// Fields are "," delimited
	//
	protected void parseResponse()
		{
		try
			{
			StringTokenizer st=null;
			String firstString=null, avs=null, cvv2=null;
			String errMsg="ERROR: eProcessing2Response received null response!";

			if(responseText==null)
				{
				// Hopefully, the error handling will deal with this
				System.out.println(errMsg);
				
				setResultCode(RESULT_ERROR);
				setResponseText(errMsg);
				return;
				}

			// Now we need to deal with the possibility of excess HTML junk coming along
			// with the response.   First we take care of the non-CGI leading HTML
			if(responseText.indexOf("<html><body>")>=0)
				{
				// Drops 12 characters, the length of "<html><body>", so the tag is expected at the
				// very start. The text then ends at the next '<'.
				responseText = responseText.substring(12);

				// Now, we remove trailing </body></html>
				int ind=responseText.indexOf("<");
				if(ind>=0)
					responseText=responseText.substring(0,ind);
				}

			// The fields are status plus message, then AVS, then CVV2. The tokenizer skips empty
			// fields, so an empty AVS moves CVV2 into its place.
			st=new StringTokenizer(responseText, ",", false);

			if(st.hasMoreTokens())
				firstString = stripQuotes(st.nextToken());

			if(st.hasMoreTokens())
				avs = stripQuotes(st.nextToken());

			if(st.hasMoreTokens())
				cvv2 = stripQuotes(st.nextToken());

			if(firstString == null)
				{
				System.out.println(errMsg +
					" after initial processing..."+responseText);

				setResultCode(RESULT_ERROR);
				setResponseText(errMsg);

				return;
				}

			if(firstString != null)
				setResponseText(firstString.substring(1));

			if(avs != null)
				setAvsCode(avs);

			if(cvv2 != null)
				setExtraResponse("CVV2", cvv2);

			// The first character is the status and the rest is the text: "YAPPROVED" is approved,
			// with text and approval number "APPROVED".
			switch(firstString.charAt(0))
				{
				case 'Y':	// Approved
					setResultCode(RESULT_APPROVED);
					setApprovalNumber(firstString.substring(1));
					break;
					
				case 'N':	// Declined
					setResultCode(RESULT_DECLINED);
					setApprovalNumber(firstString.substring(1));
					break;
				
				case 'U':	// Unable to process transaction
					setResultCode(RESULT_ERROR);
					break;
				
				case 'E':	// Error in processing
					setResultCode(RESULT_ERROR);
					break;
					
				default:
					// Default to error
					setResultCode(RESULT_ERROR);
					setResponseText("Unknown result code recieved in eProcessing2 module: " +
						firstString);
					break;
				}
			}			
		catch(Exception e)
			{
			System.out.println("While parsing EProcessing2 response: " +
				e.getMessage());
				
			e.printStackTrace();
			}
		}
		
	/**
	 * Removes one quote at each end. A lone-quote token becomes empty, and the second charAt
	 * throws into parseResponse's catch.
	 */
	private String stripQuotes(String input)
		{
		if(input==null)
			return null;
			
		char first=input.charAt(0);
		if(first=='"')
			input=input.substring(1);
			
		char last=input.charAt(input.length()-1);
		if(last=='"')
			input=input.substring(0,input.length()-1);

		return input;
		}		
			
	public String toString()
		{
		return "EProcessing2 Response";
		}
	}
