/*
 * Parses a gateway reply of ampersand-separated name=value pairs into a table with lower-cased
 * keys, then fills the inherited response fields from it. responsecode decides the outcome: "0" is
 * approved, "256" declined, and anything else an error. Its integer value also becomes the error
 * and numeric codes. Exceptions during parsing are only logged.
 */
package com.synonex.ecomm;

import com.synonex.fm.FMPluginBroker;

import java.util.Hashtable;
import java.util.StringTokenizer;

public class EfsNetResponse extends GatewayResponse
	{
	protected String responseText="";

	/**
	 * The raw text goes to this class's own responseText field, which hides the inherited one.
	 * setResponseText later writes the inherited field, so getResponseText returns the gateway's
	 * resultmessage, not the raw reply.
	 */
	public EfsNetResponse(String text)
		{
		this.responseText=text;
		parseResponse();
		}
		
	//
	// Fields are "&" delimited name=value pairs
	//
	protected void parseResponse()
		{
		try
			{
			Hashtable vals;
				
			vals=hashResponse(responseText);
			StringTokenizer st=null;

			// get the top level result
			String code=(String)vals.get("responsecode");

			if(code==null)
				{
				setResultCode(RESULT_ERROR);
				setResponseText("Missing response from EFSNet gateway.");
				return;
				}

			setResponseText((String)vals.get("resultmessage"));
			setApprovalNumber((String)vals.get("approvalnumber"));
			setTransactionId((String)vals.get("transactionid"));
			
			// Stays -1 when responsecode is not an integer, so both codes read -1 while the string
			// comparisons below still decide the result.
			int scode=-1;
			
			if(code!=null)
				{
				try
					{
					scode=Integer.parseInt(code);
					}
				catch(NumberFormatException e)
					{
					System.out.println("Error converting EFSNet rcode to int: "+code);
					}
				}
			
			setErrorCode(scode);
			setNumericCode(scode);
			
			if(code.equals("0"))
				setResultCode(RESULT_APPROVED);
			else if(code.equals("256"))
				setResultCode(RESULT_DECLINED);
			else
				setResultCode(RESULT_ERROR);
						
			// parse some extra goodies
			if(vals.get("avsresponsecode")!=null)
				setAvsCode((String)vals.get("avsresponsecode"));
				
			if(vals.get("cvvresponsecode")!=null)
				setExtraResponse("CVV2", (String)vals.get("cvvresponsecode"));
			}
		catch(Exception e)
			{
			System.out.println("While parsing EFSNet response: " + e.getMessage());
			e.printStackTrace();
			}
		}
		
	/**
	 * Pairs with no '=' or starting with one are skipped, and later duplicates overwrite earlier
	 * ones. Only the first '=' splits, so values may contain '='. Null input returns null.
	 */
	private Hashtable hashResponse(String buf)
		{
		Hashtable h=new Hashtable();

		int count=0;

		if(buf==null)
			return null;
			
		StringTokenizer st=new StringTokenizer(buf, "&", false);	
			
		while(st.hasMoreTokens())
			{
			String next=st.nextToken();
			if(next==null)
				{
				FMPluginBroker.debug(this, "EFSNet hashResponse got null key/value pair!");
				continue;
				}
				
			int index=next.indexOf("=");

			String key=null, val=null;

			if(index>0)
				{
				key=next.substring(0,index);
				val=next.substring(index+1);
				FMPluginBroker.debug(this, "==> "+key+" = "+val);
				h.put(key.toLowerCase(), val);
				}
			}

		return h;
		}

	/**
	 * Matches "&key=" case-insensitively and returns the original-case text from after it up to
	 * the next '=', or null when the tag or a following '=' is absent.
	 */
	private String findValue(String buf, String key)
		{
		int endIndex=0;
		int startIndex=0;

		String ret=null;

		if(key==null || buf==null)
			return null;

		String tag="&"+key.toLowerCase()+"=";
		String val="=";
		String lowerBuf=buf.toLowerCase();

		int index=lowerBuf.indexOf(tag);

		if(index>=0 && (endIndex=lowerBuf.indexOf(val,index+tag.length()))!=-1)
			ret=buf.substring(index+tag.length(), endIndex);

		return ret;
		}


	public String toString()
		{
		return "EFSNet Response";
		}
	}
