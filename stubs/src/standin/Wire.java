package standin;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The vendor SDK stand-ins' way to their gateway: an HTTP/1.0 POST over TLS, with the JDK's
 * trust (javax.net.ssl.trustStore).
 */
public class Wire {

  /** Posts the body to host:port path and returns the reply's body **/
  public static String post(String host, int port, String path, String body) throws IOException {
    return post(InetAddress.getByName(host), host, port, path, body, 0);
  }

  public static String post(InetAddress address, String host, int port, String path, String body, int timeoutMillis)
      throws IOException {
    try (SSLSocket s = (SSLSocket) SSLSocketFactory.getDefault().createSocket(address, port)) {
      s.setSoTimeout(timeoutMillis);
      OutputStream out = s.getOutputStream();
      out.write(("POST " + path + " HTTP/1.0\r\nHost: " + host + "\r\nContent-Type: application/x-www-form-urlencoded\r\n"
          + "Content-Length: " + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.ISO_8859_1));
      out.flush();
      InputStream in = new BufferedInputStream(s.getInputStream());
      String status = GatewayServer.readLine(in);
      while (!GatewayServer.readLine(in).isEmpty())
        ;
      String reply = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
      if (!status.contains(" 200 "))
        throw new IOException(status + ": " + reply);
      return reply;
    }
  }

  /** Encodes name=value pairs as a form, leaving out null values **/
  public static String form(Map<String, ?> fields) {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, ?> e : fields.entrySet())
      if (e.getValue() != null)
        sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=')
          .append(URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.ISO_8859_1));
    return sb.toString();
  }

  /** Decodes a form into its fields **/
  public static Map<String, String> fields(String form) {
    Map<String, String> m = new LinkedHashMap<>();
    GatewayServer.parseForm(form.trim(), m);
    return m;
  }
}
