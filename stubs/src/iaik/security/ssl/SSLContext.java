package iaik.security.ssl;

/**
 * Stand-in for the IAIK iSaSiLk SDK (commercial, not available): the settings of a TLS
 * connection, carried out by the JDK's own TLS.
 */
public class SSLContext {

  CipherSuite[] cipherSuites;
  String[] protocols;

  public void setEnabledCipherSuites(CipherSuite[] suites) {
    cipherSuites = suites;
  }

  /** Versions as on the wire: 0x0301 is TLS 1.0, 0x0303 TLS 1.2 **/
  public void setAllowedProtocolVersions(int min, int max) {
    protocols = new String[max - min + 1];
    for (int v = min; v <= max; v++)
      protocols[v - min] = v == 0x0301 ? "TLSv1" : "TLSv1." + (v - 0x0301);
  }
}
