package com.synonex.ecomm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The plug-in's own functions, as FileMaker calls them, with no gateway involved **/
class PluginTest {

  final Host fm = new Host();

  @Test
  void versions() {
    assertEquals("CCAuthorize v2.8.2", fm.call("CCAU-LongVersion"));
    assertEquals("2.8.2", fm.call("CCAU-ShortVersion"));
  }

  @Test
  void creditCardValidate() {
    assertEquals("1", fm.call("CCAU-CreditCardValidate 4111111111111111"));
    assertEquals("0", fm.call("CCAU-CreditCardValidate 4111111111111112"));
    assertTrue(fm.call("CCAU-CreditCardValidate").startsWith("ERR:"));
  }

  @Test
  void creditCardType() {
    assertEquals("Visa", fm.call("CCAU-CreditCardType 4111111111111111"));
    assertEquals("American Express", fm.call("CCAU-CreditCardType 378282246310005"));
    assertEquals("MasterCard", fm.call("CCAU-CreditCardType 5500000000000004"));
  }

  @Test
  void newTransaction() {
    assertEquals("OK: echo Transaction Created", fm.call("CCAU-NewTransaction echo"));
    assertEquals("ECHO", fm.plugin.transactionFields.get("X_PAYMENT_NETWORK"));
    assertTrue(fm.call("CCAU-NewTransaction NOSUCHNET").startsWith("ERR: Invalid payment network"));
  }

  @Test
  void addParameter() {
    assertTrue(fm.call("CCAU-AddParameter x_login=a").startsWith("ERR: CCAU-NewTransaction must be called first"));
    fm.call("CCAU-NewTransaction");
    assertEquals("OK: Parameter(s) Added", fm.call("CCAU-AddParameter login=abc | X_Amount=1.00 | x_exp_date=12/29"));
    assertEquals("abc", fm.plugin.transactionFields.get("X_LOGIN"));
    assertEquals("1.00", fm.plugin.transactionFields.get("X_AMOUNT"));
    assertEquals("1229", fm.plugin.transactionFields.get("X_EXP_DATE"));
  }

  @Test
  void getBeforeSendAndBadTimeout() {
    fm.call("CCAU-NewTransaction AUTHNET");
    assertEquals(fm.plugin.noResponseError, fm.call("CCAU-GetResponseCode"));
    assertEquals(fm.plugin.noResponseError, fm.call("CCAU-GetResponse x_trans_id"));
    assertTrue(fm.call("CCAU-SendTransaction soon").startsWith("ERR: Invalid timeout value"));
  }

  @Test
  void lateResponseOfAnAbandonedSendIsDropped() throws Exception {
    standin.GatewayServer.start();
    Thread.currentThread().interrupt();  // the wait ends at once and the send goes on
    assertEquals("3", fm.pay("AUTHNET", Host.CARD + Host.GOOD));
    fm.call("CCAU-NewTransaction AUTHNET");
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (t instanceof TransactionThread)
        t.join();
    assertEquals(fm.plugin.noResponseError, fm.call("CCAU-GetResponseCode"));
  }
}
