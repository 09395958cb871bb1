/*
 * Sends a payment transaction to the Authorize.Net gateway as a form-encoded HTTP POST over a TLS
 * socket, and wraps the reply in an AuthnetResponse. sendTransaction builds the request body in
 * the requestBuffer field by calling appendParam once per inherited order field. It adds bank, IP
 * and driver's-license fields only for the e-check method. It then hands the body to postRequest,
 * which writes the request, reads the whole reply and strips the HTTP headers with extractBody.
 * run and execute both lead to sendTransaction, so the class can run on its own thread or be
 * called directly, and any failure comes back as an error-shaped response rather than an
 * exception.
 */
package com.synonex.ecomm;

import com.synonex.fm.FMPluginBroker;

import iaik.security.ssl.CipherSuite;
import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.SSLContext;
import iaik.security.ssl.SSLSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

public class AuthnetProcessor extends PaymentGateway2 implements Runnable {

    protected String gatewayUrl = "https://secure.authorize.net/gateway/transact.dll";
    /**
     * These host and path values are what getHost and getPath return, and sendTransaction posts to
     * them on port 443; because the getters are protected, a subclass can override them to post
     * elsewhere.
     */
    protected String gatewayHost = "secure.authorize.net";
    protected String gatewayPath = "/gateway/transact.dll";

    protected URL gatewayUrlObject;
    /**
     * Replaced by a new buffer at the start of each sendTransaction call, so it holds only the
     * most recent request body, which getRequestBody reads.
     */
    protected StringBuffer requestBuffer = null;

    protected String getHost() {
        return gatewayHost;
    }
    protected String getPath() {
        return gatewayPath;
    }

    /**
     * Appends name=value with the value URL-encoded, prefixed by '&' unless first is true; a null
     * or empty value adds nothing, so absent optional fields drop out of the request. For example,
     * appendParam("x_Amount", "10.00", false) adds "&x_Amount=10.00".
     */
    private void appendParam(String name, String value, boolean first) {

        if (value != null && !value.equals("")) {
            String data = (first)? "" : "&";

            data += name + "=" + URLEncoder.encode(value);
            requestBuffer.append(data);

            // In debug mode each appended field is logged, but card number, card code, password,
            // bank account and tax ID are shown as fixed masks instead of their values.
            if (FMPluginBroker._debug) {
                String maskedValue = value;
                if (name.equalsIgnoreCase("x_Card_Num")) {
                    maskedValue = "XXXX-XXXX-XXXX-XXXX";
                }
                if (name.equalsIgnoreCase("x_Card_Code")) {
                    maskedValue = "XXX";
                }
                if (name.equalsIgnoreCase("x_Password")) {
                    maskedValue = "PASSXXXX";
                }
                if (name.equalsIgnoreCase("x_Bank_Acct_Num")) {
                    maskedValue = "XXXX-XXXX";
                }
                if (name.equalsIgnoreCase("x_Customer_Tax_ID")) {
                    maskedValue = "XXX-XX-XXXX";
                }
                FMPluginBroker.debug(this, name + "=" + maskedValue);
            }
        }
	}

    public void run() {
        sendTransaction();
    }

    public GatewayResponse execute() {
        return sendTransaction();
    }

    public AuthnetResponse sendTransaction() {

        try {
            // x_ADC_Delim_Data must stay first because it is the only field appended with
            // first=true, and so the only one without a leading '&'.
            requestBuffer = new StringBuffer();
            appendParam("x_ADC_Delim_Data", "TRUE", true);
            // These fixed fields set the delimited reply format, the '|' separator and protocol
            // version 3.1 on every request.
            appendParam("x_Delim_Char", "|", false);
            appendParam("x_ADC_URL", "FALSE", false);
            appendParam("x_Version", "3.1", false);
            appendParam("x_Login", login, false);
            // The transaction key travels under the x_Password name, which is why appendParam
            // masks that name in debug output.
            appendParam("x_Password", transactionKey, false);
            appendParam("x_Amount", finalPrice, false);
            appendParam("x_Test_Request", testMode, false);
            appendParam("x_Card_Num", creditCardNumber, false);
            appendParam("x_Trans_ID", transactionId, false);

            appendParam("x_Method", getPaymentMethod(), false);
            appendParam("x_Exp_Date", expiryDate, false);
            appendParam("x_Card_Code", getCardVerificationValue(), false);

            appendParam("x_Invoice_Num", invoiceNumber, false);

            appendParam("x_Cust_ID", this.customerId, false);
            appendParam("x_First_Name", firstName, false);
            appendParam("x_Last_Name", lastName, false);
            appendParam("x_Description", description, false);
            appendParam("x_Type", transactionType, false);

            appendParam("x_Address", address, false);
            appendParam("x_Email", email, false);
            appendParam("x_EmailMerchant", merchantEmail, false);
            appendParam("x_EmailCustomer", customerEmail, false);
            appendParam("x_Company", companyName, false);
            appendParam("x_City", city, false);
            appendParam("x_State", billToState, false);
            appendParam("x_Zip", zip, false);
            appendParam("x_Country", country, false);
            appendParam("x_Phone", phone, false);
            appendParam("x_Fax", fax, false);
            appendParam("x_Ship_To_First_Name", shipToFirstName, false);
            appendParam("x_Ship_To_Last_Name", shipToLastName, false);
            appendParam("x_Ship_To_Company", shipToCompany, false);
            appendParam("x_Ship_To_Address", shipToAddress, false);
            appendParam("x_Ship_To_City", shipToCity, false);
            appendParam("x_Ship_To_State", shipToState, false);
            appendParam("x_Ship_To_Zip", shipToZip, false);
            appendParam("x_Ship_To_Country", shipToCountry, false);
            appendParam("x_Tax", tax, false);
            appendParam("x_Duty", duty, false);
            appendParam("x_Freight", freight, false);
            appendParam("x_Tax_Exempt", taxExempt, false);
            appendParam("x_PO_Num", poNumber, false);

            // getPaymentMethod() must not return null here, since equals would throw and the outer
            // catch would turn that into an error response.
            if (getPaymentMethod().equals(ECHECK_METHOD)) {

                // The address sent is that of the host running this code; if the lookup fails it
                // stays null and appendParam leaves x_Customer_IP out.
                InetAddress address = null;
                try {
                    address = InetAddress.getLocalHost();
                } catch (UnknownHostException ex) {
                    // PASS
                }
                String user_ipaddr = null;
                if (address != null) {
                    user_ipaddr = address.getHostAddress();
                }

                appendParam("x_Customer_IP", user_ipaddr, false);
                appendParam("x_Bank_ABA_Code", bankABACode, false);
                appendParam("x_Bank_Acct_Num", bankAccount, false);
                appendParam("x_Bank_Acct_Type", bankAccountType, false);
                appendParam("x_Bank_Name", bankName, false);

                // Without a name on the check, the account name is first and last name joined by a
                // space, e.g. "A" and "B" give "A B".
                String ba_name = getNameOnCheck();
                if (ba_name == null) {
                    ba_name = getFirstName() + " " + getLastName();
                }

                appendParam("x_Bank_Acct_Name", ba_name, false);

                // The organization type comes from the X_-prefixed parameter, then the unprefixed
                // one, and otherwise defaults to "B" when companyName is non-null and "I" when it
                // is null.
                String orgType = getParameter("X_Customer_Organization_Type");
                if (orgType == null) {
                    orgType = getParameter("Customer_Organization_Type");
                }
                if (orgType == null) {
                    orgType = (companyName != null)? "B" : "I";
                }
                appendParam("x_Customer_Organization_Type", orgType, false);

                String dl = getDriversLicense();
                String st = getDriversLicenseState();

				// With no license state but a license number, a two-letter prefix that
				// isValidState accepts is split off as the state, so "CA1234" gives state "CA" and
				// number "1234". A number of two characters or fewer gets the prefix "*", which
				// never matches. A failed match leaves the number whole and the state empty.
				if (isEmpty(st) && !isEmpty(dl)) {
					String prefix = (dl.length() > 2)? dl.substring(0, 2) : "*";
					if (isValidState(prefix)) {
						FMPluginBroker.debug(this, "Extracting first two chars of Drivers License # to send as DL-State.");
						st = prefix;
                        dl = dl.substring(2);
					}
					else {
						st = "";
					}
				}

                // The tax ID goes through nullToEmpty and stripNonDigits before sending, and an
                // empty result is skipped by appendParam.
                appendParam("x_Customer_Tax_ID", stripNonDigits(nullToEmpty(getSsNumber())), false);
                if (!isEmpty(dl)) appendParam("x_Drivers_License_Num", dl, false);
                if (!isEmpty(st)) appendParam("x_Drivers_License_State", st, false);
                if (!isEmpty(getDateOfBirth())) {
                    appendParam("x_Drivers_License_DOB", getDateOfBirth(), false);
                }
            }

        }
        catch (Exception ex) {
            // A failure while building the request returns this error string as the response and
            // sends nothing.
            String err = "3,0,-1,Error while creating Authnet URL:" + ex.getMessage() + "0,0,0";
            System.out.println(err);
            return new AuthnetResponse(err);
        }

        String response = null;

        try {
			String ref = getReferrerUrl();

			// A blank referrer URL is treated as absent, so no Referer header is sent.
			if (ref != null && ref.trim().length() == 0) {
				ref = null;
			}

            // The reply body, with headers stripped, becomes the AuthnetResponse; a failed connect
            // or write is caught below and also returned as an error response.
            response = postRequest(
                getHost(),
                443,
                getPath(),
                requestBuffer.toString(),
				ref
            );
        }
        catch (Exception ex) {
            System.out.println(ex);
            return new AuthnetResponse("3,0,-1,Exception thrown" + ex.getMessage() + "0,0,0");
        }

        return new AuthnetResponse(response);
    }

    /**
     * Opens a TLS socket restricted to two RSA AES-CBC-SHA cipher suites, writes an HTTP/1.0 POST
     * with the Host, an optional Referer and Content-Length set to params.length(), then reads
     * until the server closes the stream.
     */
    private String postRequest(String host, int port, String path, String params, String referer) throws IOException {

		SSLContext ctx = null;
		SSLSocket sslSocket = null;

        ctx = new SSLClientContext();
        ctx.setEnabledCipherSuites(new CipherSuite[] {
            CipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA,
    	    CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA
        });

		StringBuffer response = new StringBuffer();
		InputStream in = null;

		try {
            sslSocket = new SSLSocket(host, port, ctx);

				in = sslSocket.getInputStream();

				OutputStream out = sslSocket.getOutputStream();
				out.write(
				   ("POST " + path + " HTTP/1.0\r\n" +
					"Host: " + host + "\r\n" +
					((referer == null)? "" : "Referer: " + referer + "\r\n") +
					"Content-Length: " + params.length() + "\r\n\r\n" + params
				   ).getBytes()
				);
				out.flush();

				InputStreamReader din = new InputStreamReader(in);
				char buf[] = new char[1024];

				int len = 0;
				try {
					// Reads the reply in 1024-character chunks until end of stream, logging and
					// appending each chunk.
					while ((len = din.read(buf, 0, buf.length)) != -1) {
						FMPluginBroker.debug(this, ">>" + new String(buf, 0, len));
                        response.append(new String(buf, 0, len));
					}
				}
				catch (SocketException ex) {
					// A socket error whose message ends in "closed" is taken as the normal end of
					// the reply and not reported; whatever was read is still parsed.
					if (!ex.getMessage().toLowerCase().endsWith("closed")) {
						System.out.println("Read exception");
						ex.printStackTrace();
					}
				}
				catch (IOException ex) {
					// A read error after some data arrived keeps the partial reply; if nothing was
					// read, the exception message itself is returned as the response text.
					if (response.length() == 0) {
						System.out.println(ex.getMessage());
                        return ex.getMessage();
					}
				}

			    return extractBody(response.toString());

		}
		catch (IOException ex) {
			if (!ex.getMessage().toLowerCase().endsWith("closed connection")) {
				System.out.println(ex.getMessage());
			}

            // A failed connect or write reaches the caller, which makes it an error response.
            throw ex;
		}
		finally {
			// The socket is closed on every exit path, including the early return of an error
			// message.
			if (sslSocket != null) try { sslSocket.close(); } catch (IOException ex) {}
		}
	}

    /**
     * Returns the text after the first blank line (CRLF CRLF) that ends the HTTP headers. For "H:
     * v\r\n\r\nBODY" the second CRLF starts at i=6, so the body starts at 8 with length last - i -
     * 1 = 11 - 6 - 1 = 4. Null or empty input, or input with no blank line, comes back unchanged.
     */
    private String extractBody(String s) {
        char[] arr = null;

        if (s == null || s.length() == 0) return s;

        arr = s.toCharArray();

        int len = arr.length;
        int last = len - 1;
        boolean eol = false;

        for (int i=0; i < last; i++) {

            if (arr[i] == '\r' && arr[i + 1] == '\n') {
                if (eol) {
                    // Found double EOL, i.e. empty line that separates HEADER from BODY
                    return new String(arr, i + 2, last - i - 1);
                }
                eol = true;
                i++; // skip inner eol
            }
            else {
                // Any other character resets eol, so only two CRLF pairs in a row count as the
                // header separator.
                eol = false;
            }
        }

        return s;
    }

    private String getRequest(String host, int port, String path) throws IOException {

		SSLContext ctx = null;
		SSLSocket sslSocket = null;

        ctx = new SSLClientContext();
        ctx.setEnabledCipherSuites(new CipherSuite[] {
            CipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA,
    	    CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA
        });

		StringBuffer response = new StringBuffer();
		InputStream in = null;

		try {
            sslSocket = new SSLSocket(host, port, ctx);

			in = sslSocket.getInputStream();

			OutputStream out = sslSocket.getOutputStream();

            String ref = getReferrerUrl();
			out.write(
                ("GET " + path + " HTTP/1.0\r\n" +
                "Host: " + host + ((ref == null)? "" : "\r\nReferer: " + ref) + "\r\n\r\n"
               ).getBytes()
            );
            out.flush();

			InputStreamReader din = new InputStreamReader(in);
			char buf[] = new char[1024];

			int len = 0;
			try {
                while ((len = din.read(buf, 0, buf.length)) != -1) {
                    FMPluginBroker.debug(this, "Authnet Response Data: " + new String(buf, 0, len));
                    response.append(new String(buf, 0, len));
                }
			}
			catch (SocketException ex) {
				if (!ex.getMessage().toLowerCase().endsWith("closed")) {
					System.out.println("Read exception");
					ex.printStackTrace();
				}
			}
			catch (IOException ex) {
				if (response.length() == 0) {
					System.out.println(ex.getMessage());
                    return ex.getMessage();
				}
			}

			try { sslSocket.close(); } catch (IOException ex) {}

			return extractBody(response.toString());

		}
		catch (IOException ex) {
			if (!ex.getMessage().toLowerCase().endsWith("closed connection")) {
				System.out.println(ex.getMessage());
			}

            return response.toString();
		}
	}

	/**
	 * Returns the body built by the last sendTransaction call, or an empty string if none has run
	 * yet.
	 */
	public String getRequestBody() {
		if (requestBuffer != null)
		{
			return requestBuffer.toString();
		}
		else
		{
			return "";
		}
	}

    private final void printClassPath() {
        String cp = System.getProperty("java.class.path");
        StringTokenizer tok = new StringTokenizer(cp, ":");

        while (tok.hasMoreTokens()) {
            System.out.println(tok.nextToken());
        }

    }

    public String toString() {
        return "Authnet";
    }

    /**
     * Checks a code, ignoring case, against a colon-separated list of US state and territory codes
     * and returns false for null. Because entries are two letters followed by a colon, a
     * two-character probe plus ":" can only match a whole entry.
     */
    private boolean isValidState(String s) {
        if (s == null) return false;

        s = s.toUpperCase();

        String states =
            "AL:AK:AS:AZ:AR:CA:CO:CT:DE:DC:FM:FL:GA:GU:HI:ID:IL:IN:IA:KS:KY:LA:ME:MH:MD:MA:MI:MN:" +
            "MS:MO:MT:NE:NV:NH:NJ:NM:NY:NC:ND:MP:OH:OK:OR:PW:PA:PR:RI:SC:SD:TN:TX:UT:VT:VI:VA:WA:" +
            "WV:WI:WY:AE:AA:AE:AE:AE:AP:";

        return states.indexOf(s + ":") != -1;
    }
} // endclass
