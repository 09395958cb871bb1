/*
 * Builds a name=value parameter string for a PayFlow Pro transaction, submits it through the
 * PFProAPI client library and wraps the raw reply in a VerisignResponse. sendTransaction calls
 * authorize, which first locates a certs directory and has fixCertFile rewrite its first file once
 * per class load. authorize then resets ReqBuff and appends each non-empty field through
 * addReqParam and encodeParam. Finally it picks the test or live host, reads proxy settings from a
 * properties file, opens a context, submits, and destroys the context in a finally block. Every
 * exception inside authorize becomes an error result rather than propagating to the caller.
 */
package com.synonex.ecomm;

import com.Verisign.payment.PFProAPI;
import com.synonex.fm.FMPluginBroker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

public class VerisignGateway30 extends PaymentGateway {
  final String test_hostname = "test-payflow.verisign.com";
  final String live_hostname = "payflow.verisign.com";
  /**
   * TLS port shared by the test and live hosts.
   */
  final int hostPort = 443;
  protected URL authnet;
  /**
   * Replaced with a fresh buffer at the start of each authorize call; addReqParam appends to it,
   * so it must exist before any parameter is added.
   */
  protected StringBuffer ReqBuff = null;
  /**
   * Created in the constructor; if that failed and left it null, authorize creates it again before
   * use.
   */
  protected PFProAPI req = null;

  /**
   * Creates the API client early only to log its version; a failure is printed and tolerated
   * because authorize retries the creation.
   */
  public VerisignGateway30() {
    try {
      req = new PFProAPI();
      FMPluginBroker.debug(this, "Using PayFlow Pro API Version: " + req.Version());
    } catch (Exception e) {
      System.out.println("Error creating Verisign Context during initialization: " + e.getMessage());
    }
  }
  
  /**
   * Appends the encoded pair to ReqBuff, preceded by '&' when preAMP is true; null or empty values
   * are skipped entirely, so optional fields never appear in the request. Debug logging masks the
   * values of PWD, ACCT, CVV2, SWIPE and SS.
   */
  private void addReqParam (String key, String val, boolean preAMP) {
    String v = "";
    if (val != null && !val.equals("")) {
      v = this.encodeParam(key, val);
      ReqBuff.append( (preAMP ? "&" : "") + v);
      try {
        if (FMPluginBroker._debug) {
          if (key.equals("PWD") || key.equals("ACCT") || key.equals("CVV2") || key.equals("SWIPE") || key.equals("SS")) {
            FMPluginBroker.debug(this, "Verisign30 Param: " + key + "=" + "XXXXX");
          }
          else FMPluginBroker.debug(this, "Verisign30 Param: " + v);
        }
      }
      catch (Exception e) {
        System.out.println("AddReqParam@Verisign30 Module: " + e.getMessage());
      }
    }
  }
  
  /**
   * Values containing '&' or '=' get their length in brackets after the key, so the receiver can
   * read past those delimiters. For example, COMMENT1 with "a&b" gives "COMMENT1[3]=a&b", while
   * "abc" gives "COMMENT1=abc". The value itself is never escaped.
   */
  private String encodeParam (String key, String val) {
    String ret = "";
    if (val == null) ret = "";
    else {
      String rval = val;
      int idx = val.indexOf('&');
      if (idx >= 0 || rval.indexOf('=') >= 0) {
        //add data length to parameter name
        int len = rval.length();
        ret = key + "[" + len + "]";
        ret += "=" + rval;
      }
      else ret = key + "=" + rval;
    }
    return ret;
  }
  
  
  public PaymentResponse sendTransaction () {
    return PaymentResponse.from(authorize());
  }
  
  /**
   * Maps the generic transaction type to a one-letter TRXTYPE code, case-insensitively; a null
   * type counts as a sale. An unmatched type throws, and authorize turns that into an error
   * response before anything is sent.
   */
  private String translateTransactionType () throws PaymentException{
    final String type = getType();  
    
    if (type == null || type.equalsIgnoreCase(TRANS_TYPE_SALE)) return ("S");
    if (type.equalsIgnoreCase(TRANS_TYPE_VOID)) return ("V");
    if (type.equalsIgnoreCase(TRANS_TYPE_AUTHONLY)) return ("A");
    if (type.equalsIgnoreCase(TRANS_TYPE_CREDIT)) return ("C");
    if (type.equalsIgnoreCase(TRANS_TYPE_CAPTURE_ONLY)) return ("F");
    if (type.equalsIgnoreCase(TRANS_TYPE_DELAYED_CAPTURE)) return ("D");
    throw new PaymentException("Invalid Sale Type for PayFlow Pro Payment Network {" + type + "}; please use one of: " +
                              TRANS_TYPE_SALE + ", " + TRANS_TYPE_VOID + ", " +
                              TRANS_TYPE_DELAYED_CAPTURE + ", " + TRANS_TYPE_CREDIT +
                              ", " + TRANS_TYPE_AUTHONLY);
  }
  
  /**
   * The order of steps matters: the cert file is rewritten and the cert path set before
   * CreateContext, and the buffer is reset before any parameter is appended. A missing certs
   * directory, an invalid type or a library failure are all caught below and reported as
   * RESULT_ERROR with the exception message.
   */
  public VerisignResponse authorize () {
    VerisignResponse respObj = new VerisignResponse();
    try {  
      if (req == null) {
        req = new PFProAPI();
      }
      
      /* The certs directory is looked up in the directory given by the 'JavaCompanion.dir'
         system property, or in the preferences directory if that property is not set. */
      final String JCDirPath = System.getProperty("JavaCompanion.dir");
      File JCDir = null;
      if (JCDirPath == null) JCDir = FMPluginBroker.getPreferencesDir();
      else JCDir = new File(JCDirPath);
      
      
      File certDir = new File(JCDir, "certs");
      if (!certDir.exists() || !certDir.isDirectory()) {
        throw new PaymentException("Missing 'certs' directory. Verisign PayFlow Pro 3.0 requires a certs directory with a specific file in it. This directory must be placed into the 'FileMaker Java Extensions' directory within your FileMaker directory");
      }
      // Must run before SetCertPath so the library reads the rewritten file; a failure throws and
      // aborts this transaction.
      fixCertFile(certDir);
    
      req.SetCertPath(certDir.getAbsolutePath());
      FMPluginBroker.debug(this, "Verisign3.0 Certs dir: " + certDir.getAbsolutePath());
    
      String response = null;
      
      ReqBuff = new StringBuffer();
      FMPluginBroker.debug(this, "Starting Versign Transaction");
      
      // Tender defaults to credit card, C; the eCheck method maps to K and ACH to A, compared
      // case-insensitively.
      String tenderType = "C";
      String payMeth = this.getPaymentMethod();
      if (payMeth != null) {
        FMPluginBroker.debug(this, "PAYMENT METHOD = " + payMeth);
        if (this.getPaymentMethod().equalsIgnoreCase(METHOD_ECHECK)) tenderType = "K";
        else if (this.getPaymentMethod().equalsIgnoreCase(METHOD_ACH)) tenderType = "A";
      }
      
      
      // The login is sent as both USER and VENDOR; USER comes first, so it is the only parameter
      // added without a leading '&'.
      addReqParam("USER", this.getLogin(), false);
      addReqParam("VENDOR", this.getLogin(), true);
      addReqParam("PWD", this.getPassword(), true);
      addReqParam("AMT", getAmount(), true);
      addReqParam("ACCT", getCC(), true);
      addReqParam("EXPDATE", getExp(), true);
      addReqParam("TRXTYPE", translateTransactionType(), true);
      addReqParam("TENDER", tenderType, true);
      
      if (!isNullOrZeroLengthString(getSwipeString())) addReqParam("SWIPE", getSwipeString(), true);
      
      // The fields below are optional; addReqParam drops null or empty values, so these calls need
      // no checks of their own.
      addReqParam("ORIGID", getTransactionId(), true);
      addReqParam("INVNUM", getInvoiceNum(), true);
      addReqParam("CUSTCODE", getCustomerID(), true);
      addReqParam("FIRSTNAME", getFirstName(), true);
      addReqParam("LASTNAME", getLastName(), true);
      addReqParam("COMMENT1", getDescription(), true);
      addReqParam("STREET", getAddress(), true);
      addReqParam("EMAIL", getEmail(), true);
      addReqParam("CITY", getCity(), true);
      addReqParam("STATE", getBillToState(), true);
      addReqParam("ZIP", getZIP(), true);
      addReqParam("CVV2", getCardVerificationValue(), true);
      
      
      if (!isNullOrZeroLengthString(getTaxExempt())) addReqParam("TAXEXEMPT", getTaxExempt(), true);
      if (!isNullOrZeroLengthString(getFreight())) addReqParam("FREIGHTAMT", getFreight(), true);
      if (!isNullOrZeroLengthString(getTax())) addReqParam("TAXAMT", getTax(), true);
      if (!isNullOrZeroLengthString(getPONum())) addReqParam("PONUM", getPONum(), true);
      
      
      String partner = getPartner();
      // Falls back to a default partner name when none is configured.
      if (partner == null || partner.length() == 0) partner = "VeriSign";
      addReqParam("PARTNER", partner, true);
      
      // Capture-only transactions send the bank's authorization code instead of bank details;
      // otherwise a non-card tender (check or ACH) adds the bank account fields.
      if (getType().equalsIgnoreCase(TRANS_TYPE_CAPTURE_ONLY)) {
        addReqParam("AUTHCODE", getBankAuthorizationCode(), true);
      }
      else if (!tenderType.equals("C")) {
        addReqParam("ACCT", this.fBankAcct, true);
        if (this.fBankAcctType != null) {
          // Any account type other than SAVINGS, compared case-insensitively, is sent as checking,
          // C.
          final String acctType = this.fBankAcctType.equalsIgnoreCase("SAVINGS") ? "S" : "C";
          addReqParam("ACCTTYPE", acctType, true);
        }
        
        String name = getNameOnAccount();
        // Without an explicit account name, the first and last names are joined with a space.
        if (name == null) name = fFname + " " + fLname;
        
        addReqParam("NAME",name , true);
        addReqParam("DOB", getDateOfBirth(), true);
        addReqParam("SS", getSsNumber(), true);
        addReqParam("DL", getDriversLicense(), true);
        addReqParam("CHKTYPE", getCheckType(), true);
        
        
        String micrNum = getMicrNum();
        //If the MICR number has not been set, then build it using Bank account info.
        if (micrNum == null || micrNum.equals("")) {
          String bankAcct = this.fBankAcct != null ? this.fBankAcct : "";
          String aba = this.fABA != null ? this.fABA : "";
          String chkNum = getCheckNumber();
          if (chkNum == null) chkNum = "";
          
          micrNum = aba + bankAcct + chkNum;
        }
        addReqParam("MICR", micrNum, true);
        addReqParam("CHKNUM", getCheckNumber(), true);
      }
      
      
      String hostname = "";
      
      if (sendTestRequest()) hostname = this.test_hostname;
      else hostname = this.live_hostname;
      
      String proxy = "";
      int proxyPort = 0;
      String proxyLogin = "";
      String proxyPass = "";
      
      // Proxy settings come from CCAuthorize.properties, and missing keys default to no proxy: an
      // empty address and port 0. If the port is not numeric or the properties object is null, the
      // error is logged and the values not yet read keep their defaults.
      Properties p = FMPluginBroker.JCGetProperties("CCAuthorize.properties");
      try {
        proxy = p.getProperty("verisign.proxyAddress", "");
        proxyPort = (Integer.parseInt(p.getProperty("verisign.proxyPort", "0")));
        proxyLogin = p.getProperty("verisign.proxyLogin", "");
        proxyPass = p.getProperty("verisign.proxyPassword", "");
        FMPluginBroker.debug(this, "Proxy: " + proxy);
      } 
      catch (Exception e) {
        FMPluginBroker.debug(this, "Error retrieving Verisign proxy server info: " + e.getMessage());
      }
      
      
      FMPluginBroker.debug(this, "Contacting Verisign Network... " + hostname + ":" + hostPort + "; Timeout = " + this.getTimeout());
      // The host, port, timeout and proxy settings open the connection context; the whole
      // parameter string is then submitted in one call and the reply is returned as a string.
      req.CreateContext(hostname, hostPort, new Integer(getTimeout()), proxy, proxyPort, proxyLogin, proxyPass);
      response = req.SubmitTransaction(ReqBuff.toString());
      FMPluginBroker.debug(this, "Verisign Response: " + ((response == null) ? "<missing>" : response));
      // The raw reply, possibly null, is handed to the response object unparsed here.
      respObj.setNativeResponseObject(response);
    }
    catch (Exception e) { e.printStackTrace(); 
      // Any exception from the steps above becomes an error result carrying its message; nothing
      // is rethrown.
      respObj.setResultCode(GatewayResponse.RESULT_ERROR);
      respObj.setResponseText("Error: " + e.getMessage());
    }
    finally { if (req != null) req.DestroyContext(); }
    
    return respObj;
  }
  
  /**
   * Static, so the rewrite happens at most once per class load across all instances; it is set
   * only after the move succeeds, so a failed attempt is retried on the next call.
   */
  private static boolean CertFileFixed = false;
  /**
   * Any failure, including an empty directory, is printed and rethrown as PaymentException, so
   * authorize aborts before contacting the gateway. The file listed first depends on the order
   * certDir.list() returns.
   */
  private void fixCertFile(File certDir) throws PaymentException {
    //Rewrite the first file of the certs directory with '\n' line endings (done once per run).
    String fixedFileName = "tempCertFile";
    File fixedFile = null;
    try {
      if (CertFileFixed) return;
      
      FMPluginBroker.debug(this, "Fixing Verisign3.0 Cert file...");
      String[] nameList = certDir.list();
      
      File pfFile = null;
      
      if (nameList.length < 1) throw new PaymentException("Missing Verisign3.0 cert file.");
      
      pfFile = new File(certDir, nameList[0]);
      fixedFile = new File (certDir, fixedFileName);
      // Removes a leftover temp file from an earlier failed run before writing a new one.
      if (fixedFile.exists() && !fixedFile.isDirectory()) fixedFile.delete();

      BufferedReader in = new BufferedReader(new FileReader(pfFile));
      PrintWriter out = new PrintWriter(new FileWriter(fixedFile));
      
      String line;
      // readLine strips "\r\n", "\n" or "\r" endings, so printing each line with "\n" converts
      // every ending; a last line without an ending gains one.
      while((line = in.readLine()) != null) {
        out.print(line + "\n");
      }
      out.flush();
      out.close();
      in.close();
      
      //Replace the original cert file with the temp file; if that fails, the original stays.
      Files.move(fixedFile.toPath(), pfFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

      CertFileFixed = true;
    }
    catch (Exception e) { 
      System.out.println("Error while attempting to 'fix' Verisign3.0 cert file. " + e.getMessage());
      throw new PaymentException(e.getMessage()); 
    }
    finally {
      try { 
        // Runs after success as well; a successful move leaves no temp file, so this only cleans
        // up after a failure.
        fixedFile = new File(certDir, fixedFileName);
        if (fixedFile.exists() && !fixedFile.isDirectory())  fixedFile.delete();
      }
      catch (Exception e) {}
    }
  }
  
  public String toString () {
    return "Verisign";
  }
  

}
