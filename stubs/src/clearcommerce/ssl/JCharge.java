package clearcommerce.ssl;

import java.util.Map;

/**
 * Stand-in for the ClearCommerce SSL (LinkPoint) Java SDK, which can't be had here: the gateway's
 * answer to a JPayment transaction, read from the reply's fields (see JPayment). A field the
 * reply lacks reads as "".
 */
public class JCharge {

  private final Map<String, String> fields;

  JCharge(Map<String, String> fields) {
    this.fields = fields;
  }

  /** APPROVED, DECLINED, or another word for an error **/
  public String getApproved() {
    return get("approved");
  }

  public String getError() {
    return get("error");
  }

  public String getOrdernum() {
    return get("ordernum");
  }

  /** The gateway's reference for the transaction **/
  public String getRef() {
    return get("ref");
  }

  /** The approval code **/
  public String getCode() {
    return get("code");
  }

  public String getAVSCode() {
    return get("avs");
  }

  private String get(String name) {
    return fields.getOrDefault(name, "");
  }
}
