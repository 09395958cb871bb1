package iaik.protocol.https;

import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.SSLContext;
import iaik.security.ssl.SSLSocket;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the IAIK https connection (commercial, not available): HTTP/1.0 over the IAIK
 * SSLSocket stand-in. The body written to the output stream is sent with the request method as
 * set; the input stream gives the reply body after the status line and headers.
 */
public class HttpsURLConnection extends HttpURLConnection {

  private SSLContext context = new SSLClientContext();
  private final ByteArrayOutputStream body = new ByteArrayOutputStream();
  private SSLSocket socket;
  private InputStream in;

  public HttpsURLConnection(URL url) {
    super(url);
  }

  public void setSSLContext(SSLContext context) {
    this.context = context;
  }

  public OutputStream getOutputStream() {
    return body;
  }

  public void connect() throws IOException {
    if (connected)
      return;
    socket = new SSLSocket(url.getHost(), url.getPort() < 0 ? 443 : url.getPort(), context);
    StringBuilder head = new StringBuilder(method + " " + (url.getFile().isEmpty() ? "/" : url.getFile())
        + " HTTP/1.0\r\nHost: " + url.getHost() + "\r\n");
    for (Map.Entry<String, List<String>> e : getRequestProperties().entrySet())
      for (String v : e.getValue())
        head.append(e.getKey()).append(": ").append(v).append("\r\n");
    head.append("Content-Length: ").append(body.size()).append("\r\n\r\n");
    OutputStream out = socket.getOutputStream();
    out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
    body.writeTo(out);
    out.flush();
    in = new BufferedInputStream(socket.getInputStream());
    responseCode = Integer.parseInt(readLine().split(" ")[1]);
    while (!readLine().isEmpty())
      ;
    connected = true;
  }

  private String readLine() throws IOException {
    StringBuilder sb = new StringBuilder();
    int c;
    while ((c = in.read()) >= 0 && c != '\n')
      if (c != '\r')
        sb.append((char) c);
    return sb.toString();
  }

  public InputStream getInputStream() throws IOException {
    connect();
    return in;
  }

  public void disconnect() {
    try {
      if (socket != null)
        socket.close();
    } catch (IOException e) {
    }
  }

  public boolean usingProxy() {
    return false;
  }
}
