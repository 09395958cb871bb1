/*
 * Builds a form-encoded payment request from the inherited payment fields, sends it as a raw
 * HTTP/1.0 POST over an IAIK SSL socket to port 443, and wraps the header-stripped reply in an
 * AuthnetResponse. authorize() refills the shared ReqBuff through addReqParam, which drops empty
 * values and masks sensitive ones in debug output. processTransaction then writes the request and
 * reads until the stream ends, and stripHeaders cuts the body at the first blank line. Because
 * ReqBuff lives on the instance, getRequestString returns an empty string until authorize has run,
 * and afterwards returns the body of the most recent call.
 */
package com.synonex.ecomm;

import com.synonex.fm.FMPluginBroker;

import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.SSLContext;
import iaik.security.ssl.SSLSocket;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

/**
 * Builds a form-encoded request from the payment fields and POSTs it over SSL to port 443. Every
 * outcome, including failures, is returned as an AuthnetResponse rather than thrown.
 */
public class AuthnetGateway extends PaymentGateway
    implements Runnable
 {

  /**
   * Full gateway URL; the sending path connects using gateway_hostname and gateway_filepath
   * instead, read through the getters below.
   */
  protected String gateway_host = "https://secure.authorize.net/gateway/transact.dll";

  /**
   * Host and path are kept apart because processTransaction opens the socket to the host alone and
   * puts only the path on the request line.
   */
  protected String gateway_hostname = "secure.authorize.net";
  protected String gateway_filepath = "/gateway/transact.dll";

  protected URL authnet;
  /**
   * Form body for the current authorize call, rebuilt from scratch on each call and read back by
   * getRequestString.
   */
  protected StringBuffer ReqBuff = null;

  /**
   * Subclasses may override these getters; authorize reads the host and path only through them,
   * never through the fields directly.
   */
  protected String getGatewayHost() {
      return gateway_hostname;
  }
  protected String getGatewayFilepath() {
      return gateway_filepath;
  }

  /**
   * Appends p=v with v URL-encoded, prefixed by '&' when and is true; a null or empty v adds
   * nothing, so that field is absent from the request. Example: ("x_Amount", "10.00", true)
   * appends "&x_Amount=10.00".
   */
  private void addReqParam(String p, String v, boolean and)
  {
      if ( (v != null) && (! v.equals("")) )
      {
          ReqBuff.append( ((and==true? "&" : "")+p+"="+URLEncoder.encode(v)));
          // In debug mode, card, account, password, license and tax ID values are replaced by
          // fixed placeholders, matched case-insensitively on the parameter name; every other
          // value is logged as sent.
          if (FMPluginBroker._debug) {
            String s;
            s = v;
            if (p.equalsIgnoreCase("x_Card_Num"))
                s = "XXXX-XXXX-XXXX-XXXX";
            if (p.equalsIgnoreCase("x_Card_Code"))
                s = "XXX";
            if (p.equalsIgnoreCase("x_Exp_Date"))
                s = "XX/XX";
            if (p.equalsIgnoreCase("x_Bank_ABA_Code"))
                s = "XXXXXXXXX";
            if (p.equalsIgnoreCase("x_Drivers_License_Num"))
                s = "XXXXXXXX";
            if (p.equalsIgnoreCase("x_Password"))
                s = "PASSXXXX";
            if (p.equalsIgnoreCase("x_Bank_Acct_Num"))
                s = "XXXX-XXXX";
            if (p.equalsIgnoreCase("x_Customer_Tax_ID"))
                s = "XXX-XX-XXXX";
            FMPluginBroker.debug(this, p + "=" + s);
          }
      }
  }

  /**
   * Lets the gateway run on a Thread; the AuthnetResponse is not kept, so only ReqBuff and the
   * debug log show what happened.
   */
  public void run() {
    this.authorize();
  }

  /**
   * Adapts the gateway-specific result to the generic PaymentResponse type.
   */
  public com.synonex.ecomm.PaymentResponse sendTransaction() {
    return PaymentResponse.from(authorize());
  }

  @SuppressWarnings("unused")
  public AuthnetResponse authorize() {

  try {

    InetAddress addr = null;
    String tmpX;

    // A new buffer per call keeps parameters from an earlier transaction out of this one.
    ReqBuff = new StringBuffer();

    // the last argument is false only for the first param, which gets no leading '&'
    addReqParam("x_ADC_Delim_Data","TRUE", false);
    // These fixed values are sent on every request regardless of payment method and ahead of all
    // caller-supplied fields.
    addReqParam("x_Delim_Char","|",true);
    addReqParam("x_ADC_URL","FALSE",true);
    addReqParam("x_Version","3.1",true);
    addReqParam("x_Login",fLogin,true);
    addReqParam("x_Password",fPassword,true);
    addReqParam("x_Amount",fAmount,true);
    addReqParam("x_Test_Request",fTest_req,true);
    addReqParam("x_Card_Num",fCc,true);
    addReqParam("x_Trans_ID",fTransID,true);
    addReqParam("x_Method",getPaymentMethod(),true);
    addReqParam("x_Exp_Date",fExp,true);
    addReqParam("x_Card_Code",getCardVerificationValue(),true);
    addReqParam("x_Invoice_Num",fInvoice,true);
    addReqParam("x_Cust_ID",fCustomerID,true);
    addReqParam("x_First_Name",fFname,true);
    addReqParam("x_Last_Name",fLname,true);
    addReqParam("x_Description",fDesc,true);

    addReqParam("x_Type",fType,true);
    addReqParam("x_Address",fAddress,true);
    addReqParam("x_Email",fEmail,true);
    addReqParam("x_EmailMerchant",fEmailMerchant,true);
    addReqParam("x_EmailCustomer",fEmailCustomer,true);
    addReqParam("x_Company",fCompany,true);


    addReqParam("x_City",fCity,true);
    addReqParam("x_State",fState,true);
    addReqParam("x_Zip",fZip,true);
    addReqParam("x_Country",fCountry,true);

    addReqParam("x_Phone",fPhone,true);
    addReqParam("x_Fax",fFax,true);

    addReqParam("x_Ship_To_First_Name",fShipFirstName,true);
    addReqParam("x_Ship_To_Last_Name",fShipLastName,true);
    addReqParam("x_Ship_To_Company",fShipCompany,true);
    addReqParam("x_Ship_To_Address",fShipAddress,true);
    addReqParam("x_Ship_To_City",fShipCity,true);
    addReqParam("x_Ship_To_State",fShipState,true);
    addReqParam("x_Ship_To_Zip",fShipZip,true);
    addReqParam("x_Ship_To_Country",fShipCountry,true);

    addReqParam("x_Tax",fTax,true);
    addReqParam("x_Duty",fDuty,true);
    addReqParam("x_Freight",fFreight,true);
    addReqParam("x_Tax_Exempt",fTaxExempt,true);
    addReqParam("x_PO_Num",fPONum,true);

    // eCheck-only fields; if getPaymentMethod() returns null, equals throws and the catch below
    // turns that into an error response.
    if (getPaymentMethod().equals(METHOD_ECHECK))
    {
        try {
		// A failed local-host lookup leaves addr null, so x_Customer_IP is simply omitted rather
		// than aborting the request.
		addr = InetAddress.getLocalHost();
	} catch (UnknownHostException ue) {
		;
	}
	if (addr != null)
	    addReqParam("x_Customer_IP",addr.getHostAddress(),true);

	addReqParam("x_Bank_ABA_Code",fABA,true);
	addReqParam("x_Bank_Acct_Num",fBankAcct,true);
	addReqParam("x_Bank_Acct_Type",fBankAcctType,true);
	addReqParam("x_Bank_Name",fBankName,true);
        // Without an explicit account name, the first and last names joined by a space are used,
        // e.g. "Jane" and "Doe" give "Jane Doe".
        tmpX = getNameOnAccount();
        if (tmpX == null) {
            tmpX = getFirstName() + " ";
            tmpX += getLastName();
        }
        addReqParam("x_Bank_Acct_Name",tmpX,true);
        // The extra parameter with the X_ prefix wins over the one without; failing both, any
        // non-null fCompany (even an empty string) gives "B", otherwise "I".
        tmpX = getExtraParameter("X_Customer_Organization_Type");
        if (tmpX == null)
            tmpX = getExtraParameter("Customer_Organization_Type");
        if (tmpX == null) {
            if (fCompany != null)
                tmpX = "B";
            else
                tmpX = "I";
        }
	addReqParam("x_Customer_Organization_Type", tmpX, true);

        String drivers_license,drivers_license_state;

        drivers_license = getDriversLicense();
        drivers_license_state = getDriversLicState();

        // With no license state but a license number, the state is inferred from the number's
        // first two characters when they are a listed abbreviation. Example: "CA1234567" sends
        // state "CA" and number "1234567". "C12" gives "C1", which is not listed, so the state
        // stays empty. A number of two characters or fewer is tested as "*", which never matches.
        // The inferred state keeps the case it was typed in.
        if (isNullOrZeroLengthString(drivers_license_state) &&  (! isNullOrZeroLengthString(drivers_license) ))
        {
            if (drivers_license.length() > 2)
                tmpX = drivers_license.substring(0,2);
            else
                tmpX = "*";
            if (isStateAbbreviation(tmpX))
            {
                FMPluginBroker.debug(this,"Extracting first two chars of Drivers License # to send as DL-State.");
                drivers_license_state = tmpX;
                drivers_license = drivers_license.substring(2);
            }
            else
                drivers_license_state = "";
        }
	// A null SSN becomes "" before makeNumeric; if the result is empty, addReqParam leaves the
	// field out.
	addReqParam("x_Customer_Tax_ID",makeNumeric(getEmptyStringIfNull(getSsNumber())),true);
	if (! isNullOrZeroLengthString(drivers_license) )
            addReqParam("x_Drivers_License_Num",drivers_license,true);
	if (! isNullOrZeroLengthString(drivers_license_state))
            addReqParam("x_Drivers_License_State",drivers_license_state,true);
	if (! isNullOrZeroLengthString(getDateOfBirth()))
            addReqParam("x_Drivers_License_DOB",getDateOfBirth(),true);
     }

  } catch (Exception e) {
      // Any failure while building the request is returned as a synthetic comma-separated reply
      // carrying the exception message, so callers never see the exception itself.
      String s = "3,0,-1,Error while creating Authnet URL:"+e.getMessage()+"0,0,0";
      System.out.println(s);
      return (new AuthnetResponse(s));
    }

    StringBuffer out = new StringBuffer();

    try {
	String authnetServerReferer = null;
	authnetServerReferer = getAuthnetRefererURL();
        // A blank referer is turned into null so processTransaction writes no Referer header at
        // all.
        if (authnetServerReferer != null) {
            if (authnetServerReferer.trim().length() == 0)
                authnetServerReferer = null;
        }
        // The request string is built completely before any connection is opened; port 443 is
        // fixed here.
        AuthnetResponse response = new AuthnetResponse(processTransaction(getGatewayHost(),443,getGatewayFilepath(),ReqBuff.toString(),authnetServerReferer));
        return response;
        
    } catch (Exception e) {
            System.out.println(e);
	    return new AuthnetResponse("3,0,-1,Exception thrown" + e.getMessage() +"0,0,0");
    }
  }


    /*****************************************************************************
     * Posts the request string to the gateway over SSL.
     *
     * @return String - the response body without HTTP headers, or an error message
     *	if nothing could be read.
     */
    private String processTransaction(String host,
		int port,
		String gatewayURL,
		String postString,
		String refererURL
		)
	throws IOException {

	com.synonex.ecomm.PaymentResponse responseToDeliver = null;
	InputStream istream = null;
	BufferedWriter out = null;
	InputStreamReader in  = null;
	SSLSocket sslSocket  = null;
	// A fresh client context is created for every request; nothing is shared between connections.
	SSLContext sslContext = new SSLClientContext();

	// open an SSL socket to the gateway
        StringBuffer response = new StringBuffer();
	try {
            sslSocket = new SSLSocket(host,port, sslContext);
	    // get the inputstream to read the response
	    istream = sslSocket.getInputStream();

	    // get the outputstream and write the request out
	    OutputStream output = sslSocket.getOutputStream();
	    // The request has no keep-alive header under HTTP/1.0, so the server ends the stream after
	    // replying, and the read loop below relies on that end of stream to finish.
	    // String.getBytes uses the platform default charset.
	    output.write(("POST " + gatewayURL +" HTTP/1.0\r\n" +
		"Host: " + host +
		"\r\n" +
		(refererURL == null? "" : "Referer: "+refererURL +"\r\n") +
		"Content-Length: " + postString.length() +
		"\r\n\r\n"+ postString).getBytes());
	    output.flush();
            in = new InputStreamReader(istream);
            char buf[] = new char[1024];
            int count=0;
	    int offset=0;
	    try {
		String param = null;
		// Reads in chunks of up to 1024 characters until end of stream, logging each chunk
		// unmasked in debug mode.
		while ((count=in.read(buf,0,buf.length)) != -1) {
                    FMPluginBroker.debug(this,">>"+new String(buf,0,count));
		    response.append(new String(buf,0,count));
		    }
	    } catch (SocketException io) {
                if (! io.getMessage().toLowerCase().endsWith("closed")) {
                    System.out.println("Read exception");
                    io.printStackTrace();
                }
	    } catch (IOException ioe) {
	    	// For other read errors, the message is returned only if nothing arrived; partial data
	    	// still goes through stripHeaders.
	    	if (response.length() == 0) {
                    System.out.println(ioe.getMessage());
                    return ioe.getMessage();
                }
	    }

	    return stripHeaders(response.toString());

	} catch (IOException ioe) {
	    // don't report an exception about the connection being closed
            if (! ioe.getMessage().toLowerCase().endsWith("closed connection")) {
                System.out.println(ioe.getMessage());
            }
	    // A failed connect or write returns whatever was read, usually empty, without stripping
	    // headers.
	    return response.toString();
	} finally {
	    // The socket is closed on every path, and errors during close are ignored.
	    try { if (sslSocket != null) sslSocket.close(); } catch (IOException ioe) { }
	}
    }

    /**
     * Returns the text after the first CRLF CRLF, or the input unchanged if there is none.
     * Example: in "H\r\n\r\nbody", the first \r at i=1 sets cr and i skips the \n; at i=3 cr is
     * set, so "body" is returned. Any other character clears cr, so "\r\nX\r\n" does not count as
     * a blank line.
     */
    private String stripHeaders(String httpResponse) {
	StringReader reader = null;
	if (httpResponse == null || httpResponse.length()==0)
	    return httpResponse;

	char[] b = httpResponse.toCharArray();
	int len = b.length - 1;
	boolean cr = false;
	for (int i=0; i < len ; i++) {
            if (b[i] == '\r' && b[i+1] == '\n') {
                if (cr) {    // found 2 CRLFs in a row
                    // Here len is b.length-1, so the count equals b.length-(i+2), which is
                    // everything after the second \n.
                    return new String(b,i+2,len-i-1);
		} else {
		    cr = true;
                    i++;
                }
            } else {
            	cr = false;
            }
        }
	return httpResponse;
    }

    /*****************************************************************************
     * Sends a GET request for the given path to the gateway over SSL.
     *
     * @return String - the response body without HTTP headers, or an error message
     *	if nothing could be read.
     */
    private String doENGetURL(String host,
		  int port,
		  String gatewayURL
		)
		throws IOException {

	com.synonex.ecomm.PaymentResponse responseToDeliver = null;
	InputStream istream = null;
	BufferedWriter out = null;
	InputStreamReader in  = null;
	SSLSocket sslSocket  = null;
	SSLContext sslContext = new SSLClientContext();

	// open an SSL socket to the gateway
        StringBuffer response = new StringBuffer();
	try {
            sslSocket = new SSLSocket(host,port, sslContext);

	    // get the inputstream to read the response
	    istream = sslSocket.getInputStream();

	    // get the outputstream and write the request out
	    OutputStream output = sslSocket.getOutputStream();
		String referer = getAuthnetRefererURL();
	    // A GET has no body and so no Content-Length; the header lines end with an empty line.
	    output.write(("GET " + gatewayURL + " HTTP/1.0\r\nHost: " + host +
	    	(referer == null ? "" : "\r\nReferer: " + referer) + "\r\n\r\n").getBytes());
	    output.flush();
            in = new InputStreamReader(istream);
            char buf[] = new char[1024];
            int count=0;
	    int offset=0;
	    try {
            String param = null;
		while ((count=in.read(buf,0,buf.length)) != -1) {
                    FMPluginBroker.debug(this,"Authnet Response Data: "+new String(buf,0,count));
                    response.append(new String(buf,0,count));
		    }
	    } catch (SocketException io) {
                if (! io.getMessage().toLowerCase().endsWith("closed")) {
                    System.out.println("Read exception");
                    io.printStackTrace();
                }
	    } catch (IOException ioe) {

	    // As in processTransaction, a read error yields its message only when no data was
	    // received.
	    if (response.length() == 0) {
                System.out.println(ioe.getMessage());
                return ioe.getMessage();
            }
	    }
	    try {
		    sslSocket.close();
	    } catch (IOException ioe) {
	    }
	    return stripHeaders(response.toString());
	} catch (IOException ioe) {
	    // don't report an exception about the connection being closed
	    if (! ioe.getMessage().toLowerCase().endsWith("closed connection")) {
                System.out.println(ioe.getMessage());
            }
	    return response.toString();
	}
    }

  /**
   * Holds the values unmasked, unlike the debug log.
   */
  public String getRequestString() {
    if (ReqBuff != null)
        return ReqBuff.toString();
    return "";
  }

    /**
     * Prints each classpath entry on its own line, splitting on ':' only.
     */
    private final void dumpClasspath()
    {
        String cp = System.getProperty("java.class.path");
        StringTokenizer st = new StringTokenizer(cp,":");
        while (st.hasMoreTokens()) {
            System.out.println(st.nextToken());
        }
    }
    public String toString() {
        return "Authnet";
    }
    /**
     * Checks membership, case-insensitively, against a colon-terminated list. Appending ':' means
     * the two-character codes authorize passes can match only a whole entry, and "*" never
     * matches.
     */
    private boolean isStateAbbreviation(String state)
    {
        if (state == null)
            return false;
        String us = state.toUpperCase();
        if ( "AL:AK:AS:AZ:AR:CA:CO:CT:DE:DC:FM:FL:GA:GU:HI:ID:IL:IN:IA:KS:KY:LA:ME:MH:MD:MA:MI:MN:MS:MO:MT:NE:NV:NH:NJ:NM:NY:NC:ND:MP:OH:OK:OR:PW:PA:PR:RI:SC:SD:TN:TX:UT:VT:VI:VA:WA:WV:WI:WY:AE:AA:AE:AE:AE:AP:".indexOf(us+":") >= 0)
            return true;
        return false;
    }
 }
