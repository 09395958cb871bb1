/*
 * Sends one card payment to a remote payment server by building a URL-encoded form body and
 * posting it as raw HTTP/1.0 over an IAIK SSL socket, then wraps the reply in an
 * EMattersResponse2. submitPayment reads the transaction data held by the PaymentGateway2 base and
 * fills the shared requestBody buffer through appendField. It passes the finished text to
 * sendOverSsl, which strips the HTTP headers with extractResponseBody. Failures are turned into a
 * synthetic reply by buildErrorResult, code -1 while building and -2 while sending, so callers get
 * a response object instead of an exception.
 */
package com.synonex.ecomm;

import com.synonex.fm.FMPluginBroker;

import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.SSLContext;
import iaik.security.ssl.SSLSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Submits a payment via eMatters' ePayment server.
 */
public class EMattersGateway extends com.synonex.ecomm.PaymentGateway2 implements Runnable {

    protected String eMattersUrl = "https://merchant.ematters.com.au/cmaonline.nsf/ePayForm?OpenForm&amp;Seq=1";

    /**
     * Host and path are what submitPayment actually connects to, on port 443.
     */
    protected String eMattersHost = "merchant.ematters.com.au";

    protected String eMattersPath = "/cmaonline.nsf/ePayForm/ePayForm?OpenForm&amp;Seq=1";

    protected URL targetUrl;

    /**
     * Rebuilt at the start of each submitPayment and filled by appendField; it is instance state,
     * so two submissions on one object at once would write into the same buffer.
     */
    protected StringBuffer requestBody = null;

    /**
     * Appends name=value, with only the value URL-encoded and preceded by & when append is true; a
     * null or empty value adds nothing, not even the separator. The first call must pass false,
     * else the body would open with &. Example: name Mode, value Test, append true adds
     * &Mode=Test.
     */
    private void appendField(String name, String value, boolean append) {
        if (null != value)

            if (!value.equals(""))
                requestBody.append((new StringBuffer()).append(append ? "&" : "").append(name).append("=").append(URLEncoder.encode(value)).toString());
    }

    /**
     * Runs the Thread.
     */
    public void run() {
        // The response is discarded here; a caller that needs it uses execute or submitPayment
        // directly.
        this.submitPayment();
    }

    public GatewayResponse execute() {
        return submitPayment();
    }

    /**
     * Submit a payment to eMatters. This method is synchronous. It blocks until eMatters responds.
     */
    public EMattersResponse2 submitPayment() {
        String  mode  = null;

        //
        // Build the eMatters request.
        //

        try {
            // A fresh buffer per call, so a repeated submission does not resend the previous
            // fields.
            this.requestBody = new StringBuffer();
            // __Click has a constant non-empty value, so it is always written and is the only
            // field sent without a leading &.
            this.appendField("__Click", "0", false);
            this.appendField("Platform", "PlainText", true);
            this.appendField("ReturnHTTP", "*", true);
            this.appendField("MultiBank", "No", true);
            this.appendField("MerchantID", this.login, true);
            this.appendField("Readers", nullToEmpty(getParameter("Readers")), true);
            this.appendField("FinalPrice", this.getFinalPrice(), true);

            // isTestMode is true for any testMode text other than empty or FALSE in any case.
            if (isTestMode())  mode = "Test";
            else               mode = "Live";

            this.appendField("Mode", mode, true);
            // Both expiry parts come from the same expiryDate; a null or badly formatted date
            // throws there and ends in the -1 error reply below.
            this.appendField("CreditCardExpiryMonth", this.getExpiryMonth(this.getExpiryDate()), true);
            this.appendField("CreditCardExpiryYear", this.getExpiryYear(this.getExpiryDate()), true);
            this.appendField("SendEmail", "No", true);

            this.appendField("UID", this.getInvoiceNumber(), true);

            this.appendField("Bank", nullToEmpty(getParameter("Bank")), true);
            this.appendField("ABN", "", true);
            this.appendField("CompanyName", "", true);

            // Missing names become empty, so with both null ccname is a single space, which is
            // non-empty and is sent as Name=+ after URL encoding.
            String ccname = (new StringBuffer()).append(nullToEmpty(this.getFirstName())).append(" ").append(nullToEmpty(this.getLastName())).toString();
            this.appendField("Name", ccname, true);
            this.appendField("CreditCardHolderName", ccname, true);
            this.appendField("Email", nullToEmpty(this.getEmail()), true);

            // The card number is masked in the debug output.
            String loggedBody = this.requestBody.toString();
            // The number has not been appended yet; the replace only hides it where it also
            // appears in another field's encoded text.
            if (!isEmpty(this.getCreditCardNumber())) {
                loggedBody = loggedBody.replace(this.getCreditCardNumber(), "XXX");
            }
            FMPluginBroker.debug(this, (new StringBuffer()).append(loggedBody).append("CreditCardNumber=XXX").toString());

            // Appended last and after the debug line, so the logged body never contains the real
            // number field.
            this.appendField("CreditCardNumber", this.getCreditCardNumber(), true);
        } catch (Exception e) {
            String message = (new StringBuffer()).append("Error while creating eMatters request:").append(e.getMessage()).toString();
            System.out.println(message);
            // -1 marks a failure while building the request; nothing has been sent.
            return new EMattersResponse2(buildErrorResult(message, "-1"));
        }

        //
        // Send the request directly over an SSL connection to the eMatters server.
        //

        try {
            // -2 marks an exception escaping the send; I/O failures from opening the socket onward
            // are handled inside sendOverSsl instead.
            return new EMattersResponse2(sendOverSsl(this.eMattersHost, 443, this.eMattersPath, this.requestBody.toString(), null));
        } catch (Exception e) {
            System.out.println(e);
            return new EMattersResponse2(buildErrorResult((new StringBuffer()).append("Exception thrown: ").append(e.getMessage()).toString(), "-2"));
        }
    }

    /**
     * Sends a string via POST over an SSL connection (currently using iaik.ssl).
     *
     *  @param domain       server (eg. example.net)
     *  @param port         port (generally 443 for SSL)
     *  @param path         path and file requested (eg. /myform.cgi?query=yes)
     *  @param postdata     the data to send
     *  @param referer      null if none
     */
    private String sendOverSsl (String domain, int port, String path, String postdata, String referer) throws IOException {
        OutputStream os = null;
        InputStream is = null;

        SSLSocket sslsock = null;
        SSLContext sslctx = null;
        StringBuffer result = new StringBuffer();

        sslctx = new SSLClientContext();

        try {
            sslsock = new SSLSocket(domain, port, sslctx);
            is = sslsock.getInputStream();
            os = sslsock.getOutputStream();

            // Content-Length counts chars; the body is URL-encoded and so ASCII, making the char
            // count match the bytes written. HTTP/1.0 lets the server close the connection after
            // its reply, which is what ends the read loop.
            String request = (new StringBuffer()).append("POST ").append(path).append(" HTTP/1.0\r\nHost: ").append(domain).append("\r\n").append(referer == null ? "" : (new StringBuffer()).append("Referer: ").append(referer).append("\r\n").toString()).append("Content-Length: ").append(postdata.length()).append("\r\n\r\n").append(postdata).toString();

            os.write(request.getBytes());
            os.flush();

            InputStreamReader ir = new InputStreamReader(is);
            char[] cbuf = new char[1024];
            int charsRead = 0;

            try {
                // Reads until end of stream, logging each chunk with a >> prefix before keeping
                // it.
                while ((charsRead = ir.read(cbuf, 0, cbuf.length)) != -1) {
                    FMPluginBroker.debug(this, (new StringBuffer()).append(">>").append(new String(cbuf, 0, charsRead)).toString());
                    result.append(new String(cbuf, 0, charsRead));
                }
            } catch (SocketException se) {
                String message = se.getMessage();

                // A socket error whose message ends in closed is taken as the normal end of the
                // reply and not reported; either way the text read so far is still parsed below.
                if (!message.toLowerCase().endsWith("closed")) {
                    System.out.println("Read exception");
                    se.printStackTrace();
                }
            } catch (IOException e) {
                // With nothing read, the -2 error result of a failed send is returned.
                if (result.length() == 0) {
                    System.out.println(e.getMessage());
                    return buildErrorResult((new StringBuffer()).append("Exception thrown: ").append(e.getMessage()).toString(), "-2");
                }
            }

            // Only the part after the headers is passed back.
            return extractResponseBody(result.toString());
        } catch (IOException e) {
            String message = e.getMessage();

            // Reached when opening, writing or reading fails outside the inner handlers; after
            // logging, the method falls through and returns whatever was read, which may be empty.
            if (!message.toLowerCase().endsWith("closed connection")) {
                System.out.println(e.getMessage());
            }
        } finally {
            // Closes the socket whenever it was opened, including on the early error return.
            if (sslsock != null) try { sslsock.close(); } catch (IOException e) { }
        }

        return result.toString();
    }

    private String buildErrorResult(String message, String errorCode) {
        // Builds a reply of key=value=end segments joined by <br>, with the numbers zeroed and
        // response_code and rcode both set to errorCode; message is inserted as is, not encoded.
        // Example: code -2 ends the text with &rcode=-2=end.
        return (new StringBuffer()).append("&payment_number=0").append("=end").append("\r<br>&payment_reference=0").append("=end").append("<br>&bank_reference=0").append("=end").append("<br>&summary_code=0").append("=end").append("<br>&response_code=").append(errorCode).append("=end").append("<br>&response_text=").append(message).append("=end").append("<br>&rcode=").append(errorCode).append("=end").toString();
    }

    // Returns what follows the first blank line (the HTTP body), or the whole text if there is none.
    private String extractResponseBody(String source) {
        char[] buffer;

        if (source == null || source.length() == 0) {
            return source;
        }

        buffer = source.toCharArray();

        int max = buffer.length - 1;
        // Set after a CRLF and cleared by any other character, so two CRLF pairs in a row mark the
        // end of the headers.
        boolean afterReturn = false;

        // Stops one short of the end so buffer[i + 1] is always in range.
        for (int i = 0; i < max; i++) {
            if (buffer[i] == '\r' && buffer[i + 1] == '\n') {
                if (afterReturn) {
                    // The length (max - i) - 1 covers everything after i + 2. Example: H\r\n\r\nOK
                    // has max 6; the second CRLF is found at i 3, giving offset 5, length 2, OK.
                    return new String(buffer, i + 2, (max - i) - 1);
                } else
                    afterReturn = true;

                // Skips the \n of the pair just matched.
                i++;
            } else {
                afterReturn = false;
            }
        }

        return source;
    }

    public String toString() {
        return "eMatters";
    }
}
