/*
 * Reads a SurePay XML reply, or the failure wrapper built by SurePayGateway, with plain string
 * searches instead of an XML parser. The constructor stores the text and calls parse, which
 * isolates the auth response element, reads its failure, transactionid, authstatus, authcode, avs
 * and cvv2result attributes and its text, and maps them onto the inherited result code, text and
 * identifiers. Any exception during parsing is caught and recorded through setError as an error
 * result.
 */
package com.synonex.ecomm;

import com.synonex.fm.FMPluginBroker;

public class SurePayResponse extends PaymentResponse
{
    protected String fRespString = "";

    public SurePayResponse()
    {
    }

    public SurePayResponse(String resp)
    {
		this.fRespString = resp ;

		if ( FMPluginBroker._debug ) {
			dumpSurePayResponse(fRespString);
		}
		parse() ;
    }

	/**
	 * The code goes into the reason code, while the result code is set to RESP_ERROR.
	 */
	public void setError(int code, String msg)
	{
		setResponseCode(RESP_ERROR);
        setResponseText(msg);
        setResponseReasonCode(code);
	}
	
	private void dumpSurePayResponse(String xml)
	{
		FMPluginBroker.debug(this, fRespString) ;
	}
	
	protected void parse()
	{
		try {
			int respCode = 1 ;
			
			String xml = extractAuthResponseXML(fRespString) ;
			if ( xml == null ) {
				throw new Exception("Failed to locate <pp.authresponse>: " + fRespString) ;
			}

			FMPluginBroker.debug(this,"SurePay: " + xml) ;
			String s = extractXMLAttribute("failure", xml) ;
			// An absent failure attribute counts as success; Boolean.valueOf gives true only for
			// "true" in any letter case, so "yes" also counts as success.
			if ( s == null ) {
				s = "false" ;
			}
			boolean failure = Boolean.valueOf(s).booleanValue() ;
			FMPluginBroker.debug(this,"SurePay: transaction failed? = " + s) ;
			String failureReason = extractErrorText(xml) ;
			if ( failureReason != null ) {
				FMPluginBroker.debug(this,"SurePay: error text = " + failureReason) ;
			} else {
				failureReason = "" ;
			}
			s = extractXMLAttribute("transactionid", xml) ;
			FMPluginBroker.debug(this,"SurePay: transaction ID = " + s) ;
			// On failure the transaction ID is optional and copied only when present.
			if ( failure ) {
				setResponseText(failureReason);
				setResponseCode(RESP_ERROR);
				if ( s != null ) {
					setTransactionId(s) ;
				}
			} else {
				if ( s == null ) {
					throw new Exception("Failed to locate transaction ID in response XML") ;
				}
				String authStatus = extractXMLAttribute("authstatus", xml) ;
				FMPluginBroker.debug(this,"SurePay: authstatus = " + authStatus) ;

				String bankApprovalCode = extractXMLAttribute("authcode", xml) ;
				FMPluginBroker.debug(this,"SurePay: authcode = " + bankApprovalCode) ;
				
				String avsCode = extractXMLAttribute("avs", xml) ;
				FMPluginBroker.debug(this,"SurePay: avs = " + avsCode) ;

				String cvv2status = extractXMLAttribute("cvv2result", xml) ;
				FMPluginBroker.debug(this,"SurePay: cvv2result = " + cvv2status) ;
				
				// any status other than DCL or AUTH counts as an error
				respCode = RESP_ERROR ;
				// A missing authstatus makes equalsIgnoreCase throw, which the catch turns into a
				// Plug-in Error. For authstatus="AUTH" and cvv2result="M" the text becomes
				// "Authorized [CVV2: M]" with RESP_APPROVED; for "DCL" the element text, or "", is
				// kept.
				if ( authStatus.equalsIgnoreCase("DCL") ) {
					respCode = RESP_DECLINED ;
				}
				else if ( authStatus.equalsIgnoreCase("AUTH") ) {
					respCode = RESP_APPROVED ;
					failureReason = "Authorized" + (cvv2status == null ? "" : (" [CVV2: " + cvv2status + "]")) ;
				}
				setResponseCode(respCode);
				setResponseText(failureReason);
				setTransactionId(s) ;
				setBankApprovalCode(bankApprovalCode == null ? "" : bankApprovalCode) ;
				setAvsCode(avsCode == null ? "" : avsCode) ;
				// Stored under the lowercased key "cvv2", as "" when absent.
				setExtraResponse("CVV2", cvv2status == null ? "" : cvv2status) ;
			}
		} catch ( Exception e ) {
			System.out.println("While parsing SurePay response: " + e.getMessage()) ;
			// Every parsing failure ends as RESP_ERROR with reason code 0 and a "Plug-in Error: "
			// text.
			setError(0, "Plug-in Error: " + e.getMessage()) ;
			return ;
		}
	}
		
	private String extractErrorText(String xml) throws Exception
	{
		int start ;
		int endPos ;
		try {
			// Any "/>" anywhere, such as a self-closing auth element, means there is no text;
			// otherwise the text runs from the first '>' to "</pp.authresponse>", so a failure
			// element wrapping "Bad card" gives "Bad card". A missing closing tag makes the
			// substring below throw outside this try.
			if ( xml.indexOf("/>") >= 0 ) {
				return null ;
			}
			
			start = xml.indexOf('>') ;
			if ( start < 0 ) {
				return null ;
			}
			
			endPos = xml.indexOf("</pp.authresponse>", start) ;
		} catch ( Exception e ) {
			System.out.println("Error extracting XML Error string: " + xml) ;
			e.printStackTrace() ;
			throw e ;
		}
		String errText = xml.substring(start + 1, endPos) ;
		return errText ;
	}
	
	private String extractXMLAttribute(String attr, String xml) throws Exception
	{
		// Takes the value after the first occurrence of attr=" up to the next double quote, so
		// authcode="A1" gives "A1"; this is a plain substring search, so a longer name ending in
		// attr also matches, and a missing closing quote makes substring throw.
		String attrStart = attr + "=\"" ;
		int n ;
		int endPos ;
		try {
    		n = xml.indexOf(attrStart) ;
    		if ( n < 0 ) return null ;
    		endPos = xml.indexOf('\"', n + attrStart.length()) ;
        } catch ( Exception e ) {
        	System.out.println("Error extracting XML attribute: " + attr) ;
			e.printStackTrace() ;
        	throw e ;
        }
		return xml.substring(n + attrStart.length(), endPos) ;
	}
	
	private String extractAuthResponseXML(String xml) throws Exception
	{
		String startTag = "<pp.authresponse" ;
		String endTag = "</pp.response>" ;
		int startPosition = 0 ;
		
		// When <pp.authresponse is present, returns from that tag up to the first </pp.response>,
		// which must exist or substring throws. Otherwise returns the content inside
		// <pp.response>...</pp.response>, throws when its closing tag is missing, and returns null
		// when neither opening tag appears.
		startPosition = xml.indexOf(startTag) ;
		if ( startPosition < 0 ) {
			startTag = "<pp.response>" ;
			int start = xml.indexOf(startTag) ;
			if ( start >= 0 ) {
				int end = xml.indexOf("</pp.response>") ;
				if ( end > 0 ) {
					return xml.substring(start + startTag.length(), end) ;
				}
				else
				{
					throw new Exception("parsing error") ;
				}
			}
			else
			{
				return null ;
			}
		}
		return xml.substring(startPosition, xml.indexOf(endTag)) ;
	}
	
    public String toString()
    {
        return "SurePay Response";
    }

}
