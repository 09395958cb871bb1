/*
 * Turns a gateway reply made of key=value lines into GatewayResponse fields. The constructor
 * stores the text and echoes each line to the debug log when FMPluginBroker._debug is set.
 * parseResponse then reads the lines in order and maps summary_code, response_code, response_text,
 * payment_number and bank_reference onto the result code, error code, text, transaction id and
 * approval number. Any exception during parsing, including an IO failure, ends in fail, which
 * marks the response as an error.
 */
package com.synonex.ecomm;

import com.synonex.fm.FMPluginBroker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

// PARSES A RESPONSE MADE OF key=value LINES
public class DirectOneResponse2
extends GatewayResponse
implements BofAResponseFields
{
	/**
	 * Builds an empty response and parses nothing.
	 */
	public DirectOneResponse2()
	{
		super();
	}
	
	// CTOR NEEDS RESPONSE TEXT
	public DirectOneResponse2( String response )
	{	
		responseText = response;
		if ( FMPluginBroker._debug )
			logResponseLines( responseText );	
		parseResponse();
	}
	
	public void fail( int iErr, String error )
	{
			this.setResultCode( RESULT_ERROR );
			this.setResponseText( error );
			this.setNumericCode( iErr );
	}

	private void logResponseLines( String strRespText )
	{
			BufferedReader reader = new BufferedReader( new StringReader(responseText) );
			String line = "";
			try {
			   while( (line=reader.readLine()) != null )
					FMPluginBroker.debug( this, ">> "+line );
			  }
			catch( IOException e )
			{
			}			
	}

	protected void parseResponse()
	{
		try
		{
				BufferedReader reader = null;
				reader = new BufferedReader( new StringReader(responseText) );
				String line = "";
				boolean sawText = false;
				try 
				{
				   while( (line=reader.readLine()) != null )
				   {
				   		// GET NEXT VALUE PAIR
				   		int ndx = line.indexOf('=');
				   		// A line with no '=' gives ndx of -1, so substring(0,-1) throws and the
				   		// outer catch turns it into a Plug-in Error result.
				   		String key = line.substring(0,ndx);
				   		String value = line.substring(ndx+1);
				   		
				   		if (key.equalsIgnoreCase("summary_code") )
				   		{
				   			// Codes 1 and 2 both map to declined. For example, summary_code=3
				   			// gives an error, and summary_code=9 gives an error plus an
				   			// Unrecognized text.
				   			if ( value.equals("0") )	// 0: Transaction Approved
				   				this.setResultCode( RESULT_APPROVED );				   		
							else if (	value.equals("1") )	// Decline
								this.setResultCode( RESULT_DECLINED );
							else if (	value.equals("2") )
									this.setResultCode( RESULT_DECLINED );
							else if ( value.equals("3") )	// Error
								this.setResultCode( RESULT_ERROR );							
							else 
							{
								this.setResponseText( "Unrecognized Summary Response code: "+value );
								this.setResultCode( RESULT_ERROR );											
							}
				   		}
				   		else if (key.equalsIgnoreCase("response_code") )
				   		{
				   			// A non-numeric response_code throws NumberFormatException, which the
				   			// outer catch reports through fail.
				   			this.setErrorCode( Integer.parseInt( value ) );
				   		}
				   		else if (key.equalsIgnoreCase("response_text") )
				   		{
				   			this.setResponseText( value );
				   			sawText = true;
				   		}
				   		else if (key.equalsIgnoreCase("payment_number") )
				   			this.setTransactionId( value );
				   		else if (key.equalsIgnoreCase("payment_reference") )
				   			;	// NOT RETAINED
				   		else if (key.equalsIgnoreCase("bank_reference") )
				   		{
				   			this.setApprovalNumber( value );
				   		}
				   }
				   
				// AVS is never read from this reply, so it is fixed to N/A once the loop has
				// consumed every line.
				this.setAvsCode( "N/A" );
				if ( !sawText )
						this.setResponseText( "No response text returned. Check the input parameters" );
				}
				catch( IOException e )
				{
						String strError = "IO Exception while scanning DirectOne transaction response";
						fail( 0, strError );
						System.out.println( strError );
						System.out.println( e.getMessage() );
				}
				
		}
		catch ( Exception e )
		{
			System.out.println("While parsing DirectOne response: "+e.getMessage() );
			fail( 0, "Plug-in Error: "+e.getMessage() );
		}
  }

	public String toString()
	{	return "DirectOne Response";
	}
	
	protected String responseText = "";
}
