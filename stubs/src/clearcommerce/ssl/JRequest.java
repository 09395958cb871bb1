package clearcommerce.ssl;

/**
 * Stand-in for the ClearCommerce SSL (LinkPoint) Java SDK, which can't be had here: the
 * transaction's own fields (store, charge type, card, total, host) that JPayment sends.
 */
public class JRequest {

  String configFile;
  int chargeType;
  Integer result;
  String host;
  String cardNumber;
  String expMonth;
  String expYear;
  Double chargeTotal;
  String referenceNumber;
  String email;
  String zip;
  String addr;
  String certFile;
  String keyFile;

  /** The store number **/
  public void setConfigFile(String configFile) {
    this.configFile = configFile;
  }

  public String getConfigFile() {
    return configFile;
  }

  /** 0 sale, 1 pre-authorization, 2 post-authorization, 3 credit, 9 void **/
  public void setChargeType(int chargeType) {
    this.chargeType = chargeType;
  }

  public int getChargeType() {
    return chargeType;
  }

  /** The result a test transaction is to have **/
  public void setResult(int result) {
    this.result = result;
  }

  /** The gateway host; JPayment sends to it on port 1129 **/
  public void setHost(String host) {
    this.host = host;
  }

  public void setCardNumber(String cardNumber) {
    this.cardNumber = cardNumber;
  }

  public String getCardNumber() {
    return cardNumber;
  }

  public void setExpMonth(String expMonth) {
    this.expMonth = expMonth;
  }

  public String getExpMonth() {
    return expMonth;
  }

  public void setExpYear(String expYear) {
    this.expYear = expYear;
  }

  public String getExpYear() {
    return expYear;
  }

  public void setChargeTotal(double chargeTotal) {
    this.chargeTotal = chargeTotal;
  }

  /** 0 when no total is set **/
  public double getChargeTotal() {
    return chargeTotal == null ? 0 : chargeTotal;
  }

  public void setReferenceNumber(String referenceNumber) {
    this.referenceNumber = referenceNumber;
  }

  public String getReferenceNumber() {
    return referenceNumber;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getEmail() {
    return email;
  }

  public void setZip(String zip) {
    this.zip = zip;
  }

  public String getZip() {
    return zip;
  }

  public void setAddr(String addr) {
    this.addr = addr;
  }

  public String getAddr() {
    return addr;
  }

  /** The store's certificate file (kept; the stand-in's TLS doesn't present it) **/
  public void setCertfile(String certFile) {
    this.certFile = certFile;
  }

  /** The store's key file (kept; the stand-in's TLS doesn't present it) **/
  public void setKeyfile(String keyFile) {
    this.keyFile = keyFile;
  }
}
