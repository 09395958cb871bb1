package com.datacash.client;

import java.util.Map;

/**
 * Stand-in for the DataCash Java client SDK, which can't be had here: the gateway's answer to a
 * request, read from the reply's fields (see Agent).
 */
public class Response {

  private final Map<String, String> fields;

  Response(Map<String, String> fields) {
    this.fields = fields;
  }

  public boolean isAuthorised() {
    return "true".equalsIgnoreCase(fields.get("authorised"));
  }

  public String getMessage() {
    return fields.get("message");
  }

  /** The bank's authorisation code **/
  public String getResult() {
    return fields.get("result");
  }

  /** The gateway's reference for the transaction; null when the reply has none **/
  public Long getDataCashRef() {
    try {
      return Long.valueOf(fields.get("datacash_reference").trim());
    } catch (RuntimeException e) {
      return null;
    }
  }

  public String toString() {
    return "authorised=" + isAuthorised() + ", message=" + getMessage() + ", result=" + getResult()
        + ", datacash_reference=" + getDataCashRef();
  }
}
