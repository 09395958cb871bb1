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
import standin.GatewayServer;

/** Payments through the networks whose gateways speak plain HTTP forms, against the stand-in **/
class GatewaysATest {

  final Host fm = new Host();

  @Test
  void authnetFamily() throws Exception {
    for (String network : new String[] { "AUTHNET", "PLANETPAYMENT", "EPROCESSING" }) {
      assertEquals("1", fm.pay(network, CARD + GOOD + "|x_cvv2=123"));
      assertEquals("1|This transaction has been approved.|" + lastTransactionId + "|" + lastApprovalCode + "|Y", fm.response());
      assertEquals("M", fm.call("CCAU-GetResponse CVV2"));
    }
  }

  @Test
  void authnetDeclineKeepsEmptyApprovalCode() throws Exception {
    assertEquals("2", fm.pay("AUTHNET", CARD + BAD + "|x_zip="));
    assertEquals("2|This transaction has been declined.|" + lastTransactionId + "||A", fm.response());
    assertEquals("3", fm.pay("AUTHNET", "x_amount=1.00" + GOOD));
    assertEquals("13", fm.call("CCAU-GetResponseReasonCode"));
  }

  @Test
  void eProcessing2() throws Exception {
    assertEquals("1", fm.pay("EPROCESSING2", CARD + GOOD), fm.call("CCAU-GetResponseText"));
    assertEquals("1|APPROVED " + lastApprovalCode + "||APPROVED " + lastApprovalCode + "|Y", fm.response());
    assertEquals("2", fm.pay("EPROCESSING2", CARD + BAD));
    assertEquals("3", fm.pay("EPROCESSING2", CARD.replace("x_amount=12.50", "x_amount=") + GOOD));
  }

  @Test
  void bofa() throws Exception {
    assertEquals("1", fm.pay("BOFA", CARD + GOOD));
    assertEquals("1|Transaction Complete|" + lastTransactionId + "|" + lastApprovalCode + "|Y", fm.response());
    assertEquals("2", fm.pay("BOFA", CARD + BAD));
  }

  @Test
  void goChargeIt() throws Exception {
    assertEquals("1", fm.pay("GOCHARGEIT", CARD + GOOD));
    assertEquals("1|Approved|" + lastTransactionId + "|" + lastApprovalCode + "|Y", fm.response());
    assertTrue(lastCipherSuite.contains("AES"), lastCipherSuite);
    assertEquals("2", fm.pay("GOCHARGEIT", CARD + BAD));
    assertEquals("3", fm.pay("GOCHARGEIT", CARD.replace("x_amount=12.50", "x_amount=") + GOOD));
    assertEquals("Invalid charge amount", fm.call("CCAU-GetResponseText"));
  }

  @Test
  void directOne() throws Exception {
    assertEquals("1", fm.pay("DIRECTONE", CARD + GOOD));
    assertEquals("1|Approved|" + lastTransactionId + "|" + lastApprovalCode + "|N/A", fm.response());
    assertEquals("2", fm.pay("DIRECTONE", CARD + BAD));
  }

  @Test
  void selectCheck() throws Exception {
    String check = "x_merchant_id=M1|x_location_id=L1|x_login=u|x_password=p|x_invoice_num=5|x_amount=20.00"
      + "|x_first_name=Ann|x_last_name=Lee|x_address=1 Main St|x_city=Springfield|x_state=IL|x_zip=12345"
      + "|x_phone=5551234567|x_bank_acct_type=CHECKING|x_bank_name=First Bank|x_bank_acct_num=123456789";
    assertEquals("1", fm.pay("SELECTCHECK", check + "|x_bank_aba_code=011000015"));
    assertEquals("1|Accepted|" + lastTransactionId + "|" + lastApprovalCode + "|N/A", fm.response());
    assertEquals("2", fm.pay("SELECTCHECK", check + "|x_bank_aba_code=0110"));
  }

  @Test
  void echo() throws Throwable {
    assertEquals("1", fm.pay("ECHO", CARD + GOOD));
    assertEquals("1|Approved|" + lastTransactionId + "|" + lastApprovalCode + "|Y", fm.response());
    assertEquals("2", fm.pay("ECHO", CARD + BAD));
    assertEquals("5", fm.call("CCAU-GetResponseSubcode"));
    assertEquals("3", fm.pay("ECHO", CARD + GOOD + "|x_type=SALE"));
    String log = Host.trace(() -> assertEquals("1", fm.pay("ECHO", CARD.replace("x_password=pw", "x_password=pin4321") + GOOD + "|x_cvv2=987")));
    assertTrue(log.contains("merchant_pin=XXXX"), log);
    assertFalse(log.contains("pin4321") || log.contains("cnp_security=987"), log);
  }

  @Test
  void ionGate() throws Exception {
    assertEquals("1", fm.pay("IONGATE", CARD + GOOD));
    assertEquals("1|APPROVED||" + lastApprovalCode + "|Y", fm.response());
    assertEquals("2", fm.pay("IONGATE", CARD + BAD));
  }

  @Test
  void unreachableGatewayIsAnError() throws Exception {
    GatewayServer.down = true;
    try {
      for (String network : new String[] { "AUTHNET", "BOFA", "BLUEPAY", "ACHDIRECT" }) {
        assertEquals("3", fm.pay(network, CARD + GOOD), network);
        assertTrue(fm.call("CCAU-GetResponseText").contains("Exception thrown"), fm.call("CCAU-GetResponseText"));
      }
    } finally {
      GatewayServer.down = false;
    }
  }
}
