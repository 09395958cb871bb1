package com.purepayments.xmlgw.sdk;

/**
 * Stand-in for the PurePayments (SurePay) XML gateway SDK, which can't be had here: an
 * authorization's ship-to address, written as &lt;pp.address type="shipping"&gt; (see Request).
 */
public class ShippingAddress {

  private final String firstName;
  private final String lastName;
  private final String[] street;
  private final String city;
  private final String state;
  private final String country;
  private final String zip;

  public ShippingAddress(Request request, String firstName, String lastName, String[] street, String city,
      String state, String country, String zip) {
    this.firstName = firstName;
    this.lastName = lastName;
    this.street = street;
    this.city = city;
    this.state = state;
    this.country = country;
    this.zip = zip;
  }

  void write(StringBuilder out) {
    out.append("<pp.address type=\"shipping\"");
    Request.attribute(out, "firstname", firstName);
    Request.attribute(out, "lastname", lastName);
    Request.street(out, street);
    Request.attribute(out, "city", city);
    Request.attribute(out, "state", state);
    Request.attribute(out, "country", country);
    Request.attribute(out, "zip", zip);
    out.append("/>\n");
  }
}
