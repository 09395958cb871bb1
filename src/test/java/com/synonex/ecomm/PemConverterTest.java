package com.synonex.ecomm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.synonex.ecomm.pem.PemConverter;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PemConverterTest {

  @Test
  void pemToDer(@TempDir Path dir) throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream("stubs/gateway.p12")) {
      ks.load(in, "stubpass".toCharArray());
    }
    byte[] key = ks.getKey("gateway", "stubpass".toCharArray()).getEncoded();
    Certificate cert = ks.getCertificate("gateway");
    Base64.Encoder b64 = Base64.getMimeEncoder(64, "\n".getBytes());
    Files.writeString(dir.resolve("store1.pem"),
      "-----BEGIN PRIVATE KEY-----\n" + b64.encodeToString(key) + "\n-----END PRIVATE KEY-----\n"
      + "-----BEGIN CERTIFICATE-----\n" + b64.encodeToString(cert.getEncoded()) + "\n-----END CERTIFICATE-----\n");
    PemConverter.main(new String[] { "store1", dir.toString() });
    assertArrayEquals(key, Files.readAllBytes(dir.resolve("store1key.der")));
    assertArrayEquals(cert.getEncoded(), Files.readAllBytes(dir.resolve("store1cert.der")));
  }
}
