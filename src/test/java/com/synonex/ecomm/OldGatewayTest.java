package com.synonex.ecomm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.GatewayServer.lastApprovalCode;
import static standin.GatewayServer.lastCipherSuite;
import static standin.GatewayServer.lastTransactionId;

import com.synonex.fm.FMPluginBroker;
import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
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

  /** BofA and SurePay enable AES suites, not only 3DES and RC4 **/
  @Test
  void bofaAndSurePayUseAes() throws Exception {
    for (PaymentGateway g : new PaymentGateway[] { new BofaGateway(), new SurePayGateway() }) {
      g.setFirstName("Ann");
      g.setLastName("Lee");
      g.setAddress("1 Main St");
      g.setInvoiceNum("77");
      PaymentResponse r = send(g);
      assertEquals(PaymentResponse.RESP_APPROVED, r.getResponseCode(), g + ": " + r.getResponseText());
      assertTrue(lastCipherSuite.contains("AES"), g + ": " + lastCipherSuite);
    }
  }

  /** With debug on, the trace shows no card code, expiry, routing number or licence number **/
  @Test
  void debugTraceMasksSecrets() throws Throwable {
    String trace = Host.trace(() -> {
      for (PaymentGateway g : new PaymentGateway[] { new AuthnetGateway(), new BofaGateway(), new EFSNetGateway() }) {
        g.setCardVerificationValue("987");
        send(g);
      }
      PaymentGateway g = new AuthnetGateway();
      g.setPaymentMethod("ECHECK");
      g.setBankABACode("021000021");
      g.setDriversLicense("D7654321");
      g.sendTransaction();
    });
    for (String secret : new String[] { "x_Card_Code=987", "x_Exp_Date=12/29", "ecom_payment_card_verification=987",
        "CardVerificationValue=987", "x_Bank_ABA_Code=021000021", "x_Drivers_License_Num=D7654321" })
      assertFalse(trace.contains(secret), secret);
  }

  /** Store files converted in the JavaCompanion.dir folder are found there **/
  @Test
  void linkPointJavaCompanionDir(@TempDir File dir) throws Exception {
    Files.copy(new File(FMPluginBroker.getPreferencesDir(), "1001.pem").toPath(), new File(dir, "merchant1.pem").toPath());
    System.setProperty("JavaCompanion.dir", dir.getPath());
    try {
      PaymentResponse r = send(new LinkPointGateway());
      assertEquals(PaymentResponse.RESP_APPROVED, r.getResponseCode(), r.getResponseText());
    } finally {
      System.clearProperty("JavaCompanion.dir");
    }
  }
}
