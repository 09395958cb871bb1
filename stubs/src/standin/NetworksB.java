/*
 * Registers the HTTP paths and two line-protocol ports whose replies come from the submitted
 * fields alone. A merchant or store field counts as valid whenever it is present, where the live
 * gateways check it against an account.
 */
package standin;

import static standin.GatewayServer.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Part of the gateway stand-in server: BLUEPAY, EMATTERS, EFSNET, VIAKLIX, SUREPAY (HTTP) and
 * ACHDIRECT (a line protocol on ports 5050 and 6050), each answering in its own format.
 */
class NetworksB {

  static void register() {
    handlers.put("/prod/bluepaylite.asp", NetworksB::bluePay);
    handlers.put("/test/bluepaylitetest.asp", NetworksB::bluePay);
    handlers.put("/cmaonline.nsf/ePayForm/ePayForm", NetworksB::eMatters);
    handlers.put("/EFSnet.dll", NetworksB::efsNet);
    handlers.put("/process.asp", NetworksB::viaKlix);
    handlers.put("/", NetworksB::surePay);  // SurePay posts to its hosts' root
    lineHandlers.put(5050, NetworksB::achDirect);
    lineHandlers.put(6050, NetworksB::achDirect);
  }

  /** A redirect whose Location query holds Result, APPROVALCODE, AVS, RRNO, MISSING; a decline's APPROVALCODE is empty **/
  static String bluePay(Request r) {
    Map<String, String> f = r.form();
    String query;
    if (missing(f.get("merchant")))
      query = "Result=MISSING&MISSING=merchant";
    else if (approveCard(f.get("CC_NUM"), f.get("Amount")))
      query = "Result=APPROVED&APPROVALCODE=" + approvalCode() + "&AVS=" + avs(f.get("Addr1"), f.get("ZipCode")) + "&RRNO=" + transactionId();
    else
      query = "Result=DECLINED&APPROVALCODE=&RRNO=" + transactionId();
    return http("302 Found", "Location: " + r.path + "?" + query + "\r\n", "");
  }

  /** &key=value=end pairs separated by <br>; response_code 08 approves **/
  static String eMatters(Request r) {
    Map<String, String> f = r.form();
    if (missing(f.get("MerchantID")))
      return ok("&response_code=99=end<br>&response_text=Missing MerchantID=end<br>&rcode=99=end");
    boolean ok = approveCard(f.get("CreditCardNumber"), f.get("FinalPrice"));
    String code = ok ? "08" : "05";
    return ok("&payment_number=" + transactionId() + "=end<br>&bank_reference=" + (ok ? approvalCode() : "")
      + "=end<br>&response_code=" + code + "=end<br>&response_text=" + (ok ? "Approved" : "Do Not Honour") + "=end<br>&rcode=" + code + "=end");
  }

  /** name=value pairs joined by '&'; ResponseCode 0 approves, 256 declines **/
  static String efsNet(Request r) {
    Map<String, String> f = r.form();
    if (missing(f.get("StoreID")))
      return ok("ResponseCode=1&ResultMessage=Invalid StoreID");
    boolean ok = approveCard(f.get("AccountNumber"), f.get("TransactionAmount"));
    // CVVResponseCode is M for any value sent, with no check against the card of the kind a live
    // gateway makes.
    return ok("ResponseCode=" + (ok ? "0" : "256") + "&ResultMessage=" + (ok ? "APPROVED" : "DECLINED") + "&TransactionID=" + transactionId()
      + "&ApprovalNumber=" + (ok ? approvalCode() : "") + "&AVSResponseCode=" + avs(f.get("BillingAddress"), f.get("BillingPostalCode"))
      + "&CVVResponseCode=" + (missing(f.get("CardVerificationValue")) ? "P" : "M"));
  }

  /** name=value lines; ssl_result 0 approves, 1 declines **/
  static String viaKlix(Request r) {
    Map<String, String> f = r.form();
    if (missing(f.get("ssl_merchant_id")))
      return ok("ssl_result=2\r\nssl_result_message=Missing ssl_merchant_id\r\n");
    boolean ok = approveCard(f.get("ssl_card_number"), f.get("ssl_amount"));
    return ok("ssl_result=" + (ok ? "0" : "1") + "\r\nssl_result_message=" + (ok ? "APPROVAL" : "DECLINED") + "\r\nssl_txn_id=" + transactionId()
      + "\r\nssl_approval_code=" + (ok ? approvalCode() : "") + "\r\nssl_avs_response=" + avs(f.get("ssl_avs_address"), f.get("ssl_avs_zip"))
      + (missing(f.get("ssl_cvv2cvc2")) ? "" : "\r\nssl_cvv2_response=M") + "\r\n");
  }

  /**
   * The pp.request XML posted as xml=...; a pp.response with one pp.authresponse per pp.auth,
   * authstatus AUTH or DCL, or failure="true" with the reason as its text.
   */
  static String surePay(Request r) {
    Document doc;
    try {
      doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream(r.form().getOrDefault("xml", "").getBytes(StandardCharsets.UTF_8)));
    } catch (Exception e) {
      return ok("<pp.response>\n<pp.authresponse failure=\"true\">Bad request: " + e.getMessage() + "</pp.authresponse>\n</pp.response>\n");
    }
    StringBuilder out = new StringBuilder("<pp.response>\n");
    NodeList auths = doc.getElementsByTagName("pp.auth");
    if (missing(doc.getDocumentElement().getAttribute("merchant")))
      out.append("<pp.authresponse failure=\"true\">Missing merchant</pp.authresponse>\n");
    else for (int i = 0; i < auths.getLength(); i++) {
      Element auth = (Element) auths.item(i), card = first(auth, "pp.creditcard"), billing = card == null ? null : first(card, "pp.address");
      BigDecimal amount = BigDecimal.ZERO;
      NodeList items = auth.getElementsByTagName("pp.lineitem");
      for (int j = 0; j < items.getLength(); j++) {
        Element item = (Element) items.item(j);
        amount = amount.add(new BigDecimal(item.getAttribute("unitprice").replace("USD", ""))
          .multiply(new BigDecimal(item.getAttribute("quantity"))));
      }
      boolean ok = card != null && approveCard(card.getAttribute("number"), amount.toPlainString());
      String status = ok ? "AUTH\" authcode=\"" + approvalCode() : "DCL";
      String avsCode = billing == null ? "N" : avs(billing.getAttribute("address1"), billing.getAttribute("zip"));
      // Any non-empty cvv2status yields cvv2result M, without comparing the code to the card as a
      // live gateway would.
      String cvv2 = card == null || missing(card.getAttribute("cvv2status")) ? "" : " cvv2result=\"M\"";
      out.append("<pp.authresponse ordernumber=\"" + auth.getAttribute("ordernumber") + "\" transactionid=\"" + transactionId()
        + "\" authstatus=\"" + status + "\" avs=\"" + avsCode + "\"" + cvv2 + "/>\n");
    }
    return ok(out.append("</pp.response>\n").toString());
  }

  private static Element first(Element parent, String tag) {
    NodeList l = parent.getElementsByTagName(tag);
    return l.getLength() == 0 ? null : (Element) l.item(0);
  }

  /**
   * Lines of name=URL-encoded value up to endofdata, answered the same way. A transaction type
   * 1x is a card payment, 2x an ACH one.
   */
  static void achDirect(InputStream in, OutputStream out) throws IOException {
    Map<String, String> f = new HashMap<>();
    for (String line; !(line = readLine(in)).isEmpty() && !line.equals("endofdata"); )
      parseForm(line, f);
    String reply;
    if (missing(f.get("pg_merchant_id")))
      reply = "pg_response_type=E\npg_response_code=F01\npg_response_description=pg_merchant_id\n";
    else {
      boolean ok = f.getOrDefault("pg_transaction_Type", "").startsWith("2")
        ? approveCheck(f.get("ecom_payment_check_account"), f.get("ecom_payment_check_trn"))
        : approveCard(f.get("ecom_payment_card_number"), f.get("pg_total_amount"));
      reply = "pg_response_type=" + (ok ? "A\npg_response_code=A01\npg_response_description=APPROVED" : "D\npg_response_code=U02\npg_response_description=DECLINED")
        + "\npg_authorization_code=" + (ok ? approvalCode() : "") + "\npg_trace_number=" + transactionId()
        + "\npg_avs_result=" + avs(f.get("ecom_billto_postal_street_line1"), f.get("ecom_billto_postal_postalcode")) + "\n";
    }
    out.write((reply + "endofdata\n").getBytes(StandardCharsets.ISO_8859_1));
  }
}
