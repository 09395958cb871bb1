/*
 * Parses a reply made of name=value lines: line endings are normalised to single CRs, the lines
 * are hashed with lower-cased keys, and ssl_result picks the outcome. Result 0 is approved, 1
 * declined, and any other value an error. Transaction id, approval code and AVS code are copied
 * when present. Any exception, including one caused by a null reply, ends in an error result whose
 * text carries the exception message.
 */
package com.synonex.ecomm;

import com.synonex.fm.FMPluginBroker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class ViaKlixResponse extends GatewayResponse
	{
	protected String responseText="";

	/**
	 * The raw text is stored in this class's own responseText, which hides the inherited field
	 * that setResponseText writes, so getResponseText returns ssl_result_message or an error text,
	 * not the raw reply.
	 */
	public ViaKlixResponse(String text)
		{
		this.responseText=text;
		parseResponse();
		}
		
	//
	// Fields are name=value lines
	//
	protected void parseResponse()
		{
		try
			{
			Hashtable vals;

			// readLine accepts LF, CR or CR-LF endings, so rejoining with CR lets hashResponse
			// split on CR alone. For example, ssl_result=0 LF ssl_result_message=OK becomes the
			// same two lines, each ended by a CR.
			String newResponse=removeLineFeeds(responseText);
				
			if(newResponse!=null)
				responseText=newResponse;
				
			vals=hashResponse(responseText);
			StringTokenizer st=null;
			String response=null, cvv2=null, avs=null;
			int result=2;
			
			// get the top level result
			response=(String)vals.get("ssl_result");
			
			if(response==null)
				{
				setResultCode(RESULT_ERROR);
				setResponseText("Missing response from ViaKlix gateway.");
				return;
				}
			
			// A non-numeric value throws into the catch, which reports an error.
			result=Integer.parseInt(response);

			// Get the message that came back as well
			setResponseText((String)vals.get("ssl_result_message"));
			
			cvv2=(String)vals.get("ssl_cvv2_response");
			
			if(cvv2!=null)
				setExtraResponse("CVV2", cvv2);

			if(result==0)
				setResultCode(RESULT_APPROVED);
			else if(result==1)
				setResultCode(RESULT_DECLINED);
			else if(result<2)
				{
				setResultCode(RESULT_ERROR);
				setResponseText("Unknown response value from ViaClix: "+response);
				return;
				}
			else
				setResultCode(RESULT_ERROR);
			
			if(vals.get("ssl_txn_id")!=null)
				setTransactionId((String)vals.get("ssl_txn_id"));

			if(vals.get("ssl_approval_code")!=null)
				setApprovalNumber((String)vals.get("ssl_approval_code"));

			if(vals.get("ssl_avs_response")!=null)
				setAvsCode((String)vals.get("ssl_avs_response"));
			
			// parse some extra goodies
			if(vals.get("avsresponsecode")!=null)
				setAvsCode((String)vals.get("avsresponsecode"));
				
			}
		catch(Exception e)
			{
			System.out.println("While parsing ViaKlix response: " + e.getMessage());
			e.printStackTrace();
			setResultCode(RESULT_ERROR);
			setResponseText("While parsing ViaKlix response: " + e.getMessage());
			}
		}
		
	private Hashtable hashResponse(String buf)
		{
		Hashtable h=new Hashtable();

		int count=0;

		if(buf==null)
			return null;
			
		// Splits on CR only, relying on removeLineFeeds having rewritten every line ending.
		// StringTokenizer returns no empty tokens, and lines with no '=' or starting with one are
		// skipped.
		StringTokenizer st=new StringTokenizer(buf, "\r", false);	
			
		while(st.hasMoreTokens())
			{
			String next=st.nextToken();
			if(next==null)
				{
				FMPluginBroker.debug(this, "ViaKlix hashResponse got null key/value pair!");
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
	 * Returns null only for null input; otherwise every line, including the last, ends with a
	 * single CR.
	 */
	private String removeLineFeeds(String buf)
		{        
		StringBuffer ret=new StringBuffer();
        
		try
			{			
			if(buf==null)
				return null;
	
			BufferedReader br=new BufferedReader(new StringReader(buf));
			String line=null;
	
			while( (line=br.readLine())!=null)
				ret.append(line+"\r");

			br.close();
			}
		catch(IOException e)
			{
			System.out.println(toString() + ">> " + "Exception i " +
				"removeLineFeeds()...");

			e.printStackTrace();
			}
		
		return ret.toString();
		}		        
     
		
	public String toString()
		{
		return "ViaKlix Response";
		}
	}
