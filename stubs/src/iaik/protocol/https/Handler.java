package iaik.protocol.https;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Stand-in for the IAIK https protocol handler (commercial, not available), found through
 * java.protocol.handler.pkgs=iaik.protocol.
 */
public class Handler extends URLStreamHandler {

  protected URLConnection openConnection(URL u) {
    return new HttpsURLConnection(u);
  }

  protected int getDefaultPort() {
    return 443;
  }
}
