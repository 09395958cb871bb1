package com.synonex.ecomm;

import static com.synonex.ecomm.Host.BAD;
import static com.synonex.ecomm.Host.CARD;
import static com.synonex.ecomm.Host.GOOD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.GatewayServer.lastApprovalCode;
import static standin.GatewayServer.lastCipherSuite;
import static standin.GatewayServer.lastTransactionId;

import org.junit.jupiter.api.Test;

/** Payments through the networks whose gateways write their own requests on a TLS socket, against the stand-in **/
class GatewaysBTest {

  final Host fm = new Host();

  @Test
  void bluePay() throws Throwable {
    assertEquals("1", fm.pay("BLUEPAY", CARD + GOOD));
    assertEquals("1|Approved|" + lastTransactionId + "|" + lastApprovalCode + "|Y", fm.response());
    assertTrue(lastCipherSuite.contains("AES"), lastCipherSuite);
    assertEquals("2", fm.pay("BLUEPAY", CARD + BAD));
    assertEquals("2|Declined|" + lastTransactionId + "||", fm.response());
    // the debug trace shows no card number, expiry or CVV
    String trace = Host.trace(() -> assertEquals("1", fm.pay("BLUEPAY", CARD + GOOD + "|x_cvv2=123")));
    assertTrue(trace.contains("CC_NUM=XXX"), trace);
    assertFalse(trace.matches("(?s).*(4111111111111111|CC_Expires=1229|CVCCVV2=123).*"), trace);
  }

  @Test
  void eMatters() throws Exception {
    assertEquals("1", fm.pay("EMATTERS", CARD + GOOD));
    assertEquals("1|Approved|" + lastTransactionId + "|" + lastApprovalCode + "|", fm.response());
    assertEquals("3", fm.pay("EMATTERS", CARD + BAD));
    assertEquals("Do Not Honour", fm.call("CCAU-GetResponseText"));
  }

  @Test
  void efsNet() throws Exception {
    assertEquals("1", fm.pay("EFSNET", CARD + GOOD + "|x_cvv2=123"));
    assertEquals("1|APPROVED|" + lastTransactionId + "|" + lastApprovalCode + "|Y", fm.response());
    assertEquals("M", fm.call("CCAU-GetResponse CVV2"));
    assertEquals("2", fm.pay("EFSNET", CARD + BAD));
  }

  @Test
  void viaKlix() throws Exception {
    assertEquals("1", fm.pay("VIAKLIX", CARD + GOOD + "|x_merchant_id=M1|x_cvv2=123"));
    assertTrue(lastCipherSuite.contains("AES"), lastCipherSuite);
    assertEquals("1|APPROVAL|" + lastTransactionId + "|" + lastApprovalCode + "|Y", fm.response());
    assertEquals("M", fm.call("CCAU-GetResponse CVV2"));
    assertEquals("2", fm.pay("VIAKLIX", CARD + BAD + "|x_merchant_id=M1"));
  }

  @Test
  void surePay() throws Exception {
    assertEquals("1", fm.pay("SUREPAY", CARD + GOOD + "|x_cvv2=123"));
    assertTrue(lastCipherSuite.contains("AES"), lastCipherSuite);
    assertEquals("1|Authorized [CVV2: M]|" + lastTransactionId + "|" + lastApprovalCode + "|Y", fm.response());
    assertEquals("2", fm.pay("SUREPAY", CARD + BAD));
  }

  @Test
  void achDirect() throws Exception {
    assertEquals("1", fm.pay("ACHDIRECT", CARD + GOOD));
    assertEquals("1|APPROVED|" + lastTransactionId + "|" + lastApprovalCode + "|Y", fm.response());
    assertTrue(lastCipherSuite.contains("AES"), lastCipherSuite);
    String check = CARD.replace("x_method=CC", "x_method=ECHECK") + "|x_test_request=TRUE|x_bank_acct_num=123456789";
    assertEquals("1", fm.pay("ACHDIRECT", check + "|x_bank_aba_code=011000015"));
    assertEquals("2", fm.pay("ACHDIRECT", check + "|x_bank_aba_code=0110"));
    assertEquals("2|DECLINED|" + lastTransactionId + "||Y", fm.response());
  }

  @Test
  void achDirectErrors() throws Exception {
    assertEquals("3", fm.pay("ACHDIRECT", CARD.replace("x_login=1001|", "") + GOOD));
    assertEquals("Missing Field(s): pg_merchant_id", fm.call("CCAU-GetResponseText"));
    assertEquals("3", fm.pay("ACHDIRECT", CARD + GOOD + "|x_type=REFUND"));
  }

  @Test
  void debugTraceHidesSecrets() throws Throwable {
    for (String network : new String[] {"VIAKLIX", "SUREPAY"}) {
      String t = Host.trace(() -> assertEquals("1", fm.pay(network, CARD + GOOD + "|x_merchant_id=M1|x_password=Secret9|x_cvv2=4739"), network));
      // the stand-in's made-up numbers could hold the CVV's digits by chance
      t = t.replace(lastTransactionId, "").replace(lastApprovalCode, "");
      assertTrue(t.contains("12.50"), network);
      for (String secret : new String[] {"4111111111111111", "Secret9", "4739"})
        assertFalse(t.contains(secret), network + " shows " + secret);
    }
  }
}
