package com.synonex.ecomm;

import static com.synonex.ecomm.Host.BAD;
import static com.synonex.ecomm.Host.CARD;
import static com.synonex.ecomm.Host.GOOD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.GatewayServer.lastApprovalCode;
import static standin.GatewayServer.lastTransactionId;

import com.synonex.fm.FMPluginBroker;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Payments through the networks whose gateways use a vendor SDK (stand-ins in stubs/src), against the stand-in **/
class GatewaysCTest {

  final Host fm = new Host();

  @Test
  void verisign() throws Exception {
    assertEquals("1", fm.pay("VERISIGN", CARD + GOOD), fm.call("CCAU-GetResponseText"));
    assertEquals("1|Approved|" + lastTransactionId + "|" + lastApprovalCode + "|YY", fm.response());
    assertEquals("2", fm.pay("VERISIGN", CARD + BAD));
    // a voice authorization sends X_AUTH_CODE, not the ship-to address
    assertEquals("1", fm.pay("VERISIGN", CARD + GOOD + "|x_type=CAPTURE_ONLY|x_auth_code=654321|x_shipto_address=2 Elm St"));
    assertEquals("654321", fm.call("CCAU-GetBankApprovalCode"));
  }

  @Test
  void linkPointConvertsPem() throws Exception {
    Path key = FMPluginBroker.getPreferencesDir().toPath().resolve("1001key.der");
    Path cert = key.resolveSibling("1001cert.der");
    Files.deleteIfExists(key);
    Files.deleteIfExists(cert);
    assertEquals("1", fm.pay("LINKPOINT", CARD + GOOD), fm.call("CCAU-GetResponseText"));
    assertEquals("1|Transaction approved|" + lastTransactionId + "|" + lastApprovalCode + "|Y", fm.response());
    assertTrue(Files.exists(key) && Files.exists(cert));
    assertEquals("2", fm.pay("LINKPOINT", CARD + BAD));
  }

  @Test
  void psiGate() throws Exception {
    assertEquals("1", fm.pay("PSIGATE", CARD + GOOD), fm.call("CCAU-GetResponseText"));
    assertEquals("1|Transaction approved|" + lastTransactionId + "|" + lastApprovalCode + "|Y", fm.response());
    assertEquals("2", fm.pay("PSIGATE", CARD + BAD));
    assertEquals("Declined", fm.call("CCAU-GetResponseText"));
  }

  @Test
  void eSelect() throws Exception {
    assertEquals("1", fm.pay("E-SELECT", CARD + GOOD), fm.call("CCAU-GetResponseText"));
    assertEquals("1|Successful transaction|" + lastTransactionId + "|" + lastApprovalCode + "|", fm.response());
    assertEquals("2", fm.pay("E-SELECT", CARD + BAD));
  }

  @Test
  void dataCash() throws Exception {
    String card = CARD + "|x_encryption_key=k1";
    assertEquals("1", fm.pay("DATACASH", card + GOOD + "|x_currency=GBP"), fm.call("CCAU-GetResponseText"));
    assertEquals("1|ACCEPTED|" + lastTransactionId + "|" + lastApprovalCode + "|", fm.response());
    assertEquals("2", fm.pay("DATACASH", card + BAD + "|x_currency=GBP"));
    assertEquals("3", fm.pay("DATACASH", card + GOOD));
    assertEquals("Plugin Error: DataCash transactions require a three-letter currency code (e.g., USD, GBP, EUR).",
      fm.call("CCAU-GetResponseText"));
  }

  @Test
  void keyFilesInCompanionDir(@TempDir Path dir) throws Exception {
    Path prefs = FMPluginBroker.getPreferencesDir().toPath();
    Files.copy(prefs.resolve("1001.pem"), dir.resolve("1001.pem"));
    System.setProperty("JavaCompanion.dir", dir.toString());
    try {
      for (String network : new String[] {"LINKPOINT", "PSIGATE"}) {
        Files.deleteIfExists(prefs.resolve("1001key.der"));
        Files.deleteIfExists(prefs.resolve("1001cert.der"));
        assertEquals("1", fm.pay(network, CARD + GOOD), network + ": " + fm.call("CCAU-GetResponseText"));
      }
    } finally {
      System.clearProperty("JavaCompanion.dir");
    }
  }
}
