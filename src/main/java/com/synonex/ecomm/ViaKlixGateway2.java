/*
 * Sends a credit card transaction to the ViaKlix gateway over TLS and wraps the reply in a
 * ViaKlixResponse. processTransaction resets the shared buffer and checks the merchant ID and
 * password. It then adds each non-empty field through appendField as URL-encoded name=value pairs
 * joined by '&'. postRequest writes a raw HTTP/1.0 POST over an IAIK SSL socket, reads until the
 * stream ends, and keeps only the body through parseResponseBody. Setup failures and exceptions
 * from the network call are turned into ssl_result=2 text by errorResponse, so each return path
 * yields a ViaKlixResponse.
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
import java.net.SocketException;
import java.net.URLEncoder;

/**
 * ViaKlix EPN PaymentGateway2 Interface.
 *
 */
public class ViaKlixGateway2 extends PaymentGateway2 implements Runnable {

    /**
     * Gateway endpoint; processTransaction reads host and path through getHost and getPath, and
     * reads port directly.
     */
    private String host = "www2.viaklix.com";
    private String path = "/process.asp";
    private int port = 443;

    /**
     * Request body under construction. It is replaced with a new buffer at the start of each
     * processTransaction call and appendField writes into it, so appendField only works after that
     * reset.
     */
    protected StringBuffer buffer = null;

    protected String getHost() { return host; }

    protected String getPath() { return path; }

    /**
     * Null or empty values are left out entirely. The first field passes ampersand false so the
     * body does not start with '&'; merchant ID "M1" then PIN "P2" give
     * "ssl_merchant_id=M1&ssl_pin=P2".
     */
    private void appendField(String name, String value, boolean ampersand) {
        if (value == null || value.equals("")) return;
        buffer.append((ampersand ? "&" : "") + name + "=" + URLEncoder.encode(value));
        // In debug mode each field is logged, with merchant ID, PIN and CVV shown as XXXX and the
        // card number reduced to its last four digits.
        if (FMPluginBroker._debug) {
              if (name.equals("ssl_merchant_id") || name.equals("ssl_pin") || name.equals("ssl_cvv2cvc2")) {
                  value = "XXXX";
            } else if (name.equals("ssl_card_number")) {
                    value = "XXXX-XXXX-XXXX-" + value.substring(value.length() - 4);
            }
            FMPluginBroker.debug(this, " ==> " + name + " = " + value);
        }
    }



    /**
     * Runs the transaction on a thread; unlike execute, the response is discarded.
     */
    public void run() {
        processTransaction();
    }



    public GatewayResponse execute () {
        return processTransaction();
    }

    /**
     * Only credit cards are accepted. Compared case-insensitively, AUTH_CAPTURE maps to SALE,
     * CREDIT to CREDIT and CAPTURE_ONLY to FORCE. Any other type or method throws, and
     * processTransaction turns that into an error response.
     */
    private String getSslTransactionType() throws PluginException {
        String transactionType = getTransactionType();
        String paymentMethod = getPaymentMethod();
        String transType = "";
        if (paymentMethod.equalsIgnoreCase(CC_METHOD)) {
            if (transactionType.equalsIgnoreCase(AUTH_CAPTURE_TYPE)) {
                transType = "SALE";
            } else if (transactionType.equalsIgnoreCase(CREDIT_TYPE)) {
                transType = "CREDIT";
            } else if (transactionType.equalsIgnoreCase(CAPTURE_ONLY_TYPE)) {
                transType = "FORCE";
            } else {
                throw new PluginException ("INVALID TRANSACTION TYPE: only AUTH_CAPTURE, CREDIT and CAPTURE_ONLY supported.");
            }
        } else {
            throw new PluginException ("INVALID METHOD: Only Credit card transactions supported by ViaKlix");
        }
        return transType;
    }

    public ViaKlixResponse processTransaction() {
        String exp;

        try {
            buffer = new StringBuffer();

            // Both credentials are checked before any field is added; a missing one returns an
            // error response without contacting the gateway.
            if (isEmpty(getMerchantId()))
                return new ViaKlixResponse(errorResponse("Missing Merchant_Id"));
            if (isEmpty(getTransactionKey()))
                return new ViaKlixResponse(errorResponse("Missing Password"));

            appendField("ssl_merchant_id", getMerchantId(), false);
            appendField("ssl_pin", getTransactionKey(), true);
            appendField("ssl_user_id", getLogin(), true);
            appendField("ssl_show_form", "FALSE", true);
            appendField("ssl_result_format", "ASCII", true);

            if (isTestMode()) {
                appendField("ssl_test_mode", "TRUE", true);
            }
            // Expiry is the month followed by the last two digits of the year, so month "07" and
            // year "2026" give "0726".
            exp = getExpiryMonth(getExpiryDate()) + getExpiryYear(getExpiryDate()).substring(2);
            appendField("ssl_amount", formatAmount(getFinalPrice()), true);
            // An empty tax value is sent as 0.0 rather than being left out.
            appendField("ssl_salestax", isEmpty(getTax()) ? "0.0" : getTax(), true);
            appendField("ssl_exp_date", exp, true);
            // Computed here, mid-build, so an unsupported type aborts through the catch below.
            appendField("ssl_transaction_type", getSslTransactionType(), true);
            appendField("ssl_description", getDescription(), true);
            appendField("ssl_customer_code", getCustomerId(), true);
            appendField("ssl_invoice_number", getInvoiceNumber(), true);
            appendField("ssl_company", getCompanyName(), true);
            appendField("ssl_first_name", getFirstName(), true);
            appendField("ssl_last_name", getLastName(), true);
            appendField("ssl_address1", getAddress(), true);
            appendField("ssl_city", getCity(), true);
            appendField("ssl_state", getBillToState(), true);
            appendField("ssl_zip", getZip(), true);
            appendField("ssl_country", getCountry(), true);
            appendField("ssl_phone", getPhone(), true);

            appendField("ssl_email", getEmail(), true);
            appendField("ssl_ship_to_company", getShipToCompany(), true);
            appendField("ssl_ship_to_first_name", getShipToFirstName(), true);
            appendField("ssl_ship_to_last_name", getShipToLastName(), true);
            appendField("ssl_ship_to_address", getShipToAddress(), true);
            appendField("ssl_ship_to_city", getShipToCity(), true);
            appendField("ssl_ship_to_state", getShipToState(), true);
            appendField("ssl_ship_to_zip", getShipToZip(), true);
            appendField("ssl_ship_to_country", getShipToCountry(), true);
            appendField("ssl_avs_address", getAddress(), true);
            appendField("ssl_avs_zip", getZip(), true);

            // A verification value adds the ssl_cvv2 flag set to "present" along with the value
            // itself.
            if (!isEmpty(getCardVerificationValue())){
                appendField("ssl_cvv2", "present", true);
                appendField("ssl_cvv2cvc2", getCardVerificationValue(), true);
            }
            appendField("ssl_card_number", getCreditCardNumber(), true);

            FMPluginBroker.debug(this,"Contacting ViaKlix Network... " + getHost() + ":" + port + "; Timeout = " + getTimeout());

        }
        catch (Exception e) {
            // Setup failures are printed and returned as an ssl_result=2 reply instead of being
            // thrown.
            String error = errorResponse("Error while creating ViaKlix Transaction:" + e.getMessage());
            System.out.println(error);
            return new ViaKlixResponse(error);
        }

        try {
            // Sends the buffer built above; any exception from the network call becomes an error
            // response whose message starts with "Exception thrown".
            return new ViaKlixResponse (postRequest(getHost(), port, getPath(), buffer.toString()));
        }
        catch (Exception e) {
            System.out.println(e);
            return new ViaKlixResponse(errorResponse("Exception thrown" +
                e.getMessage()));
        }
    }

    /**
     * Returns an empty string if connecting or writing fails. It returns the exception message if
     * reading fails before any data arrives, and otherwise the body text extracted by
     * parseResponseBody.
     */
    private String postRequest (String host, int port, String path, String data) throws IOException
    {
        SSLSocket socket = null;
        InputStreamReader reader = null;
        InputStream is = null;
        OutputStream os = null;
        String header = null;
        StringBuffer response = new StringBuffer();

        SSLContext context = new SSLClientContext();
        // Limits the client context to these two RSA AES-CBC suites.
        CipherSuite[] ciphers = {
            CipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA,
            CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA
        };

        // enable only these cipher suites
        context.setEnabledCipherSuites(ciphers);
        try {
	        socket = new SSLSocket(host, port, context);
            is = socket.getInputStream();
            os = socket.getOutputStream();

            // HTTP/1.0 has the server close the connection after replying, which ends the read
            // loop below.
            header = "POST " + path + " HTTP/1.0\r\nHost: " + host + "\r\n" +
	            "Content-type: application/x-www-form-urlencoded\r\n" +
	            "Content-Length: " + data.length() + "\r\n\r\n";

            os.write((header + data).getBytes());
            os.flush();
            reader = new InputStreamReader(is);
        }
        catch (IOException se) {
            if (!se.getMessage().toLowerCase().endsWith("closed connection"))
                System.out.println(se.getMessage());
            return response.toString();
        }
        // read reply
        char[] cache = new char[1024];
        int count = 0;
        try {
	        // Reads in 1024-char chunks until end of stream.
	        while (  (count = reader.read(cache, 0, cache.length))!= -1 ) {
	            response.append(new String(cache, 0, count));
	        }
	    }
	    catch (SocketException se) {
	         // A SocketException whose message ends in "closed" is treated as the normal end of
	         // the reply and is not logged. In both cases the data read so far is kept and parsed.
	         if ( ! se.getMessage().toLowerCase().endsWith("closed") ) {
	            System.out.println("Read exception");
	            se.printStackTrace();
		}
	
	    }
	    catch (IOException ie) {
	        // capture the part which we already have read
	        if (response.length() == 0) {
	            System.out.println(ie.getMessage());
	            // With nothing read, the exception message itself becomes the reply text;
	            // otherwise the partial data falls through and is parsed like a complete reply.
	            return ie.getMessage();
	        }
	    }
	    // close quietly
	    try { socket.close(); } catch (IOException ie) { /*skip*/ }

	    // Strips the HTTP status line and headers, leaving the gateway's body.
	    return parseResponseBody(response.toString());
    }

    /**
     * Parse ViaKlix data and return just the response text.
     * @param responseText The whole response from ViaKlix
     * @return String Parsed Response Text from ViaKlix
     */
    private String parseResponseBody(String responseText) {
        // Null or empty input is returned unchanged.
        if (responseText == null || responseText.length() == 0) {
            return responseText;
        }
        char[] chars = responseText.toCharArray();
        int termCount = 0;
        // termCount counts consecutive CRLF pairs, and the second in a row marks the blank line
        // after the headers. For "H\r\n\r\nbody" (length 9, last 8), CRLFs at 1 and 3 trigger the
        // return at i=3 with offset 5 and count 4, giving "body".
        for (int i = 0, last  = chars.length - 1; i < last; i++) {
            if (chars[i] == '\r' && chars[i+1] == '\n') {
                if (termCount != 0) {
                    return new String(chars, i+2, last-i-1);
                }
                termCount++;
                i++;
            }
            else {
                termCount = 0;
            }
        }
        // Without a blank line the whole text is returned.
        return responseText;
    }


    /**
     * Builds two CRLF-terminated lines, ssl_result=2 and ssl_result_message with the given text.
     * processTransaction passes this text to ViaKlixResponse the same way as a gateway reply.
     */
    private String errorResponse(String response) {
        String errorResponse = "";
        errorResponse += "ssl_result=2\r\n";
        errorResponse += "ssl_result_message=" + response + "\r\n";

        return errorResponse;
    }

    public String toString()
    {
        return "ViaKlix";
    }
}
