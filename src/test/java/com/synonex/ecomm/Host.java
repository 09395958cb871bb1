package com.synonex.ecomm;

import com.synonex.fm.FMPluginBroker;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.function.Executable;
import standin.FileMaker;
import standin.GatewayServer;

/**
 * The tests' FileMaker: one plug-in instance, driven through its external functions as
 * "CCAU-Name text" lines by the FileMaker stand-in.
 */
class Host {

  /** A card payment's fields; the login is store 1001, whose key and certificate are stubs/prefs/1001.pem **/
  static final String CARD = "x_login=1001|x_password=pw|x_amount=12.50|x_exp_date=12/29|x_method=CC"
    + "|x_first_name=Ann|x_last_name=Lee|x_address=1 Main St|x_zip=12345|x_city=Springfield|x_state=IL|x_invoice_num=77";
  /** A card number that passes the Luhn check, and one that fails it **/
  static final String GOOD = "|x_card_num=4111111111111111", BAD = "|x_card_num=4111111111111112";

  final AuthnetFM plugin = new AuthnetFM();

  String call(String line) {
    try {
      return FileMaker.call(plugin, line);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** NewTransaction, AddParameter and SendTransaction against the gateway stand-in; the send's result **/
  String pay(String network, String parameters) throws Exception {
    GatewayServer.start();
    call("CCAU-NewTransaction " + network);
    call("CCAU-AddParameter " + parameters);
    return call("CCAU-SendTransaction 30");
  }

  /** What the payments print to the debug trace (System.err) with the protocol trace on **/
  static String trace(Executable payments) throws Throwable {
    PrintStream err = System.err;
    ByteArrayOutputStream trace = new ByteArrayOutputStream();
    System.setErr(new PrintStream(trace, true));
    FMPluginBroker._debug = AuthnetFM.debugEnabled = true;
    try {
      payments.execute();
    } finally {
      System.setErr(err);
      FMPluginBroker._debug = AuthnetFM.debugEnabled = false;
    }
    return trace.toString();
  }

  /** The response as the Get functions show it: code|text|transaction id|approval|AVS **/
  String response() {
    return call("CCAU-GetResponseCode") + "|" + call("CCAU-GetResponseText") + "|" + call("CCAU-GetTransactionId")
      + "|" + call("CCAU-GetBankApprovalCode") + "|" + call("CCAU-GetAvsCode");
  }
}
