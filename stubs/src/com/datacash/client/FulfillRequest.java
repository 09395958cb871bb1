package com.datacash.client;

import com.datacash.client.errors.BadRequest;
import java.util.Map;

/**
 * Stand-in for the DataCash Java client SDK, which can't be had here: the capture of an earlier
 * pre-authorisation (method fulfill, fields datacash_reference, auth_code; see Agent).
 */
public class FulfillRequest extends Request {

  private Long dataCashRef;
  private String authCode;

  /** The DataCash reference of the pre-authorisation **/
  public void setDataCashRef(Long dataCashRef) {
    this.dataCashRef = dataCashRef;
  }

  /** The bank's authorisation code of the pre-authorisation **/
  public void setAuthCode(String authCode) {
    this.authCode = authCode;
  }

  public BadRequest verify() {
    return bad(dataCashRef == null ? "DataCash reference" : null,
        authCode == null || authCode.isEmpty() ? "authorisation code" : null, missingAmount());
  }

  String method() {
    return "fulfill";
  }

  void fields(Map<String, Object> f) {
    f.put("datacash_reference", dataCashRef);
    f.put("auth_code", authCode);
  }
}
