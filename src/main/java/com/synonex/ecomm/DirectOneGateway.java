package com.synonex.ecomm;

import com.synonex.fm.FMPluginBroker;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;

public class DirectOneGateway extends PaymentGateway implements Runnable, 
                                BofAResponseFields {
    // Gateway host and CGI paths for live and test requests
    final String GatewayHost = "vault.safepay.com.au";
    final String LiveCGIPath = "/cgi-bin/direct_process.pl";
    final String TestCGIPath = "/cgi-bin/direct_test.pl";

    protected  URL authnet;
    protected StringBuffer ReqBuff = null;
    protected StringBuffer LogBuff = null;

    // Construct and append a parameter to a request StringBuffer, url-encoding it
    private void addReqParam(String name, String value, boolean sep) {
	if (value == null || value.equals(""))
	    return;
	ReqBuff.append((sep ? "&" : "") + URLEncoder.encode(name) + "=" + URLEncoder.encode(value)); 
    }

    // Required methods: the first is the Runnable requirement
    public void run() {
      authorize();
    }

    public PaymentResponse sendTransaction() {
      return authorize();
    }

    public DirectOneResponse authorize() {
      try {
          ReqBuff = new StringBuffer();
          String keyStr = null;

          // Required: Vendor id
          if ((keyStr = getLogin()) == null || keyStr.equals(""))
              return createErrorResponse("Missing login ID (vendor_name)");
          addReqParam("vendor_name", keyStr, false);

          // Required: Vendor password
          if ((keyStr = getPassword()) == null || keyStr.equals(""))
              return createErrorResponse("Missing vendor password"); 
          addReqParam("vendor_password", keyStr, true);

          // Required: Card type -- AUTO means gateway determines type.
          addReqParam("card_type", "AUTO", true);

          // Required: amount
          if ((keyStr = getAmount()) == null || keyStr.equals("")) 
              return createErrorResponse("Missing payment amount");
          addReqParam("payment_amount", keyStr, true);
            
          // Payment reference
          addReqParam("payment_reference", getInvoiceNum(), true);

          // Required: expiration date, sent as mmyy
          if (fExp == null || fExp.equals(""))
              return createErrorResponse("Missing expiration date"); 
          String yr = yearFromDate(fExp);
          if (yr != null)
              yr = yr.substring(2);
          addReqParam("card_expiry", monthFromDate(fExp) + yr, true);
         
          // Card holder name
          addReqParam("card_holder", getFirstName() + " " + getLastName(), true);

          // Sanitize the log in case of debug
          if (FMPluginBroker._debug) {
              LogBuff = new StringBuffer(ReqBuff.toString());
              LogBuff.append("&card_number=HIDDEN");
          }

          // Required: credit card number
          if ((keyStr = getCC()) == null || keyStr.equals(""))
              return createErrorResponse("Missing card number"); 
          addReqParam("card_number", keyStr, true);
      } catch (Exception e) { 
      if (!(e instanceof PaymentException)) {
          String errstring = "Plug-in Error: " + e.getMessage();
          System.out.println(errstring);
          return createErrorResponse(errstring);
        }
      }

      try {
          // Do all the message preparation, connection & sending in the submit call
          StringBuffer response = getHttpsConnection("GET", "https://" + GatewayHost + 
              (sendTestRequest() ? TestCGIPath : LiveCGIPath) + "?" + 
              ReqBuff.toString(), "", null);
          return new DirectOneResponse(response.toString());
      } catch (MalformedURLException me) {
          me.printStackTrace();
          return createErrorResponse(me.getMessage());
      } catch (ProtocolException pe) {
          pe.printStackTrace();
          return createErrorResponse(pe.getMessage());
      } catch (IOException ioe) {
          ioe.printStackTrace();
          return createErrorResponse(ioe.getMessage());
      }
    }

    // Create a synthesized message with an error response For transmission errors
    // and other initialization failures
    private DirectOneResponse createErrorResponse(String err) {
        StringBuffer sb = new StringBuffer("summary_code=3\r\n");
        sb.append("response_text=" + err + "\r\n");
        sb.append("response_code=-1\r\n");
        return new DirectOneResponse(sb.toString());
    }       

    public String toString() { return "DirectOne"; }
}
