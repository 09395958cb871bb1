package com.datacash.client;

import com.datacash.client.errors.BadRequest;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the DataCash Java client SDK, which can't be had here: a transaction for Agent to
 * send, with its amount and currency (fields method, amount, currency; see Agent).
 */
public abstract class Request {

  private Currency currency;
  private Float amount;

  public void setCurrency(Currency currency) {
    this.currency = currency;
  }

  public void setAmount(float amount) {
    this.amount = amount;
  }

  /** null when the request has all it needs, else a BadRequest saying what is missing **/
  public abstract BadRequest verify();

  /** The transaction's method on the wire: auth, pre, refund or fulfill **/
  abstract String method();

  /** Adds the request's own fields **/
  abstract void fields(Map<String, Object> f);

  /** What amount and currency lack, or null **/
  String missingAmount() {
    if (currency == null)
      return "currency";
    if (amount == null || amount <= 0)
      return "amount";
    return null;
  }

  /** A BadRequest for the first missing part, or null **/
  static BadRequest bad(String... missing) {
    for (String m : missing)
      if (m != null)
        return new BadRequest("Request lacks " + m);
    return null;
  }

  void allFields(Map<String, Object> f) {
    f.put("method", method());
    f.put("amount", amount == null ? null : String.format(Locale.ROOT, "%.2f", amount));
    f.put("currency", currency);
    fields(f);
  }
}
