/*
 * Holds the outcome of one payment gateway call: a numeric result code with subcode and reason
 * code, a retry flag, approval, AVS, transaction, batch, capture-reference and ISO identifiers,
 * plus a table of extra named values. A subclass fills these by overriding parse(), which the
 * String constructor and setNativeResponseObject call right after storing their input; the base
 * parse does nothing. approved(), declined() and error() only compare the result code with the
 * RESP_ constants. from() copies a GatewayResponse field by field, and two helpers split query
 * strings and load property resources.
 */
package com.synonex.ecomm;

import com.synonex.fm.FMPluginBroker;
import com.synonex.utils.URLDecoder;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

public abstract class PaymentResponse
{

    /**
     * Raw reply text; setResponseText keeps it non-null by storing "" in place of null.
     */
    protected String fRespString = "";
    protected String fDelimiter = ",";
    protected int fResponseCode = 0;
    protected int fResponseSubcode = 0;
    protected int fResponseReasonCode = 0;
    protected boolean fRetryRecommended = false;
    protected String fAvsCode = "";
    protected String fBankApprovalCode = "";
    protected String fTransactionID = "";
    protected String fBatchID = "";
    protected String fCaptureReferenceID = "";
    protected String fISOCode = "";
    /**
     * Positions for getResponse(int); the base getResponse ignores the index and returns "", so
     * these only matter to a subclass that overrides it.
     */
    final static public int RESPONSE_CODE = 0;
    final static public int RESPONSE_SUBCODE = 1;
    final static public int RESPONSE_REASON_CODE = 2;
    final static public int RESPONSE_REASON_TEXT = 3;
    final static public int AUTH_CODE = 4;
    final static public int AVS_CODE = 5;
    final static public int TRANS_ID = 6;
    /**
     * Values of fResponseCode tested by approved(), declined() and error(); the default 0 matches
     * none of them, so all three return false until a code is set.
     */
    final static public int RESP_APPROVED = 1;
    final static public int RESP_DECLINED = 2;
    final static public int RESP_ERROR = 3;
    protected Object nativeResponseObj = null ;
    /**
     * Keys are lowercased on both write and read, so "CVV2" and "cvv2" name one entry; Hashtable
     * rejects null values, so setExtraResponse with a null value throws NullPointerException.
     */
    protected Hashtable fExtraResponses = new Hashtable() ;
	

    public PaymentResponse()
    {
    }

    public PaymentResponse(String resp)
    {
        // The text has to be stored before parse() runs, because a subclass parse reads it from
        // the fields.
        setResponseText(resp);
        parse();

    }

    /**
     * Copies a reply parsed by a GatewayResponse, field for field, into a PaymentResponse.
     */
    public static PaymentResponse from(GatewayResponse r)
    {
        // An empty anonymous subclass is needed because the class is abstract; it keeps the base
        // no-op parse, so the copied fields are not re-derived.
        PaymentResponse p = new PaymentResponse() {};
        p.fRespString = r.getResponseText();
        p.fDelimiter = r.delimiter;
        p.fResponseCode = r.getResultCode();
        p.fResponseSubcode = r.getErrorCode();
        p.fResponseReasonCode = r.getNumericCode();
        p.fRetryRecommended = r.isRetryRecommended();
        p.fAvsCode = r.getAvsCode();
        p.fBankApprovalCode = r.getApprovalNumber();
        p.fTransactionID = r.getTransactionId();
        p.fBatchID = r.getBatchId();
        p.fCaptureReferenceID = r.getReferenceNumber();
        p.fISOCode = r.getIsoCode();
        p.nativeResponseObj = r.getNativeResponseObject();
        // Keys are copied as the GatewayResponse stores them and are not lowercased here, while
        // getExtraResponse lowercases the key it looks up.
        p.fExtraResponses.putAll(r.extraResponses);
        return p;
    }

    protected void parse()
    {
    }

    public void setNativeResponseObject(Object o)
    {
        nativeResponseObj = o ;
        // Re-parsing lets a subclass refresh its fields from the new native object.
        parse();
    }

    public Object getNativeResponseObject()
    {
        return nativeResponseObj ;
    }

    public void setResponseCode(int responseCode)
    {
        fResponseCode = responseCode;
    }

	public String getExtraResponse(String key)
	{
		// Returns null when there is no entry; a null key throws NullPointerException from
		// toLowerCase.
		return (String) fExtraResponses.get(key.toLowerCase()) ;
	}
	
	public void setExtraResponse(String key, String value)
	{
		// A null key is ignored without storing anything.
		if ( key != null ) {
			FMPluginBroker.debug(this, "setExtraResponse: " + key + " = " + value) ;
			fExtraResponses.put(key.toLowerCase(), value) ;
		}
	}
	
    public int getResponseCode()
    {
        return fResponseCode;

    }

    public void setResponseSubcode(int code)
    {
        fResponseSubcode = code;
    }

    public int getResponseSubcode()
    {
        return fResponseSubcode;

    }

    public void setResponseReasonCode(int code)
    {
        fResponseReasonCode = code;
    }

    public int getResponseReasonCode()
    {
        return fResponseReasonCode;
    }

    public void setResponseText(String text)
    {
        // Null becomes "" here and in the other String setters below, so their getters never
        // return null.
        if (text == null)
            text = "";
        fRespString = text;
    }

    public String getResponseText()
    {
        return fRespString;
    }

    public void setRetryRecommended(boolean yes)
    {
        fRetryRecommended = yes;
    }

    public boolean getRetryRecommended()
    {
        return fRetryRecommended;
    }

    public void setBankApprovalCode(String code)
    {
        if (code == null)
            code = "";
        fBankApprovalCode = code;
    }

    public String getBankApprovalCode()
    {
        return fBankApprovalCode;
    }

    public void setTransactionId(String id)
    {
        if (id == null)
            id = "";
        fTransactionID = id;
    }

    public String getTransactionId()
    {
        return fTransactionID;
    }

    public void setCaptureReferenceId(String id)
    {
        if (id == null)
            id = "";
        fCaptureReferenceID = id;
    }

    public String getCaptureReferenceId()
    {
        return fCaptureReferenceID;
    }

    public void setBatchId(String val)
    {
        if (val == null)
            val = "";
        fBatchID = val;
    }

    public String getBatchId()
    {
        return fBatchID;
    }

    public void setAvsCode(String code)
    {
        if (code == null)
            code = "";
        fAvsCode = code;
    }

    public String getAvsCode()
    {
        return fAvsCode;
    }

    public void setIsoCode(String code)
    {
        if (code == null)
            code = "";
        fISOCode = code;
    }

    public String getIsoCode()
    {
        return fISOCode;
    }

    public String getResponse(int index)
    {
        return "" ;
    }

    public boolean approved()
    {
        return (fResponseCode == RESP_APPROVED);
    }

    public boolean declined()
    {
        return (fResponseCode == RESP_DECLINED);
    }

    public boolean error()
    {
        return (fResponseCode == RESP_ERROR);
    }

    
    /**
     * Parses form style arguments (for example <CODE>a=1&amp;b=2</CODE>)
     * and puts them in a Hashtable. Both keys and values are URL-decoded;
     * pairs without an equal sign are skipped, and a pair that fails to
     * decode is reported and skipped as well.
     *
     * @param queryString	The query string to be parsed, not including a
     * leading '?'
     * @param lowerCaseIt		If true, keys will be lowercased
     * @return Returns a Hashtable that contains String key/value pairs.
     */
    public Hashtable parseURLArgsString(String queryString, boolean lowerCaseIt) {

        Hashtable paramsTable = new Hashtable(20);
        String key = null;
        String val = null;
        // StringTokenizer drops empty tokens, so "a=1&&b=2" yields just two pairs.
        StringTokenizer st = new StringTokenizer(queryString, "&");
        while (st.hasMoreTokens()) {
            try {
                String param = st.nextToken();
				// Splits at the first '=' only, so "k=a=b" gives key "k" and value "a=b", and "k="
				// gives an empty value.
				int eqIndex = param.indexOf("=") ;
				if ( eqIndex >= 0 ) {
					key = param.substring(0,eqIndex) ;
					val = param.substring(eqIndex+1) ;
					if ( key != null ) key = URLDecoder.decode(key);
					if ( val != null ) val = URLDecoder.decode(val);
					System.out.println(key+"="+val) ;
					// Duplicate keys keep the last value: with lowerCaseIt true,
					// "Name=x&flag&name=y" stores only "name" mapped to the decoded "y", and
					// "flag" is skipped.
					if ( lowerCaseIt )
						paramsTable.put(key.toLowerCase(), val);
					else
						paramsTable.put(key, val);
				}
				else
				{
					System.out.println("Equal sign (=) not found");
				}
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return paramsTable;
    }

    protected Properties loadPropStrings(String propFile) {
        Properties props = new Properties();
        // The name is resolved through the system class loader; try-with-resources closes the
        // stream on every path.
        try (InputStream is = ClassLoader.getSystemResourceAsStream(propFile)) {
            // A missing resource leaves props empty instead of failing.
            if ( is != null ) {
				System.out.println("Got Prop Strings: ") ;
				props.load(is);
			}
			else
			{
				System.out.println("Didn't load prop strings") ;
			}
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If load fails partway, the entries read before the failure are still returned.
        return props ;
    }

}
