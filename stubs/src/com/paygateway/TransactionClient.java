package com.paygateway;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import standin.Wire;

/**
 * Stand-in for the PayGateway (E-Select) Java SDK, which can't be had here: sends a request to the
 * gateway and gives back its answer.
 *
 * Wire: POST /paygateway to etrans.paygateway.com port 443 over TLS, as a form: account (the
 * user), account_token (only in the three-argument form), then the request's fields as set:
 * charge_total, credit_card_number, capture_reference_id, expire_month, expire_year (YYYY),
 * order_id, order_user_id, bill_first_name, bill_last_name, order_description, charge_type
 * (SALE/AUTH/CAPTURE/CREDIT/VOID), bill_address_one, bill_email.
 * Reply: a form; response_code (a number, required) → getResponseCode, response_code_text →
 * getResponseCodeText, retry_recommended (true/false) → getRetryRecommended,
 * bank_approval_code → getBankApprovalCode, batch_id → getBatchId, bank_transaction_id →
 * getBankTransactionId, iso_code → getIsoCode, capture_reference_id → getCaptureReferenceId.
 * A reply without a numeric response_code throws TransactionProtocolException; a failure to reach
 * the gateway, or a non-200 answer, throws IOException.
 */
public class TransactionClient {

  static final String HOST = "etrans.paygateway.com";
  static final int PORT = 443;

  public static TransactionResponse doTransaction(String user, CreditCardRequest request)
      throws IOException, TransactionProtocolException {
    return doTransaction(user, request, null);
  }

  public static TransactionResponse doTransaction(String user, CreditCardRequest request, String accountToken)
      throws IOException, TransactionProtocolException {
    Map<String, String> f = new LinkedHashMap<>();
    f.put("account", user);
    f.put("account_token", accountToken);
    f.putAll(request.fields);
    return new CreditCardResponse(Wire.fields(Wire.post(HOST, PORT, "/paygateway", Wire.form(f))));
  }
}
