package com.synonex.ecomm;

import standin.FileMaker;
import standin.GatewayServer;

/**
 * The tests' FileMaker: one plug-in instance, driven through its external functions as
 * "CCAU-Name text" lines by the FileMaker stand-in.
 */
class Host {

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

  /** The response as the Get functions show it: code|text|transaction id|approval|AVS **/
  String response() {
    return call("CCAU-GetResponseCode") + "|" + call("CCAU-GetResponseText") + "|" + call("CCAU-GetTransactionId")
      + "|" + call("CCAU-GetBankApprovalCode") + "|" + call("CCAU-GetAvsCode");
  }
}
