package com.synonex.ecomm;

import com.synonex.regex.UrlCodec;
import com.synonex.fm.FMPluginBroker;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * GatewayResponse represents the basics of a response from any payment gateway.
 * It provides all of the basic functionality to describe the success or failure
 * of a transaction and possibly additional information about the transaction to
 * a requesting application or user.
 * 
 *
 */

public abstract class GatewayResponse 
	{
	/**
	 * Message text set through setResponseText. The subclasses here declare their own responseText
	 * for the raw gateway text, which hides this field.
	 */
	protected String responseText="";
	protected String delimiter=",";

	/**
	 * Starts at 0, which is none of the RESULT_ values, so isApproved, isDeclined and isError are
	 * all false until a parse sets it.
	 */
	protected int resultCode=0;
	protected int errorCode=0;
	protected int numericCode=0;
	
	protected boolean retryRecommended=false;

	// Member variables
	protected String avsCode="";
	protected String approvalNumber="";
	protected String transactionId="";
	protected String batchId="";
	protected String referenceNumber="";
	protected String isoCode="";
	
	protected Hashtable extraResponses=new Hashtable();
	
	/**
	 *	Empty constructor
	 */
	public GatewayResponse()
		{
		}
	
	/**
	 * Constructor that takes in the response as a string
	 * and tries to extract the fields.
	 *
	 */
	public GatewayResponse(String text)
		{
		// parseResponse runs here before a subclass's field initializers, so an override must not
		// rely on its own fields at this point. The subclasses shown use the no-argument
		// constructor and parse after setting their text.
		setResponseText(text);
		parseResponse();
		}
		
	/**
	 * Parses a response string to populate all fields.
	 */	
	protected void parseResponse()
		{
		}

	/**
	 * Hold the native response object, which parseResponse reads
	 */
	protected Object nativeResponseObj=null;
	
	/**
	 * Set the native response object
	 */
	public void setNativeResponseObject(Object nativeResponseObj)
		{
		// Re-runs parseResponse, so a subclass parse must cope with running again on the same
		// object.
		this.nativeResponseObj=nativeResponseObj;
		parseResponse();
		}
	
	/**
	 * Return the native response object
	 */
	public Object getNativeResponseObject()
		{
		return nativeResponseObj;
		}
			
	/**
	 * Sets an integer result code that describes a set of error conditions.
	 *
	 * @param i int
	 * @return void
	 */
	public void setResultCode(int i)
		{
		this.resultCode = i;
		}
	
	/**
	 * Gets the value of an extra return code.
	 * @param s Name of the parameter.
	 */
	public String getExtraResponse(String s)
		{
		// Names are lowercased on both set and get, so lookups ignore case. A null name throws.
		return (String)extraResponses.get(s.toLowerCase());
		}
		
	/**
	 * Sets a extra return code to some string
	 */
	public void setExtraResponse(String name, String val)
		{
		if(name!=null)
			FMPluginBroker.debug(this, "setExtraResponse: "+name+" = "+val);
		
		// Hashtable rejects null keys and values, so a null name or val throws here. Callers check
		// val first.
		extraResponses.put(name.toLowerCase(),val);
		}

	/**
	 * Retrieves an integer result code that describes a set of error conditions.
	 * The error conditions represent pre-defined severity levels so that generic
	 * routines may be developed that process only certain levels of error.
	 *
	 * @return int
	 */
	public int getResultCode() 
		{
		return this.resultCode;
		}

	/**
	 * Sets an integer return code that returns a request specific error code.
	 *
	 * @param s int
	 * @return void
	 */
	public void setErrorCode(int s) 
		{
		this.errorCode = s;
		}
	
	/**
	 * Gets an integer return code that returns a request specific error code.  The
	 * error code is normally provided as part of the receipted response and
	 * should be checked for validity if the resultCode indicates a failure.
	 *
	 * @return int
	 */
	public int getErrorCode() 
		{
		return this.errorCode;
		}

	/**
	 * Sets a int numeric code that returns a request specific error code.
	 *
	 * @param i int
	 * @return void
	 */
	public void setNumericCode(int i) 
		{
		this.numericCode = i;
		}
 
	/**
	 * Gets a int numeric code that returns a request specific error code.  The error
	 * code is normally provided as part of the receipted response and should
	 * be checked for validity if the integerCode indicates a failure.
	 *
	 * @return int
	 */
	public int getNumericCode() 
		{
		return this.numericCode;
		}

	/**
	 * Sets the response text string.  Response and errorcode may be used in
	 * conjunction to present a detail error message to a user.
	 *
	 * @param s String
	 * @return void
	 */
	public void setResponseText(String s) 
		{
		// Null is stored as "", so the string getters return null only if a subclass assigns the
		// fields directly.
		if(s==null)
			s="";
			
		this.responseText = s;
		}

	/**
	 * Get the response text string.  Response and errorcode may be used in
	 * conjunction to present a detail error message to a user.
	 *
	 * @return String
	 */
	public String getResponseText() 
		{
		return this.responseText;
		}
      
   /**
	* Sets whether a retry is recommended.
	*
	* @param retryRecommended boolean
	* @return void
	*/
	public void setRetryRecommended(boolean retryRecommended) 
		{
		this.retryRecommended = retryRecommended;
		}

	/**
	 * Gets whether a retry is recommended.
	 *
	 * @return boolean
	 */
	public boolean isRetryRecommended() 
		{
		return this.retryRecommended;
		}

	/**
	 * Sets the approval number as a String.  Normally this value will be found in the
	 * receipted response.
	 *
	 * @param s String
	 * @return void
	 */
	public void setApprovalNumber(String s) 
		{
		if(s==null)
			s="";

		this.approvalNumber = s;
		}

	/**
	 * Gets the approval number as a String.  Normally, this value will be found in a
	 * receipted response.
	 *
	 * @return String
	 */
	public String getApprovalNumber() 
		{
		return this.approvalNumber;
		}

	/**
	 * Sets the transactionId value
	 *
	 * @param s String
	 * @return void
	 */
	public void setTransactionId(String s) 
		{
		if(s==null)
			s="";
			
		this.transactionId = s;
		}
	
	/**
	 * Gets the transactionId value
	 *
	 * @return String
	 */
	public String getTransactionId() 
		{
		return this.transactionId;
		}

	/**
	 * Sets the reference rumber value
	 *
	 * @param s String
	 * @return void
	 */
	public void setReferenceNumber(String s) 
		{
		if(s==null)
			s="";
			
		this.referenceNumber = s;
		}
	
	/**
	 * Gets the referenceNumber value
	 *
	 * @return String
	 */
	public String getReferenceNumber() 
		{
		return this.referenceNumber;
		}

	/**
	 * Sets the batch ID
	 *
	 * @param s String
	 * @return void
	 */
	public void setBatchId(String s) 
		{
		if(s==null)
			s="";
			
		this.batchId = s;
		}
	
	/**
	 * Gets the batch ID
	 *
	 * @return String
	 */
	public String getBatchId() 
		{
		return this.batchId;
		}

	/**
	 * Sets the AVS Code
	 *
	 * @param s String
	 * @return void
	 */
	public void setAvsCode(String s) 
		{
		if(s==null)
			s="";
		
		this.avsCode = s;
		}
	
	/**
	 * Gets the AVS Code
	 *
	 * @return String
	 */
	public String getAvsCode() 
		{
		return this.avsCode;
		}

	/**
	 * Sets the ISO code
	 *
	 * @param s String
	 * @return void
	 */
	public void setIsoCode(String s) 
		{
		if(s==null)
			s="";
			
		this.isoCode = s;
		}

	/**
	 * Gets the ISO code
	 *
	 * @return String
	 */
	public String getIsoCode() 
		{
		return this.isoCode;
		}
		
	public String getStatusText(int i)
		{
		return "";
		}
		
	public boolean isApproved()
		{
		return resultCode==RESULT_APPROVED;
		}
		
	public boolean isDeclined()
		{
		return resultCode==RESULT_DECLINED;
		}

	public boolean isError()
		{
		return resultCode==RESULT_ERROR;
		}

	// Return values
	public final static int STATUS_NONE=0;
	public final static int STATUS_APPROVED=1;
	public final static int STATUS_DECLINED=2;
	public final static int STATUS_ERROR=3;
	public final static int STATUS_PENDING=4;
	public final static int STATUS_TIMEOUT=5;
	public final static int STATUS_CANCELLED=6;
	/**
	 * RESULT_ codes share their values with the matching STATUS_ codes: 1, 2 and 3.
	 */
	public final static int RESULT_APPROVED=1;
	public final static int RESULT_DECLINED=2;
	public final static int RESULT_ERROR=3;	
		
	/**
	 * Function for handling form style responses
	 */
	public Hashtable parseFormData(String buf, boolean toLower)
		{
		Hashtable ht=new Hashtable();

		String key=null, val=null, token=null;
		int index=0;
		
		// A null buf throws here, outside the per-token try.
		StringTokenizer st=new StringTokenizer(buf, "&");

		while(st.hasMoreTokens())
			{
			try
				{
				token = st.nextToken();

				key=val=null;

				// Split before decoding, so encoded '&' and '=' inside names or values survive. A
				// token starting with '=' gives an empty key, one with no '=' is skipped, and a
				// repeated key keeps its last value.
				if((index=token.indexOf("="))>=0)
					{
					key=token.substring(0,index);
					val=token.substring(index+1);
				
					key=UrlCodec.decode(key);
					val=UrlCodec.decode(val);
				
					System.out.println(key+"="+val);

					if(toLower)
						ht.put(key.toLowerCase(), val);
					else
						ht.put(key, val);

					}
				else
					System.out.println("Equal sign (=) not found");
				}
			catch(Exception e)
				{
				// A failing token is skipped, and the rest are still parsed.
				e.printStackTrace();
				}
			}

		return ht;
		}
              
	protected Properties loadProperties(String file)
		{
		Properties prop=new Properties();

		try
			{
			InputStream is=null;
			// Looked up through the system class loader. A missing resource yields an empty
			// Properties, never null.
			is=ClassLoader.getSystemResourceAsStream(file);
			
			if(is!=null)
				{
				System.out.println("Got Prop Strings: ");
				prop.load(is);	
				}
			else
				System.out.println("Didn't load prop strings");
			}
		catch(Exception e)
			{
			e.printStackTrace();
			}

		return prop;
		}
	}
