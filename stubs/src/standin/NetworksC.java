package standin;

import static standin.GatewayServer.*;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Part of the gateway stand-in server: the networks the plug-in reaches through a vendor SDK,
 * VERISIGN and SIGNIO (PFProAPI), LINKPOINT and PSIGATE (clearcommerce.ssl), E-SELECT
 * (com.paygateway) and DATACASH (com.datacash), each answering in the fields its SDK stand-in
 * reads.
 */
class NetworksC {

  static void register() {
    handlers.put("/pfpro", NetworksC::payflowPro);
    handlers.put("/clearcommerce", NetworksC::clearCommerce);
    handlers.put("/paygateway", NetworksC::payGateway);
    handlers.put("/datacash", NetworksC::dataCash);
  }

  /**
   * RESULT (0 approved, 12 declined, 1 bad login, 7 field error), PNREF, RESPMSG, AUTHCODE,
   * AVSADDR, AVSZIP, CVV2MATCH. A voice authorization (TRXTYPE F) carries its AUTHCODE, which is
   * given back.
   */
  static String payflowPro(Request r) {
    Map<String, String> f = payflowFields(r.body);
    boolean voice = "F".equals(f.get("TRXTYPE"));
    if (missing(f.get("USER")))
      return reply("RESULT", 1, "RESPMSG", "User authentication failed");
    if (voice && missing(f.get("AUTHCODE")))
      return reply("RESULT", 7, "RESPMSG", "Field format error: AUTHCODE missing");
    boolean ok = approveCard(f.get("ACCT"), f.get("AMT"));
    return reply("RESULT", ok ? 0 : 12, "PNREF", transactionId(), "RESPMSG", ok ? "Approved" : "Declined",
      "AUTHCODE", !ok ? null : voice ? f.get("AUTHCODE") : approvalCode(),
      "AVSADDR", missing(f.get("STREET")) ? "N" : "Y", "AVSZIP", missing(f.get("ZIP")) ? "N" : "Y",
      "CVV2MATCH", missing(f.get("CVV2")) ? null : "Y");
  }

  /** PayFlow Pro's name=value pairs joined by '&', not encoded; NAME[n]=value for a value of n characters **/
  static Map<String, String> payflowFields(String s) {
    Map<String, String> m = new LinkedHashMap<>();
    int i = 0, eq;
    while ((eq = s.indexOf('=', i)) > i) {
      String name = s.substring(i, eq);
      int b = name.indexOf('['), end;
      if (b > 0 && name.endsWith("]")) {
        end = Math.min(s.length(), eq + 1 + Integer.parseInt(name.substring(b + 1, name.length() - 1)));
        name = name.substring(0, b);
      } else if ((end = s.indexOf('&', eq)) < 0) {
        end = s.length();
      }
      m.put(name, s.substring(eq + 1, end));
      i = end + 1;
    }
    return m;
  }

  /** approved (APPROVED, DECLINED or FAILURE), error, ordernum, ref, code, avs **/
  static String clearCommerce(Request r) {
    Map<String, String> f = r.form();
    if (missing(f.get("configfile")))
      return reply("approved", "FAILURE", "error", "Missing store number");
    boolean ok = approveCard(f.get("cardnumber"), f.get("chargetotal"));
    return reply("approved", ok ? "APPROVED" : "DECLINED", "error", ok ? "" : "Declined", "ordernum", f.get("oid"),
      "ref", transactionId(), "code", ok ? approvalCode() : "", "avs", avs(f.get("addr"), f.get("zip")));
  }

  /** response_code (1 approved, 100 declined, 2 bad account) and the fields of a CreditCardResponse **/
  static String payGateway(Request r) {
    Map<String, String> f = r.form();
    if (missing(f.get("account")))
      return reply("response_code", 2, "response_code_text", "Missing account", "retry_recommended", false);
    boolean ok = approveCard(f.get("credit_card_number"), f.get("charge_total"));
    String id = transactionId();
    return reply("response_code", ok ? 1 : 100, "response_code_text", ok ? "Successful transaction" : "Declined",
      "retry_recommended", false, "bank_approval_code", ok ? approvalCode() : null,
      "batch_id", LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE), "bank_transaction_id", id,
      "iso_code", ok ? "00" : "05", "capture_reference_id", id);
  }

  /** authorised (true/false), message, result (the approval code), datacash_reference **/
  static String dataCash(Request r) {
    Map<String, String> f = r.form();
    if (missing(f.get("merchant_id")) || missing(f.get("password")))
      return reply("authorised", false, "message", "Invalid merchant_id or password");
    boolean ok = approveCard(f.get("card_number"), f.get("amount"));
    return reply("authorised", ok, "message", ok ? "ACCEPTED" : "DECLINED", "result", ok ? approvalCode() : null,
      "datacash_reference", transactionId());
  }

  /** A form of name, value, name, value, ...; null values left out **/
  static String reply(Object... pairs) {
    Map<String, Object> m = new LinkedHashMap<>();
    for (int i = 0; i < pairs.length; i += 2)
      m.put((String) pairs[i], pairs[i + 1]);
    return ok(Wire.form(m));
  }
}
