package com.purepayments.xmlgw.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the PurePayments (SurePay) XML gateway SDK, which can't be had here: builds the XML
 * request document; the caller posts toString() to the gateway itself.
 *
 * Format (written one element a line, unindented; attribute values XML-escaped; null values left
 * out):
 * <pre>
 * &lt;pp.request merchant=".." password=".."&gt;
 *   &lt;pp.auth ordernumber=".." ecommerce="true|false" ponumber=".." description=".."&gt;
 *     &lt;pp.creditcard number=".." expiration="MM/YY" cvv2status=".."&gt;
 *       &lt;pp.address type="billing" fullname=".." address1=".." [address2..] city=".." state=".."
 *           country=".." zip=".." email=".."/&gt;
 *     &lt;/pp.creditcard&gt;
 *     &lt;pp.address type="shipping" firstname=".." lastname=".." address1=".." city=".." state=".."
 *         country=".." zip=".."/&gt;
 *     &lt;pp.lineitem description=".." quantity="1" sku=".." taxrate=".." unitprice="1.00USD"/&gt;
 *   &lt;/pp.auth&gt;
 *   &lt;pp.credit transactionid=".." amount="1.00USD"/&gt;
 * &lt;/pp.request&gt;
 * </pre>
 * Auths come first, then credits, each in the order added.
 */
public class Request {

  private String merchant;
  private String password;
  private final List<Auth> auths = new ArrayList<>();
  private final List<Credit> credits = new ArrayList<>();

  public void setMerchant(String merchant) {
    this.merchant = merchant;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public void addAuth(Auth auth) {
    auths.add(auth);
  }

  public void addCredit(Credit credit) {
    credits.add(credit);
  }

  /** The request as XML **/
  public String toString() {
    StringBuilder out = new StringBuilder("<pp.request");
    attribute(out, "merchant", merchant);
    attribute(out, "password", password);
    out.append(">\n");
    for (Auth a : auths)
      a.write(out);
    for (Credit c : credits)
      c.write(out);
    return out.append("</pp.request>\n").toString();
  }

  /** Appends name="value", escaped; nothing for a null value **/
  static void attribute(StringBuilder out, String name, Object value) {
    if (value == null)
      return;
    out.append(' ').append(name).append("=\"");
    for (char c : String.valueOf(value).toCharArray()) {
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&apos;"); break;
        default: out.append(c);
      }
    }
    out.append('"');
  }

  /** Appends address1, address2, ... for the street lines **/
  static void street(StringBuilder out, String[] street) {
    if (street == null)
      return;
    for (int i = 0; i < street.length; i++)
      attribute(out, "address" + (i + 1), street[i]);
  }
}
