package com.purepayments.xmlgw.sdk;

/**
 * Stand-in for the PurePayments (SurePay) XML gateway SDK, which can't be had here: a credit
 * against an earlier transaction, written as &lt;pp.credit&gt; (see Request).
 */
public class Credit {

  private final String transactionId;
  private final String amount;

  /** amount with its currency, as "12.00USD" **/
  public Credit(Request request, String transactionId, String amount) {
    this.transactionId = transactionId;
    this.amount = amount;
  }

  void write(StringBuilder out) {
    out.append("<pp.credit");
    Request.attribute(out, "transactionid", transactionId);
    Request.attribute(out, "amount", amount);
    out.append("/>\n");
  }
}
