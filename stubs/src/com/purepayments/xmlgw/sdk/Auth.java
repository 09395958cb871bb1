package com.purepayments.xmlgw.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the PurePayments (SurePay) XML gateway SDK, which can't be had here: an
 * authorization, written as &lt;pp.auth&gt; with its card, ship-to address and line items (see
 * Request).
 */
public class Auth {

  private final String orderNumber;
  private Boolean ecommerce;
  private String poNumber;
  private String description;
  private CreditCard creditCard;
  private ShippingAddress shippingAddress;
  private final List<LineItem> lineItems = new ArrayList<>();

  /** An authorization for the request's merchant; it is sent once added with Request.addAuth **/
  public Auth(Request request, String orderNumber) {
    this.orderNumber = orderNumber;
  }

  public void setEcommerce(boolean ecommerce) {
    this.ecommerce = ecommerce;
  }

  public void setPONumber(String poNumber) {
    this.poNumber = poNumber;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setCreditCard(CreditCard creditCard) {
    this.creditCard = creditCard;
  }

  public void setShippingAddress(ShippingAddress shippingAddress) {
    this.shippingAddress = shippingAddress;
  }

  public void addLineItem(LineItem item) {
    lineItems.add(item);
  }

  void write(StringBuilder out) {
    out.append("<pp.auth");
    Request.attribute(out, "ordernumber", orderNumber);
    Request.attribute(out, "ecommerce", ecommerce);
    Request.attribute(out, "ponumber", poNumber);
    Request.attribute(out, "description", description);
    out.append(">\n");
    if (creditCard != null)
      creditCard.write(out);
    if (shippingAddress != null)
      shippingAddress.write(out);
    for (LineItem item : lineItems)
      item.write(out);
    out.append("</pp.auth>\n");
  }
}
