package iaik.security.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-in for the IAIK iSaSiLk SDK (commercial, not available): a client TLS socket, opened by
 * the JDK's own TLS with the context's cipher suites and versions. Trust is the JDK's
 * (javax.net.ssl.trustStore).
 */
public class SSLSocket extends Socket {

  private final javax.net.ssl.SSLSocket socket;

  public SSLSocket(String host, int port, SSLContext context) throws IOException {
    socket = (javax.net.ssl.SSLSocket) SSLSocketFactory.getDefault().createSocket(host, port);
    if (context.cipherSuites != null) {
      List<String> supported = Arrays.asList(socket.getSupportedCipherSuites());
      List<String> names = new ArrayList<>();
      for (CipherSuite s : context.cipherSuites)
        if (supported.contains(s.name))
          names.add(s.name);
      socket.setEnabledCipherSuites(names.toArray(new String[0]));
    }
    if (context.protocols != null)
      socket.setEnabledProtocols(context.protocols);
    socket.startHandshake();
  }

  public InputStream getInputStream() throws IOException {
    return socket.getInputStream();
  }

  public OutputStream getOutputStream() throws IOException {
    return socket.getOutputStream();
  }

  public synchronized void close() throws IOException {
    socket.close();
  }
}
