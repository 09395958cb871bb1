package com.paygateway;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the PayGateway (E-Select) Java SDK, which can't be had here: the fields of a
 * credit card transaction, sent by TransactionClient. A setter refuses a null value, a charge
 * total that isn't a number and a charge type other than SALE, AUTH, CAPTURE, CREDIT or VOID.
 */
public class CreditCardRequest {

  /** Field name on the wire → value, in the order set **/
  final Map<String, String> fields = new LinkedHashMap<>();

  public void setChargeTotal(String total) throws TransactionProtocolException {
    try {
      Double.parseDouble(check("charge total", total).trim());
    } catch (NumberFormatException e) {
      throw new TransactionProtocolException("Charge total is not a number: " + total);
    }
    fields.put("charge_total", total.trim());
  }

  public void setCreditCardNumber(String number) throws TransactionProtocolException {
    fields.put("credit_card_number", check("credit card number", number));
  }

  /** The reference of an earlier transaction, for a capture, credit or void **/
  public void setCaptureReferenceId(String id) throws TransactionProtocolException {
    fields.put("capture_reference_id", check("capture reference id", id));
  }

  public void setExpireMonth(String month) throws TransactionProtocolException {
    fields.put("expire_month", check("expire month", month));
  }

  public void setExpireYear(String year) throws TransactionProtocolException {
    fields.put("expire_year", check("expire year", year));
  }

  public void setOrderId(String id) throws TransactionProtocolException {
    fields.put("order_id", check("order id", id));
  }

  public void setOrderUserId(String id) throws TransactionProtocolException {
    fields.put("order_user_id", check("order user id", id));
  }

  public void setBillFirstName(String name) throws TransactionProtocolException {
    fields.put("bill_first_name", check("bill first name", name));
  }

  public void setBillLastName(String name) throws TransactionProtocolException {
    fields.put("bill_last_name", check("bill last name", name));
  }

  public void setOrderDescription(String description) throws TransactionProtocolException {
    fields.put("order_description", check("order description", description));
  }

  /** SALE, AUTH, CAPTURE, CREDIT or VOID **/
  public void setChargeType(String type) throws TransactionProtocolException {
    check("charge type", type);
    if (!type.matches("SALE|AUTH|CAPTURE|CREDIT|VOID"))
      throw new TransactionProtocolException("Unknown charge type: " + type);
    fields.put("charge_type", type);
  }

  public void setBillAddressOne(String address) throws TransactionProtocolException {
    fields.put("bill_address_one", check("bill address one", address));
  }

  public void setBillEmail(String email) throws TransactionProtocolException {
    fields.put("bill_email", check("bill email", email));
  }

  private static String check(String name, String value) throws TransactionProtocolException {
    if (value == null)
      throw new TransactionProtocolException("Missing " + name);
    return value;
  }
}
