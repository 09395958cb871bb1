package com.purepayments.xmlgw.sdk;

/**
 * Stand-in for the PurePayments (SurePay) XML gateway SDK, which can't be had here: a card's
 * billing address, written as &lt;pp.address type="billing"&gt; (see Request).
 */
public class BillingAddress {

  private final String fullName;
  private final String[] street;
  private final String city;
  private final String state;
  private final String country;
  private final String zip;
  private String email;

  public BillingAddress(Request request, String fullName, String[] street, String city, String state,
      String country, String zip) {
    this.fullName = fullName;
    this.street = street;
    this.city = city;
    this.state = state;
    this.country = country;
    this.zip = zip;
  }

  public void setEMail(String email) {
    this.email = email;
  }

  void write(StringBuilder out) {
    out.append("<pp.address type=\"billing\"");
    Request.attribute(out, "fullname", fullName);
    Request.street(out, street);
    Request.attribute(out, "city", city);
    Request.attribute(out, "state", state);
    Request.attribute(out, "country", country);
    Request.attribute(out, "zip", zip);
    Request.attribute(out, "email", email);
    out.append("/>\n");
  }
}
