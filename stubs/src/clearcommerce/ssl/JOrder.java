package clearcommerce.ssl;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ClearCommerce SSL (LinkPoint) Java SDK, which can't be had here: the order's
 * billing and shipping details, amounts and items that JPayment sends along with a JRequest.
 */
public class JOrder {

  String oid;
  String userid;
  String bname;
  String bcompany;
  String phone;
  String fax;
  String baddr1;
  String bcity;
  String bstate;
  String bzip;
  String bcountry;
  String sname;
  String saddr1;
  String scity;
  String sstate;
  String szip;
  String scountry;
  Double shipping;
  Double tax;
  Double vattax;
  Double subtotal;
  final List<JOrderItem> items = new ArrayList<>();

  public void setOid(String oid) {
    this.oid = oid;
  }

  public void setUserid(String userid) {
    this.userid = userid;
  }

  public void setBname(String bname) {
    this.bname = bname;
  }

  public void setBcompany(String bcompany) {
    this.bcompany = bcompany;
  }

  public void setPhone(String phone) {
    this.phone = phone;
  }

  public void setFax(String fax) {
    this.fax = fax;
  }

  public void setBaddr1(String baddr1) {
    this.baddr1 = baddr1;
  }

  public void setBcity(String bcity) {
    this.bcity = bcity;
  }

  public void setBstate(String bstate) {
    this.bstate = bstate;
  }

  public void setBzip(String bzip) {
    this.bzip = bzip;
  }

  public void setBcountry(String bcountry) {
    this.bcountry = bcountry;
  }

  public void setSname(String sname) {
    this.sname = sname;
  }

  public void setSaddr1(String saddr1) {
    this.saddr1 = saddr1;
  }

  public void setScity(String scity) {
    this.scity = scity;
  }

  public void setSstate(String sstate) {
    this.sstate = sstate;
  }

  public void setSzip(String szip) {
    this.szip = szip;
  }

  public void setScountry(String scountry) {
    this.scountry = scountry;
  }

  public void setShipping(double shipping) {
    this.shipping = shipping;
  }

  /** 0 when not set **/
  public double getShipping() {
    return shipping == null ? 0 : shipping;
  }

  public void setTax(double tax) {
    this.tax = tax;
  }

  /** 0 when not set **/
  public double getTax() {
    return tax == null ? 0 : tax;
  }

  public void setVattax(double vattax) {
    this.vattax = vattax;
  }

  public void setSubtotal(double subtotal) {
    this.subtotal = subtotal;
  }

  public void addItems(JOrderItem item) {
    items.add(item);
  }
}
