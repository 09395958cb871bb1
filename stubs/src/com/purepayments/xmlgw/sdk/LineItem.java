package com.purepayments.xmlgw.sdk;

/**
 * Stand-in for the PurePayments (SurePay) XML gateway SDK, which can't be had here: one line item
 * of an authorization, written as &lt;pp.lineitem&gt; (see Request).
 */
public class LineItem {

  private final String description;
  private final int quantity;
  private final String sku;
  private final String taxRate;
  private final String unitPrice;

  /** unitPrice with its currency, as "12.00USD" **/
  public LineItem(Request request, String description, int quantity, String sku, String taxRate,
      String unitPrice) {
    this.description = description;
    this.quantity = quantity;
    this.sku = sku;
    this.taxRate = taxRate;
    this.unitPrice = unitPrice;
  }

  void write(StringBuilder out) {
    out.append("<pp.lineitem");
    Request.attribute(out, "description", description);
    Request.attribute(out, "quantity", quantity);
    Request.attribute(out, "sku", sku);
    Request.attribute(out, "taxrate", taxRate);
    Request.attribute(out, "unitprice", unitPrice);
    out.append("/>\n");
  }
}
