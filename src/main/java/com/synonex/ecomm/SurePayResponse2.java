/*
 * Turns a SurePay XML reply into GatewayResponse fields using plain string searches, without an
 * XML parser. The text-taking constructor stores the reply and calls parseResponse. parseResponse
 * isolates the pp.authresponse element, reads its failure, transactionid, authstatus, authcode,
 * avs and cvv2result attributes and its text content, and sets the result code, text, IDs and
 * extras. Any exception during parsing ends in fail(0, "Plug-in Error: ..."), so construction does
 * not throw from parsing.
 */
package com.synonex.ecomm;

import com.synonex.fm.FMPluginBroker;

public class SurePayResponse2 extends GatewayResponse
{
    /**
     * Stays empty when the no-argument constructor is used.
     */
    protected String responseXml = "";

    public SurePayResponse2()
    {
    }

    public SurePayResponse2(String xmlResponse)
    {
        responseXml = xmlResponse;
        if(FMPluginBroker._debug)
          debugXml(responseXml);
        parseResponse();
    }

    /**
     * Marks the response as an error with the given text and numeric code; parseResponse calls it
     * with code 0.
     */
    public void fail(int code, String message)
    {
        setResultCode(RESULT_ERROR);
        setResponseText(message);
        setNumericCode(code);
    }

    private void debugXml(String xml)
    {
        FMPluginBroker.debug(this, responseXml);
    }

    protected void parseResponse()
    {
        try
        {
            String authResponse = extractResponseBody(responseXml);
            if(authResponse == null)
                throw new Exception((new StringBuffer("Failed to locate <pp.authresponse>: ")).append(responseXml).toString());
            FMPluginBroker.debug(this, (new StringBuffer("SurePay: ")).append(authResponse).toString());
            String failure = getXmlAttribute("failure", authResponse);
            // A missing failure attribute counts as not failed; Boolean.valueOf is true only for
            // "true", ignoring case.
            if(failure == null)
                failure = "false";
            boolean failed = (Boolean.valueOf(failure)).booleanValue();
            FMPluginBroker.debug(this, (new StringBuffer("SurePay: transaction failed? = ")).append(failure).toString());
            String errText = extractErrorText(authResponse);
            if(errText != null)
                FMPluginBroker.debug(this, (new StringBuffer("SurePay: error text = ")).append(errText).toString());
            else
                errText = "";
            String tid = getXmlAttribute("transactionid", authResponse);
            FMPluginBroker.debug(this, (new StringBuffer("SurePay: transaction ID = ")).append(tid).toString());
            // A failed reply keeps the error text and records the transaction ID only if one was
            // given.
            if(failed)
            {
                setResponseText(errText);
                setResultCode(RESULT_ERROR);
                if(tid != null)
                    setTransactionId(tid);
            } else
            if(tid != null)
            {
                // "DCL" gives declined and "AUTH" gives approved, ignoring case. Any other status
                // stays RESULT_ERROR with the element text. A missing status throws and ends in
                // fail().
                String authStatus = getXmlAttribute("authstatus", authResponse);
                FMPluginBroker.debug(this, (new StringBuffer("SurePay: authstatus = ")).append(authStatus).toString());
                String authCode = getXmlAttribute("authcode", authResponse);
                FMPluginBroker.debug(this, (new StringBuffer("SurePay: authcode = ")).append(authCode).toString());
                String AVS = getXmlAttribute("avs", authResponse);
                FMPluginBroker.debug(this, (new StringBuffer("SurePay: avs = ")).append(AVS).toString());
                String CVV2 = getXmlAttribute("cvv2result", authResponse);
                FMPluginBroker.debug(this, (new StringBuffer("SurePay: cvv2result = ")).append(CVV2).toString());
                int rc = RESULT_ERROR;
                if(authStatus.equalsIgnoreCase("DCL"))
                    rc = RESULT_DECLINED;
                else
                if(authStatus.equalsIgnoreCase("AUTH"))
                {
                    rc = RESULT_APPROVED;
                    // For example, a CVV2 result of "M" gives "Authorized [CVV2: M]".
                    errText = (new StringBuffer("Authorized")).append(CVV2 != null ? (new StringBuffer(" [CVV2: ")).append(CVV2).append("]").toString() : "").toString();
                }
                setResultCode(rc);
                setResponseText(errText);
                setTransactionId(tid);
                // Missing authcode, avs or cvv2result values are stored as empty strings.
                setApprovalNumber(authCode != null ? authCode : "");
                setAvsCode(AVS != null ? AVS : "");
                setExtraResponse("CVV2", CVV2 != null ? CVV2 : "");
            } else
            {
                // A reply that is neither failed nor carries a transaction ID is treated as
                // unparseable.
                throw new Exception("Failed to locate transaction ID in response XML");
            }
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer("While parsing SurePay response: ")).append(exception.getMessage()).toString());
            fail(0, (new StringBuffer("Plug-in Error: ")).append(exception.getMessage()).toString());
        }
    }

    /**
     * Any "/>" anywhere in the text counts as a self-closing element with no error text. Otherwise
     * `<pp.authresponse failure="true">Bad card</pp.authresponse>` yields "Bad card". Without a
     * closing tag, substring throws, and parseResponse reports the error through fail().
     */
    private String extractErrorText(String xml) throws Exception
    {
        int beg;
        int end;
        try
        {
            if(xml.indexOf("/>") >= 0)
                return null;
            beg = xml.indexOf('>');
            if(beg < 0)
                return null;
            end = xml.indexOf("</pp.authresponse>", beg);
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer("Error extracting XML Error string: ")).append(xml).toString());
            exception.printStackTrace();
            throw exception;
        }
        return xml.substring(beg + 1, end);
    }

    /**
     * Returns the text between the first `name="` and the next double quote, for example
     * authstatus="AUTH" gives AUTH. A missing attribute gives null, and a missing closing quote
     * makes substring throw.
     */
    private String getXmlAttribute(String name, String xml)
        throws Exception
    {
        String tag = (new StringBuffer(String.valueOf(name)))
          .append("=\"").toString();
        int beg;
        int end;
        try
        {
          beg = xml.indexOf(tag);
            if(beg < 0)
                return null;
            end = xml.indexOf('"', beg + tag.length());
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer("Error extracting XML attribute: "))
                    .append(name).toString());
            e.printStackTrace();
            throw e;
        }
        return xml.substring(beg + tag.length(), end);
    }

    /**
     * If pp.authresponse is present, returns from its opening "<" up to "</pp.response>".
     * Otherwise it returns the inner content of pp.response, or null when neither tag appears.
     */
    private String extractResponseBody(String xml)
        throws Exception
    {
        int beg = 0;
        int end = 0;
        beg = xml.indexOf("<pp.authresponse");
        if(beg < 0)
        {
            String searchString = "<pp.response>";
            beg = xml.indexOf(searchString);
            if(beg >= 0)
            {
                end = xml.indexOf("</pp.response>");
                if(end > 0)
                    return xml.substring(beg + searchString.length(), end);
                else
                    throw new Exception("parsing error");
            } else
            {
                return null;
            }
        } else
        {
            end = xml.indexOf("</pp.response>");
            return xml.substring(beg, end);
        }
    }
    
    public String toString()
    {
      return "SurePay Response";
    }
}
