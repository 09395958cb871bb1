package com.paygateway;

import java.util.Map;

/**
 * Stand-in for the PayGateway (E-Select) Java SDK, which can't be had here: the gateway's answer
 * to a transaction, read from the reply's fields (see TransactionClient).
 */
public class TransactionResponse {

  final Map<String, String> fields;
  private final int responseCode;

  TransactionResponse(Map<String, String> fields) throws TransactionProtocolException {
    this.fields = fields;
    try {
      responseCode = Integer.parseInt(fields.get("response_code").trim());
    } catch (RuntimeException e) {
      throw new TransactionProtocolException("No response code in the gateway's reply: " + fields);
    }
  }

  /** 1 approved, 100 declined, other codes errors **/
  public int getResponseCode() {
    return responseCode;
  }

  public String getResponseCodeText() {
    return fields.get("response_code_text");
  }

  /** Whether the gateway suggests sending the transaction again **/
  public boolean getRetryRecommended() {
    return "true".equalsIgnoreCase(fields.get("retry_recommended"));
  }
}
