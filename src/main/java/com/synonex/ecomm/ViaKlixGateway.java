/*
 * Sends a credit-card transaction to the payment gateway as a URL-encoded HTTP/1.0 POST over a TLS
 * socket and wraps the reply in a ViaKlixResponse. authorize checks the merchant id and password,
 * then fills ReqBuff through addReqParam. processTransaction writes the request and reads until
 * the stream ends, and stripHeaders then removes the HTTP headers. Errors while building the
 * request and transport exceptions both become a reply built by createErrorResponse in the
 * gateway's key=value line form, so callers receive a response object instead of an exception. run
 * performs the same work on a thread and discards the result.
 */
package com.synonex.ecomm;

import com.synonex.fm.FMPluginBroker;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.URLEncoder;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class ViaKlixGateway extends PaymentGateway implements Runnable {

  private String gateway_hostname = "www2.viaklix.com";
  private String gateway_live_filepath = "/process.asp";
  private int hostPort = 443;
  protected StringBuffer ReqBuff = null;
  
  /**
   * Host and path are read only through these overridable getters, so a subclass can target
   * another endpoint.
   */
  protected String getGatewayHost () { return gateway_hostname; }
  protected String getGatewayFilepath () { return gateway_live_filepath; }
  
  /**
   * Values are URL-encoded with the platform default charset, and null or empty values are
   * omitted. Debug output masks the merchant id, PIN and CVV and shows only the last four card
   * digits; a number ending in 1234 logs as XXXX-XXXX-XXXX-1234.
   */
  private void addReqParam (final String key, final String val, final boolean preAMP) {
    if (val != null && !val.equals("")) {
      ReqBuff.append(((preAMP ? "&" : "") + key + "=" + URLEncoder.encode(val)));
      if (FMPluginBroker._debug) {
        if (key.equals("ssl_merchant_id") || key.equals("ssl_pin") || key.equals("ssl_cvv2cvc2")) 
          FMPluginBroker.debug(this, " ==> " + key + " = XXXX");
        else if (key.equals("ssl_card_number")) {
          String newval = "XXXX-XXXX-XXXX-" + val.substring(val.length() - 4);
          FMPluginBroker.debug(this, " ==> " + key + " = " + newval);
        }
        else FMPluginBroker.debug(this, " ==> " + key + " = " + val);
      }
    }
  }

  /**
   * The response is discarded, so running on a thread performs only the send and its logging.
   */
  public void run() {
    authorize();
  }
    
  
  public PaymentResponse sendTransaction () {
    return PaymentResponse.from(authorize());
  }
  
  /**
   * Only the credit-card method is accepted; sale, credit and capture-only map to SALE, CREDIT and
   * FORCE, compared case-insensitively. Any other type or method throws, and a null one fails with
   * NullPointerException; authorize catches both and returns an error response before any network
   * use.
   */
  private String translateTransactionType () throws PaymentException {
    final String type = getType(); 
    final String method = this.getPaymentMethod();
    String retType = "";
    if (method.equalsIgnoreCase(METHOD_CC)) {
      if (type.equalsIgnoreCase(TRANS_TYPE_SALE)) retType = "SALE";
      else if (type.equalsIgnoreCase(TRANS_TYPE_CREDIT)) retType ="CREDIT";
      else if (type.equalsIgnoreCase(TRANS_TYPE_CAPTURE_ONLY)) retType = "FORCE";
      else {
        throw new PaymentException("INVALID TRANSACTION TYPE: only AUTH_CAPTURE, CREDIT and CAPTURE_ONLY supported.");
      }
    } else throw new PaymentException("INVALID METHOD: Only Credit card transactions supported by ViaKlix");
    
    return (retType);
  }
  
  /**
   * Two separate try blocks keep build failures apart from transport failures, each producing an
   * error response with its own message prefix. A missing merchant id or password returns early
   * without contacting the gateway.
   */
  public ViaKlixResponse authorize () {  
    String response = "";
    
    try {
      ReqBuff = new StringBuffer();
      //gateway.ssl_merchant_id = Your VIA KLIX Merchant ID
      if (isNullOrZeroLengthString(this.getMerchantID())) {
        return new ViaKlixResponse(createErrorResponse("Missing Merchant_Id"));
      }
      
      //gateway.ssl_pin = The VIA KLIX Transaction Key
      
      if (isNullOrZeroLengthString(this.getPassword())) {
        return new ViaKlixResponse(createErrorResponse("Missing Password"));
      }
      // The merchant id goes first and is the only parameter without a leading '&'; it was just
      // checked as non-empty, so the request never begins with '&'.
      addReqParam("ssl_merchant_id", getMerchantID(),false);
      addReqParam("ssl_pin", getPassword(),true);
      addReqParam("ssl_user_id", getLogin(), true);
      
      
      //gateway.ssl_show_form : Do you want to display a pre-formatted Credit Card processing Form
      addReqParam("ssl_show_form", "FALSE", true);
      
      
      addReqParam("ssl_result_format", "ASCII", true);
      
      if (sendTestRequest()) addReqParam("ssl_test_mode", "TRUE", true);
        
        
      //gateway.ssl_amount = the amount of the transaction
      //gateway.ssl_salestax = the amount of tax to apply to the transaction.
      
      
      //gateway.ssl_exp_date = Expiration date of the Credit Card used in the transaction in MMYY format.
     String expDate = monthFromDate(this.getExp()) + yearFromDate(this.getExp()).substring(2);
      
      addReqParam("ssl_amount", formatAmount(getAmount()), true);
      // Sales tax defaults to 0.0 when none is set, so this field is always present.
      addReqParam("ssl_salestax", isNullOrZeroLengthString(getTax()) ? "0.0" : getTax(), true);
      addReqParam("ssl_exp_date", expDate, true);
        
        
        //gateway.ssl_transaction_type = SALE, CREDIT or FORCE
      addReqParam("ssl_transaction_type", translateTransactionType(), true);
      
      //gateway.ssl_customer_code = Customer Code
      addReqParam("ssl_description", getDescription(), true);
      addReqParam("ssl_customer_code", getCustomerID(), true);
      
      addReqParam("ssl_invoice_number", getInvoiceNum(), true);
      
      addReqParam("ssl_company", this.getCompany(), true);
      addReqParam("ssl_first_name", this.getFirstName(), true);
      addReqParam("ssl_last_name", this.getLastName(), true);
      addReqParam("ssl_address1", this.getAddress(), true);
      addReqParam("ssl_city", this.getCity(), true);
      addReqParam("ssl_state", this.getBillToState(), true);
      addReqParam("ssl_zip", this.getZIP(), true);
      addReqParam("ssl_country", this.getCountry(), true);
      addReqParam("ssl_phone", this.getPhone(), true);
      addReqParam("ssl_email", this.getEmail(), true);
        
        
      //gateway.ssl_ship_to_* = shipping information.
      addReqParam("ssl_ship_to_company", this.getShipToCompany(), true);
      addReqParam("ssl_ship_to_first_name", this.getShipToFirstName(), true);
      addReqParam("ssl_ship_to_last_name", this.getShipToLastName(), true);
      addReqParam("ssl_ship_to_address", this.getShipToAddress(), true);
      addReqParam("ssl_ship_to_city", this.getShipToCity(), true);
      addReqParam("ssl_ship_to_state", this.getShipToState(), true);
      addReqParam("ssl_ship_to_zip", this.getShipToZIP(), true);
      addReqParam("ssl_ship_to_country", this.getShipToCountry(), true);
      
      //gateway.ssl_avs_address : Street Address for AVS check.
      //gateway.ssl_avs_zip : Zip code for AVS check.
      addReqParam("ssl_avs_address", this.getAddress(), true);
      addReqParam("ssl_avs_zip", this.getZIP(), true);
        
      
      //gateway.ssl_cvv2cvc2 = Card Verification Data
      if (!isNullOrZeroLengthString(getCardVerificationValue())) {
        // The presence flag is sent only together with the verification value itself.
        addReqParam("ssl_cvv2", "present", true);
        addReqParam("ssl_cvv2cvc2", getCardVerificationValue(), true);
      }      
      
      addReqParam("ssl_card_number", this.getCC(), true);
      
      FMPluginBroker.debug(this, "Contacting ViaKlix Network... " + getGatewayHost() + ":" + hostPort + "; Timeout = " + this.getTimeout());
    }
    catch (Exception e) {
      response = createErrorResponse("Error while creating ViaKlix Transaction:" + e.getMessage());
      System.out.println(response);
      return new ViaKlixResponse(response);
    }
    
    
    ViaKlixResponse viaResp = null;
    try {
      viaResp = new ViaKlixResponse(processTransaction(this.getGatewayHost(), hostPort, getGatewayFilepath(), ReqBuff.toString()));
        
    }
    catch (Exception e) {
      System.out.println(e);
      viaResp = new ViaKlixResponse(createErrorResponse("Exception thrown" + e.getMessage()));
    }
    
    return (viaResp);
  }
  
  
  /**
   * Endpoint identification is set to HTTPS before the handshake, so the server certificate must
   * match the host. The read loop ends when the server closes the stream, which HTTP/1.0 has it do
   * after the reply. The headers are stripped only on the normal path.
   */
  private String processTransaction (String host, int port, String filepath, String request) throws java.io.IOException {    
    SSLSocket socket = null;
    InputStream in = null;
    OutputStream out = null;
   
    /* Set up the SSL socket factory */
    SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
    StringBuffer response = new StringBuffer();
    try {
      
      socket = (SSLSocket) factory.createSocket(host, port);
      SSLParameters params = socket.getSSLParameters();
      params.setEndpointIdentificationAlgorithm("HTTPS");
      socket.setSSLParameters(params);
      socket.startHandshake();
      in = socket.getInputStream();
      out = socket.getOutputStream();
      // Content-Length uses request.length(); the URL-encoded body holds only ASCII characters, so
      // its character count equals its byte count.
      String msg = "POST " + filepath + " HTTP/1.0"+"\r\n"+
                    "Host: " + host + "\r\n"+
                    "Content-type: application/x-www-form-urlencoded"+"\r\n"+
                    "Content-Length: " + request.length() + "\r\n"+
                    "\r\n"+request;
    
      out.write(msg.getBytes());
      out.flush();
     
      char[] buffer = new char[1024];
      int length = 0;
      
      InputStreamReader reader = new InputStreamReader(in);
      try {
        while ((length = reader.read(buffer, 0, buffer.length)) != -1) {
          response.append(new String(buffer,0,length));
        }
      }
      catch (SocketException se) {
        // A socket error whose message ends with "closed" is taken as the server hanging up, so it
        // is not logged; the data collected so far is still used.
        if (!se.getMessage().toLowerCase().endsWith("closed")) {
          System.out.println("Read exception");
          se.printStackTrace();
        }
      }
      catch (IOException e) {
        // If nothing has been read yet, the exception message itself is returned as the reply
        // instead of gateway output; otherwise the partial data continues to stripHeaders.
        if (response.length() == 0) {
          System.out.println(e.getMessage());
          return e.getMessage();
        }
      }
      
      try {
        socket.close();
      }
      catch (IOException e) {}
      return (stripHeaders(response.toString()));
    }
    catch (java.io.IOException e) {
      if (!e.getMessage().toLowerCase().endsWith("closed connection")) {
        System.out.println(e.getMessage());
      }
      return response.toString();
    }
  }
  
  /**
   * Returns the text after the first blank line, that is, after two CRLF pairs in a row. lastCr
   * marks that the previous pair was CRLF, and pos skips the LF so back-to-back pairs are
   * detected. For "H: v\r\n\r\nbody", the pair at index 4 sets lastCr, the pair at 6 matches and
   * the body starts at 8. Without a blank line the input is returned unchanged.
   */
  private String stripHeaders(String body) {
      if (body != null && body.length() != 0) {
          char[] bytes = body.toCharArray();
          int len = bytes.length - 1;
          boolean lastCr = false;
          int pos;
          for (pos = 0; pos < len; ++pos) {
              if (bytes[pos] == 13 && bytes[pos + 1] == 10) {
                  if (lastCr) {
                      body = new String(bytes, pos + 2, len - pos - 1);
                      break;
                  }
                  lastCr = true;
                  ++pos;
              }
              else {
                  lastCr = false;
              }
          }
      }
      return body;
  }
  
  /**
   * Builds a reply in the same CRLF-separated key=value form as the requested ASCII result format,
   * with ssl_result set to 2 and the message appended without escaping.
   */
  private String createErrorResponse (String error_msg) {
    String ret = "";
    
    ret += "ssl_result=2\r\n";
    ret += "ssl_result_message=" + error_msg + "\r\n";
    
    return ret;
  }
  
  public String toString () {
    return "ViaKlix";
  }
}
