package com.datacash.client;

import com.datacash.client.errors.BadAgent;
import com.datacash.client.errors.BadRequest;
import com.datacash.errors.FailureReport;
import com.datacash.logging.Logger;
import java.io.IOException;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import standin.Wire;

/**
 * Stand-in for the DataCash Java client SDK, which can't be had here: sends a request to the
 * DataCash server given by setHost and setPort, and gives back its answer.
 *
 * Wire: POST /datacash to that address and port over TLS, within setTimeout's milliseconds, as a
 * form (unset fields left out): merchant_id, password, method (auth, pre, refund, fulfill),
 * amount (two decimals), currency (ISO 4217 code); for auth, pre and refund also merchant_ref,
 * card_number, expiry_date (MM/YY), start_date (MM/YY), issue_number; for fulfill
 * datacash_reference, auth_code. The encryption key is required by verify() but not sent.
 * Reply: a form; authorised (true/false, required) → isAuthorised, message → getMessage,
 * result (the bank's authorisation code) → getResult, datacash_reference (a number) →
 * getDataCashRef.
 * request() throws a FailureReport when agent or request is incomplete, the server can't be
 * reached, answers other than 200, or the reply lacks authorised. Request and reply are logged to
 * the Logger given, if any, the card number masked.
 */
public class Agent {

  private InetAddress host;
  private int port;
  private int timeout;
  private String password;
  private Integer merchantId;
  private String encryptionKey;

  public void setHost(InetAddress host) {
    this.host = host;
  }

  public void setPort(int port) {
    this.port = port;
  }

  /** In milliseconds; 0 waits for ever **/
  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public void setMerchantId(Integer merchantId) {
    this.merchantId = merchantId;
  }

  public void setEncryptionKey(String encryptionKey) {
    this.encryptionKey = encryptionKey;
  }

  /** null when the agent has all it needs, else a BadAgent saying what is missing **/
  public BadAgent verify() {
    String missing = host == null ? "host"
        : port <= 0 ? "port"
        : timeout < 0 ? "timeout"
        : merchantId == null ? "merchant id"
        : password == null || password.isEmpty() ? "password"
        : encryptionKey == null || encryptionKey.isEmpty() ? "encryption key" : null;
    return missing == null ? null : new BadAgent("Agent lacks " + missing);
  }

  /** Sends the request and returns the server's answer **/
  public Response request(Request request, Logger logger) throws FailureReport {
    BadAgent badAgent = verify();
    if (badAgent != null)
      throw badAgent;
    if (request == null)
      throw new BadRequest("No request to send");
    BadRequest badRequest = request.verify();
    if (badRequest != null)
      throw badRequest;
    Map<String, Object> f = new LinkedHashMap<>();
    f.put("merchant_id", merchantId);
    f.put("password", password);
    request.allFields(f);
    String body = Wire.form(f);
    log(logger, "DataCash request to " + host.getHostName() + ":" + port + ": " + masked(f));
    String reply;
    try {
      reply = Wire.post(host, host.getHostName(), port, "/datacash", body, timeout);
    } catch (IOException e) {
      log(logger, "DataCash request failed: " + e);
      throw new FailureReport("DataCash server failed: " + e.getMessage(), e);
    }
    log(logger, "DataCash response: " + reply.trim());
    Map<String, String> fields = Wire.fields(reply);
    if (!fields.containsKey("authorised"))
      throw new FailureReport("DataCash reply not understood: " + reply.trim());
    return new Response(fields);
  }

  private static void log(Logger logger, String line) {
    if (logger != null)
      logger.log(line);
  }

  /** The form with the card number cut to its last 4 digits and no password **/
  private static String masked(Map<String, Object> f) {
    Map<String, Object> m = new LinkedHashMap<>(f);
    m.remove("password");
    Object card = m.get("card_number");
    if (card != null) {
      String s = card.toString();
      m.put("card_number", "****" + s.substring(Math.max(0, s.length() - 4)));
    }
    return Wire.form(m);
  }
}
