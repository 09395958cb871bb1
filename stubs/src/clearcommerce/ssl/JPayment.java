package clearcommerce.ssl;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import standin.Wire;

/**
 * Stand-in for the ClearCommerce SSL (LinkPoint) Java SDK, which can't be had here: sends a
 * JRequest and its JOrder to the gateway and gives back the gateway's answer as a JCharge.
 *
 * Wire: POST /clearcommerce to the JRequest's host, port 1129, over TLS, as a form. Fields (unset
 * ones left out; amounts with two decimals):
 *   request: configfile, chargetype (0 sale, 1 pre-auth, 2 post-auth, 3 credit, 9 void), result,
 *     cardnumber, expmonth, expyear (YY), chargetotal, referencenumber, email, zip, addr;
 *   order: oid, userid, bname, bcompany, phone, fax, baddr1, bcity, bstate, bzip, bcountry,
 *     sname, saddr1, scity, sstate, szip, scountry, subtotal, tax, vattax, shipping;
 *   items, n = 1, 2, ... in the order added: item{n}_number, item{n}_id, item{n}_description,
 *     item{n}_price, item{n}_quantity.
 * Reply: a form; approved (APPROVED, DECLINED or another word for an error) → getApproved,
 * error → getError, ordernum → getOrdernum, ref → getRef, code → getCode, avs → getAVSCode.
 * A missing reply field reads as "". A failure to reach the gateway, or a non-200 answer, throws
 * IOException.
 */
public class JPayment {

  static final int PORT = 1129;

  public JCharge processTransaction(JRequest request, JOrder order) throws IOException {
    if (request.host == null || request.host.isEmpty())
      throw new IOException("No LinkPoint host set");
    Map<String, Object> f = new LinkedHashMap<>();
    f.put("configfile", request.configFile);
    f.put("chargetype", request.chargeType);
    f.put("result", request.result);
    f.put("cardnumber", request.cardNumber);
    f.put("expmonth", request.expMonth);
    f.put("expyear", request.expYear);
    f.put("chargetotal", amount(request.chargeTotal));
    f.put("referencenumber", request.referenceNumber);
    f.put("email", request.email);
    f.put("zip", request.zip);
    f.put("addr", request.addr);
    f.put("oid", order.oid);
    f.put("userid", order.userid);
    f.put("bname", order.bname);
    f.put("bcompany", order.bcompany);
    f.put("phone", order.phone);
    f.put("fax", order.fax);
    f.put("baddr1", order.baddr1);
    f.put("bcity", order.bcity);
    f.put("bstate", order.bstate);
    f.put("bzip", order.bzip);
    f.put("bcountry", order.bcountry);
    f.put("sname", order.sname);
    f.put("saddr1", order.saddr1);
    f.put("scity", order.scity);
    f.put("sstate", order.sstate);
    f.put("szip", order.szip);
    f.put("scountry", order.scountry);
    f.put("subtotal", amount(order.subtotal));
    f.put("tax", amount(order.tax));
    f.put("vattax", amount(order.vattax));
    f.put("shipping", amount(order.shipping));
    int n = 0;
    for (JOrderItem item : order.items) {
      String p = "item" + ++n + "_";
      f.put(p + "number", item.itemNumber);
      f.put(p + "id", item.itemID);
      f.put(p + "description", item.description);
      f.put(p + "price", amount(item.price));
      f.put(p + "quantity", item.quantity);
    }
    return new JCharge(Wire.fields(Wire.post(request.host, PORT, "/clearcommerce", Wire.form(f))));
  }

  private static String amount(Double d) {
    return d == null ? null : String.format(Locale.ROOT, "%.2f", d);
  }
}
