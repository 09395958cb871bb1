/*
 * Maps a LinkPoint JCharge, stored beforehand as the native response object, onto the common
 * GatewayResponse fields. parseResponse logs the charge, derives the result code from its approved
 * string, and then copies the error text, AVS code, reference and approval code.
 */
package com.synonex.ecomm;

import clearcommerce.ssl.JCharge;

import com.synonex.fm.FMPluginBroker;

public class LinkPointResponse2
extends GatewayResponse
{
	int parseState = 0;

	LinkPointResponse2() { super(); }
	
	// LOG MESSAGE TO "DEBUG HANDLER" OR STDOUT 
	private void logMessage( String routine, String msg, boolean toConsole )
	{
		try { 
			if ( toConsole ) 
				System.out.println( msg+" @ "+routine );
			else
				FMPluginBroker.debug( this, msg+" @ "+routine );
		} catch( Exception e ) { ; }
	}
	
	private void logCharge( JCharge charge )
	{
		FMPluginBroker.debug( this, "Reference:\t"+charge.getRef() );
		FMPluginBroker.debug( this, "Approved?:\t"+charge.getApproved() );
		FMPluginBroker.debug( this, "Appr. Code:\t"+charge.getCode() );
		FMPluginBroker.debug( this, "AVS Code:\t"+charge.getAVSCode() );
		FMPluginBroker.debug( this, "Error:\t"+charge.getError() );
		FMPluginBroker.debug( this, "Order Num:\t"+charge.getOrdernum() );
	}
	
	// TRANSLATE THE LINKPOINT CHARGE RESULT
	public void parseResponse()
	{
			logMessage( "parse", "Parsing LinkPoint response", false );
			
			// getNativeResponseObject must hold a JCharge before parseResponse runs. A null object
			// yields an error result, and any other type throws ClassCastException.
			JCharge charge = (JCharge) this.getNativeResponseObject();
			if ( charge == null )
			{
				System.out.println( "WARNING! LinkPoint transaction response is null");
				this.setResultCode( RESULT_ERROR );	// error
				this.setResponseText( "Internal Error (null LinkPoint charge response)" );
				return;
			}
			logCharge( charge );
			
			String approved = charge.getApproved();
			// An empty approved string counts as declined; any value other than approved or
			// declined is an error.
			if ( approved.length()==0 || approved.equalsIgnoreCase( "declined" ) )
				this.setResultCode( RESULT_DECLINED );	// declined
			else if ( approved.equalsIgnoreCase("approved") )
				this.setResultCode( RESULT_APPROVED );	// approved
			else
				this.setResultCode( RESULT_ERROR );	// error
			
			// isApproved reads the result code set just above, so this step must follow it.
			if ( this.isApproved() )
				this.setResponseText( "Transaction approved" );
			else this.setResponseText( charge.getError() );
			
			this.setAvsCode( charge.getAVSCode() );
			this.setReferenceNumber( charge.getRef() );
			// The charge reference serves as both the reference number and the transaction id.
			this.setTransactionId( charge.getRef() );
			this.setApprovalNumber( charge.getCode() );
	}
	
	public String toString()
	{	return "LinkPoint Response";
	}
}
