package clearcommerce.ssl;

/**
 * Stand-in for the ClearCommerce SSL (LinkPoint) Java SDK, which can't be had here: one line item
 * of a JOrder.
 */
public class JOrderItem {

  int itemNumber;
  String itemID;
  String description;
  Double price;
  int quantity;

  public void setItemNumber(int itemNumber) {
    this.itemNumber = itemNumber;
  }

  public void setItemID(String itemID) {
    this.itemID = itemID;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setPrice(double price) {
    this.price = price;
  }

  public void setQuantity(int quantity) {
    this.quantity = quantity;
  }
}
