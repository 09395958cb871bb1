/*
 * Registers the paths whose replies are built from the posted form alone. A login or merchant
 * field is only checked for presence, never against an account as the live gateways do.
 */
package standin;

import static standin.GatewayServer.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Part of the gateway stand-in server: AUTHNET and PLANETPAYMENT, EPROCESSING, EPROCESSING2,
 * BOFA, GOCHARGEIT, DIRECTONE, SELECTCHECK, ECHO and IONGATE, each answering in its own format.
 */
class NetworksA {

  static void register() {
    handlers.put("/gateway/transact.dll", NetworksA::authnet);
    handlers.put("/cgi-bin/an/order.pl", NetworksA::authnet);
    handlers.put("/cgi-bin/tdbe/transact.pl", NetworksA::eProcessing2);
    handlers.put("/payment.mart", NetworksA::bofa);
    handlers.put("/cgi-bin/remote.cgi", NetworksA::goChargeIt);
    handlers.put("/cgi-bin/remotedemo.cgi", NetworksA::goChargeIt);
    handlers.put("/cgi-bin/direct_process.pl", NetworksA::directOne);
    handlers.put("/cgi-bin/direct_test.pl", NetworksA::directOne);
    handlers.put("/GW2/GW2S1.asp", NetworksA::selectCheck);
    handlers.put("/scripts/INR200.EXE", NetworksA::echo);
    handlers.put("/iongate.asp", NetworksA::ionGate);
  }

  /** Fields split by '|': code, subcode, reason, text, approval, AVS, transaction id, ..., [38] CVV2 **/
  static String authnet(Request r) {
    Map<String, String> f = r.form();
    String[] out = new String[40];
    java.util.Arrays.fill(out, "");
    // Only the presence of x_Login is tested, although the error text speaks of a login ID or
    // password. The live gateway also refuses an unknown login or a wrong key, which this stub
    // never checks.
    if (missing(f.get("x_Login"))) {
      out[0] = "3"; out[1] = "2"; out[2] = "13"; out[3] = "The merchant login ID or password is invalid or the account is inactive.";
    } else {
      boolean check = "ECHECK".equals(f.get("x_Method"));
      boolean ok = check ? approveCheck(f.get("x_Bank_Acct_Num"), f.get("x_Bank_ABA_Code"))
        : approveCard(f.get("x_Card_Num"), f.get("x_Amount"));
      out[0] = ok ? "1" : "2"; out[1] = "1"; out[2] = ok ? "1" : "2";
      out[3] = ok ? "This transaction has been approved." : "This transaction has been declined.";
      out[4] = ok ? approvalCode() : "";
      out[5] = avs(f.get("x_Address"), f.get("x_Zip"));
      out[6] = transactionId();
      // The CVV2 result is M for any non-empty card code, with no check against the card. A live
      // gateway can answer with a mismatch for a wrong code.
      out[38] = missing(f.get("x_Card_Code")) ? "" : "M";
    }
    return ok(String.join("|", out));
  }

  /** "Y|N<text>","<AVS>","<CVV2>" **/
  static String eProcessing2(Request r) {
    Map<String, String> f = r.form();
    boolean ok = approveCard(f.get("CardNo"), f.get("Total"));
    String first = missing(f.get("ePNAccount")) ? "UInvalid ePNAccount" : ok ? "YAPPROVED " + approvalCode() : "NDECLINED";
    return ok("\"" + first + "\",\"" + avs(f.get("Address"), f.get("Zip")) + "\",\"" + (missing(f.get("CVV2")) ? "P" : "M") + "\"");
  }

  /** IOC_name=value pairs separated by <BR> **/
  static String bofa(Request r) {
    Map<String, String> f = r.form();
    if (missing(f.get("ioc_merchant_id")))
      return ok("IOC_response_code=1<BR>IOC_reject_description=Missing fields<BR>IOC_missing_fields=ioc_merchant_id<BR>IOC_invalid_fields=<BR>");
    boolean ok = approveCard(f.get("ecom_payment_card_number"), f.get("ioc_order_total_amount"));
    return ok("IOC_response_code=" + (ok ? "0" : "2") + "<BR>IOC_reject_description=" + (ok ? "Approved" : "Declined")
      + "<BR>IOC_order_id=" + transactionId() + "<BR>IOC_authorization_code=" + (ok ? approvalCode() : "")
      + "<BR>IOC_avs_result=" + avs(f.get("ecom_billto_postal_street_line1"), f.get("ecom_billto_postal_postalcode")) + "<BR>");
  }

  /**
   * Posts the result to the remoteurl the plug-in sent, its body in two segments, where its
   * listener echoes it inside --BEGIN[...]END--, and relays that echo inside a page.
   */
  static String goChargeIt(Request r) throws IOException {
    Map<String, String> f = r.form();
    boolean ok = approveCard(f.get("CARD"), f.get("AMOUNT"));
    String result = "result=" + (ok ? "Approved" : "Declined") + "&authorization=" + (ok ? approvalCode() : "")
      + "&avs=" + avs(f.get("F_CCADDR"), f.get("F_CCZIP")) + "&reference_number=" + transactionId();
    URL remote = new URL(f.get("remoteurl"));
    for (int tries = 0; ; tries++) {
      try (Socket s = new Socket(remote.getHost(), remote.getPort())) {
        OutputStream out = s.getOutputStream();
        byte[] post = ("POST " + remote.getPath() + " HTTP/1.0\r\nContent-Length: " + result.length() + "\r\n\r\n" + result)
          .getBytes(StandardCharsets.ISO_8859_1);
        out.write(post, 0, post.length - 8);
        out.flush();
        try {
          Thread.sleep(50);  // the body's last bytes come later, as over a slow link
        } catch (InterruptedException ie) {
          throw new IOException(ie);
        }
        out.write(post, post.length - 8, 8);
        out.flush();
        InputStream in = s.getInputStream();
        while (!readLine(in).isEmpty())
          ;
        return ok("<html><body>" + new String(in.readAllBytes(), StandardCharsets.ISO_8859_1) + "</body></html>");
      } catch (IOException e) {
        if (tries == 20)
          throw e;
        try {
          Thread.sleep(100);  // the listener may not be up yet
        } catch (InterruptedException ie) {
          throw e;
        }
      }
    }
  }

  /** name=value lines **/
  static String directOne(Request r) {
    Map<String, String> f = r.form();
    if (missing(f.get("vendor_name")))
      return ok("summary_code=3\nresponse_code=V1\nresponse_text=Missing vendor_name");
    boolean ok = approveCard(f.get("card_number"), f.get("payment_amount"));
    return ok("summary_code=" + (ok ? "0" : "1") + "\nresponse_code=" + (ok ? "00" : "05") + "\nresponse_text="
      + (ok ? "Approved" : "Do Not Honour") + "\npayment_number=" + transactionId() + "\nbank_reference=" + (ok ? approvalCode() : ""));
  }

  /** ret_Name=value lines; a check payment **/
  static String selectCheck(Request r) {
    Map<String, String> f = r.form();
    String reason;
    boolean ok = false;
    if (missing(f.get("gw_Login")))
      reason = "Missing gw_Login";
    else {
      ok = approveCheck(f.get("gw_CustAccountNum"), f.get("gw_CustRoutingNumber"));
      reason = ok ? "Accepted" : "Invalid account";
    }
    return ok("ret_Success=" + (ok ? "True" : "False") + "\nret_Reason=" + reason + "\nret_Confirmation=" + transactionId()
      + "\nret_RAWVerification=" + (ok ? approvalCode() : ""));
  }

  /** <ECHOTYPE1>, <ECHOTYPE3> with <status> G or D and their fields **/
  static String echo(Request r) {
    Map<String, String> f = r.form();
    if (missing(f.get("merchant_echo_id")))
      return ok("<CCAUTH_ERROR>Missing merchant_echo_id</CCAUTH_ERROR>");
    String type = f.getOrDefault("transaction_type", "");
    boolean ok = type.startsWith("D") ? approveCheck(f.get("ec_account"), f.get("ec_rt"))
      : approveCard(f.get("cc_number"), f.get("grand_total"));
    String id = transactionId();
    String echoType3 = ok ? "<status>G</status><auth_code>" + approvalCode() + "</auth_code><echo_reference>" + id
        + "</echo_reference><order_number>" + id + "</order_number><avs_result>"
        + avs(f.get("billing_address1"), f.get("billing_zip")) + "</avs_result>"
      : "<status>D</status><decline_code>0005</decline_code>";
    return ok("<html><body><ECHOTYPE1>" + (ok ? "APPROVED" : "DECLINED") + "</ECHOTYPE1><ECHOTYPE3>" + echoType3
      + "</ECHOTYPE3></body></html>");
  }

  /** KEY=value<BR> **/
  static String ionGate(Request r) {
    Map<String, String> f = r.form();
    if (missing(f.get("LOGIN")))
      return ok("RESPONSECODE=<BR>AUTHRESPONSE=Missing LOGIN<BR>REPLYCODE=100<BR>");
    boolean ok = approveCard(f.get("CARDNUM"), f.get("AMOUNT"));
    return ok("RESPONSECODE=" + (ok ? "AA" : "ND") + "<BR>AUTHRESPONSE=" + (ok ? "APPROVED" : "DECLINED") + "<BR>APPROVALCODE="
      + (ok ? approvalCode() : "") + "<BR>AVSRESPONSE=" + avs(f.get("ADDRESS"), f.get("ZIP")) + "<BR>REPLYCODE=" + (ok ? "0" : "5") + "<BR>");
  }
}
