package iaik.security.ssl;

/**
 * Stand-in for the IAIK iSaSiLk SDK (commercial, not available): a list of cipher suites. This
 * stand-in knows only the RSA suites of CipherSuite, and every list holds all of them.
 */
public class CipherSuiteList {

  public CipherSuiteList(int kind) {
  }

  public CipherSuite[] toArray() {
    return new CipherSuite[] { CipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA, CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA,
      CipherSuite.SSL_RSA_WITH_3DES_EDE_CBC_SHA, CipherSuite.SSL_RSA_WITH_RC4_SHA, CipherSuite.SSL_RSA_WITH_RC4_MD5 };
  }
}
