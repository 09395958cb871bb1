package com.paygateway;

import java.util.Map;

/**
 * Stand-in for the PayGateway (E-Select) Java SDK, which can't be had here: the gateway's answer
 * to a credit card transaction, read from the reply's fields (see TransactionClient).
 */
public class CreditCardResponse extends TransactionResponse {

  CreditCardResponse(Map<String, String> fields) throws TransactionProtocolException {
    super(fields);
  }

  public String getBankApprovalCode() {
    return fields.get("bank_approval_code");
  }

  public String getBatchId() {
    return fields.get("batch_id");
  }

  public String getBankTransactionId() {
    return fields.get("bank_transaction_id");
  }

  public String getIsoCode() {
    return fields.get("iso_code");
  }

  /** The reference for a later capture, credit or void of this transaction **/
  public String getCaptureReferenceId() {
    return fields.get("capture_reference_id");
  }
}
