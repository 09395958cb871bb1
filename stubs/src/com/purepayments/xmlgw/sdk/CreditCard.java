package com.purepayments.xmlgw.sdk;

/**
 * Stand-in for the PurePayments (SurePay) XML gateway SDK, which can't be had here: the card of
 * an authorization, written as &lt;pp.creditcard&gt; holding its billing address (see Request).
 */
public class CreditCard {

  private final String number;
  private final String expiration;
  private String cvv2status;
  private BillingAddress billingAddress;

  /** expiration as MM/YY **/
  public CreditCard(Request request, String number, String expiration) {
    this.number = number;
    this.expiration = expiration;
  }

  /** The card's CVV2 value **/
  public void setCvv2status(String cvv2status) {
    this.cvv2status = cvv2status;
  }

  public void setBillingAddress(BillingAddress billingAddress) {
    this.billingAddress = billingAddress;
  }

  void write(StringBuilder out) {
    out.append("<pp.creditcard");
    Request.attribute(out, "number", number);
    Request.attribute(out, "expiration", expiration);
    Request.attribute(out, "cvv2status", cvv2status);
    if (billingAddress == null) {
      out.append("/>\n");
      return;
    }
    out.append(">\n");
    billingAddress.write(out);
    out.append("</pp.creditcard>\n");
  }
}
