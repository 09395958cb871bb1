package com.synonex.ecomm;

import java.util.StringTokenizer;

/**
 * <TITLE description="Handle response from BluePay Gateway.">
 */
public class BluePayResponse
extends GatewayResponse
{
	// THE RESPONSE CARRIES A "Location:" HEADER WHOSE QUERY STRING HOLDS
	// RESULT, APPROVALCODE, AVS, RRNO AND MISSING VALUES.
	
	protected String responseText = "";
	
	// CTOR NEEDS RESPONSE TEXT
	public BluePayResponse( String response )
	{	
		super( response + "<BR>" );	// APPEND <BR> IN ORDER TO POSITION STRING SEARCH METHODS
		responseText = getResponseText();
		parseResponse();
	}

	String extractBaseUrl( String response )
	{
		try
		{
			String url = null;
			int ndxParamsStart = -1;
			int start = response.indexOf("Location:");
			if ( start > 0 )
			{
				url = response.substring(0,start+2);
				if ( (ndxParamsStart = url.indexOf("?")) != -1 )
				{
					url = url.substring(0,ndxParamsStart+1);
					url = url.substring(0,url.indexOf("\r"));
					return url;
				}
				return null;
			}
		}
		catch( Exception e )
		{	e.printStackTrace();
		}
		return null;
	}
	
	// PARSE THE QUERY STRING OF THE "Location:" HEADER
	protected void parseResponse()
		{
					try
					{
					String rtext = responseText;
					String result = "",
					       approvalCode = "",
					       avs = "",
					       missing = "",
					       rrno = "";
					String[] values = new String[2];
					StringTokenizer st = null;
					final String LOCATION = "Location:";
					int cr=-1;
					
					int ndx = rtext.indexOf(LOCATION);
					rtext = rtext.substring(ndx+2);
					String afterLocation = rtext;
					ndx = rtext.indexOf("?");
					rtext = rtext.substring(ndx+1);					// "RESULT=...&RRNO=..."
					
					cr = rtext.indexOf("\r");					// SEARCH FOR LINE DELIMITER
					
					if ( cr != -1 )
					{
					  rtext = rtext.substring(0,cr);		// TRIM THROUGH CR
					  st = new StringTokenizer( rtext, "&" );	// "RESULT=..." "RRNO=..." "TAMPER..."
					  while( st.hasMoreTokens() )
					  {
					  	String keyVal = st.nextToken();
					  	StringTokenizer pairTokens = new StringTokenizer( keyVal, "=" );	// "RESULT" "APPROVED"
					  	values[0]=pairTokens.nextToken();
					  	values[1]=pairTokens.hasMoreTokens() ? pairTokens.nextToken() : "";	// "APPROVALCODE=" HAS AN EMPTY VALUE
					  	
					  	if ( values[0].equalsIgnoreCase( "RESULT" ) )
					  	{
					  	  if ( values[1].equalsIgnoreCase( "APPROVED" ) )
					  	  	result = "APPROVED";
					  	  if ( values[1].equalsIgnoreCase( "DECLINED" ) )
					  	  	result = "DECLINED";
					  	  if ( values[1].equalsIgnoreCase( "MISSING" ) )
					  	  	result = "MISSING";
					  	  if ( values[1].equalsIgnoreCase( "ERROR" ) )
					  	  	result = "ERROR";
					  	}
					  	
					  	if ( values[0].equalsIgnoreCase( "APPROVALCODE" ) )
					  	  	approvalCode = values[1];
					  	  
					  	if ( values[0].equalsIgnoreCase( "AVS" ) )
					  		avs = values[1]; 
					  	  	
					  	if ( values[0].equalsIgnoreCase( "RRNO" ) )
					  		rrno = values[1]; 
					  	  	
					  	if ( values[0].equalsIgnoreCase( "MISSING" ) )
					  		missing = values[1]; 
					  }
						
					  // BOTH APPROVED AND DECLINED RESPONSES HAVE RRNO
					  // OTHER RESPONSE IS "MISSING PARAMETER"
					  if ( result.equalsIgnoreCase( "APPROVED" ) )
					  {
					  	setResponseText( "Approved" );
					  	setResultCode( RESULT_APPROVED );
					  	setApprovalNumber( approvalCode );
						this.setAvsCode( avs );
					  	setTransactionId( rrno );
					  }
					  else if ( result.equalsIgnoreCase( "DECLINED" ) )
					  {
					  	setResponseText( "Declined" );
					  	setResultCode( RESULT_DECLINED );
					  	setTransactionId( rrno );
					  }
					  else if ( result.equalsIgnoreCase("MISSING") || result.equalsIgnoreCase("ERROR") )
					  {
					  	setResponseText( "issing Parameter: "+missing );
					  	setResultCode( RESULT_ERROR );
					  }
                    
					} else {
						setResponseText("Unknown Error returned from server: " + afterLocation);
						setResultCode( RESULT_ERROR );
					}
					}
					catch ( Exception e )
					{
						System.out.println("While parsing BluePay response: "+e.getMessage() );
					}
		
	}		
	
	// RETURN VALUE FOR SPECIFIED PARAMETER
	public String getField( String fieldName )
		{
			String s = null;
			int start = responseText.indexOf( fieldName );
			int ndx = -1;
			if ( start >= 0 )
			{
				// FIND END OF VALUE FOR THIS PARAMETER, WHICH ENDS AT "<BR>"
				if ( (ndx = responseText.indexOf("<BR>",start)) > start )
				{
					// VALUE RUNS FROM AFTER THE "=" UP TO THE "<BR>"
					s = responseText.substring( responseText.indexOf("=",start)+1, ndx );
					System.out.println(">> BluePay Response Value: "+s );
				}
			}
			return s;
		}

	public String toString()
		{	return "BluePay Response";
		}
}
