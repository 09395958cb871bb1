package iaik.security.ssl;

/**
 * Stand-in for the IAIK iSaSiLk SDK (commercial, not available): a cipher suite, named by the
 * JDK's own TLS name for it.
 */
public class CipherSuite {

  public static final CipherSuite SSL_RSA_WITH_3DES_EDE_CBC_SHA = new CipherSuite("SSL_RSA_WITH_3DES_EDE_CBC_SHA");
  public static final CipherSuite SSL_RSA_WITH_RC4_SHA = new CipherSuite("SSL_RSA_WITH_RC4_128_SHA");
  public static final CipherSuite SSL_RSA_WITH_RC4_MD5 = new CipherSuite("SSL_RSA_WITH_RC4_128_MD5");
  public static final CipherSuite TLS_RSA_WITH_AES_128_CBC_SHA = new CipherSuite("TLS_RSA_WITH_AES_128_CBC_SHA");
  public static final CipherSuite TLS_RSA_WITH_AES_256_CBC_SHA = new CipherSuite("TLS_RSA_WITH_AES_256_CBC_SHA");

  final String name;

  CipherSuite(String name) {
    this.name = name;
  }
}
