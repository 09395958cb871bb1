package com.synonex.ecomm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static standin.GatewayServer.lastApprovalCode;
import static standin.GatewayServer.lastTransactionId;

import org.junit.jupiter.api.Test;
import standin.GatewayServer;

/** The older PaymentGateway hierarchy, used on its own against the stand-in **/
class OldGatewayTest {

  static PaymentResponse send(PaymentGateway g) throws Exception {
    GatewayServer.start();
    g.setLogin("merchant1");
    g.setPassword("pw");
    g.setAmount("12.50");
    g.setCC("4111111111111111");
    g.setExp("12/29");
    g.setType(PaymentGateway.TRANS_TYPE_SALE);
    g.setPaymentMethod(PaymentGateway.METHOD_CC);
    return g.sendTransaction();
  }

  @Test
  void authnetSendTransaction() throws Exception {
    PaymentResponse r = send(new AuthnetGateway());
    assertEquals(PaymentResponse.RESP_APPROVED, r.getResponseCode());
    assertEquals("This transaction has been approved.", r.getResponseText());
    assertEquals(lastTransactionId, r.getTransactionId());
    assertEquals(lastApprovalCode, r.getBankApprovalCode());
    assertEquals("N", r.getAvsCode());
  }

  /** ViaKlix alone checks that the gateway's certificate names its host **/
  @Test
  void viaKlixSendTransaction() throws Exception {
    PaymentGateway g = new ViaKlixGateway();
    g.setMerchantID("M1");
    PaymentResponse r = send(g);
    assertEquals(PaymentResponse.RESP_APPROVED, r.getResponseCode(), r.getResponseText());
    assertEquals(lastTransactionId, r.getTransactionId());
    assertEquals(lastApprovalCode, r.getBankApprovalCode());
  }
}
