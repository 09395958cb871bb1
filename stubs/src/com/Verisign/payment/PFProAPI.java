package com.Verisign.payment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.Map;
import standin.Wire;

/**
 * Stand-in for the VeriSign Payflow Pro SDK, which can't be had here: a context holds the host,
 * port and timeout that CreateContext names; SubmitTransaction posts the caller's parameter string
 * to that host and gives back what the gateway answers.
 *
 * Wire: POST /pfpro to the CreateContext host and port over TLS. The body is the name=value
 * string exactly as SubmitTransaction got it (USER, VENDOR, PWD, TRXTYPE, TENDER, AMT, ACCT,
 * EXPDATE, ... as the caller builds it; a value holding & or = comes as NAME[len]=value). The
 * reply body is returned as it is; the caller reads RESULT, PNREF, RESPMSG, AUTHCODE, AVSADDR,
 * AVSZIP, CVV2MATCH and ERRMSG from it.
 *
 * When the gateway can't be reached the reply is made here, as a negative RESULT (the caller's
 * table of client-side codes): -23 no host given, -30 bad timeout, -2 unknown host, -12 timeout,
 * -1 any other failure to connect or a non-200 answer; ERRMSG carries the cause. The proxy
 * settings are ignored (the stand-in wire has no proxy), and trust is the JDK's
 * (javax.net.ssl.trustStore), not the certificate folder's.
 */
public class PFProAPI {

  private String certPath;
  private String host;
  private int port;
  private int timeoutSeconds;

  public String Version() {
    return "3.0 (stand-in)";
  }

  /** The folder of the gateway's certificate file **/
  public void SetCertPath(String path) {
    certPath = path;
  }

  /** Names the gateway and the timeout, in seconds, for the transactions that follow **/
  public void CreateContext(String host, int port, int timeout, String proxyAddress, int proxyPort,
      String proxyLogin, String proxyPassword) {
    this.host = host;
    this.port = port;
    this.timeoutSeconds = timeout;
  }

  /** Sends the parameter string and returns the gateway's reply **/
  public String SubmitTransaction(String parameters) {
    if (host == null || host.isEmpty())
      return failure(-23, null);
    if (timeoutSeconds < 0)
      return failure(-30, null);
    try {
      return Wire.post(InetAddress.getByName(host), host, port, "/pfpro", parameters, timeoutSeconds * 1000);
    } catch (UnknownHostException e) {
      return failure(-2, e.getMessage());
    } catch (SocketTimeoutException e) {
      return failure(-12, e.getMessage());
    } catch (IOException e) {
      return failure(-1, e.getMessage());
    }
  }

  /** Ends the context; a new one must be created before the next transaction **/
  public void DestroyContext() {
    host = null;
    port = 0;
    timeoutSeconds = 0;
  }

  private static String failure(int result, String message) {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("RESULT", result);
    m.put("ERRMSG", message);
    return Wire.form(m);
  }
}
