package com.datacash.client;

import com.datacash.client.errors.BadRequest;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Map;

/**
 * Stand-in for the DataCash Java client SDK, which can't be had here: a payment card, sent with
 * an AuthRequest, PreRequest or RefundRequest (fields card_number, expiry_date, start_date,
 * issue_number; see Agent).
 */
public class Card {

  BigInteger number;
  Calendar expiryDate;
  Calendar startDate;
  Integer issueNumber;

  public void setCardNumber(BigInteger number) {
    this.number = number;
  }

  /** Only month and year count **/
  public void setExpiryDate(Calendar expiryDate) {
    this.expiryDate = expiryDate;
  }

  /** Only month and year count **/
  public void setStartDate(Calendar startDate) {
    this.startDate = startDate;
  }

  public void setIssueNumber(int issueNumber) {
    this.issueNumber = issueNumber;
  }

  /** The issuer, from the number's leading digits; null when no number is set or none is known **/
  public Issuer getIssuer() {
    return number == null ? null : Issuer.of(number.toString());
  }

  /** Throws a BadRequest saying why, if the number is missing, fails the check digit or has no known issuer **/
  public void verifyCardNumber() throws BadRequest {
    if (number == null)
      throw new BadRequest("Card number missing");
    String digits = number.toString();
    if (digits.length() < 12 || digits.length() > 19)
      throw new BadRequest("Card number has " + digits.length() + " digits");
    int sum = 0;
    for (int i = 0; i < digits.length(); i++) {
      int d = digits.charAt(digits.length() - 1 - i) - '0';
      if (i % 2 == 1)
        d = d * 2 > 9 ? d * 2 - 9 : d * 2;
      sum += d;
    }
    if (sum % 10 != 0)
      throw new BadRequest("Card number fails the check digit test");
    if (getIssuer() == null)
      throw new BadRequest("Card number of no known issuer");
  }

  /** What is missing, or null **/
  String missing() {
    if (number == null)
      return "card number";
    if (expiryDate == null)
      return "card expiry date";
    return null;
  }

  void fields(Map<String, Object> f) {
    f.put("card_number", number);
    f.put("expiry_date", monthYear(expiryDate));
    f.put("start_date", monthYear(startDate));
    f.put("issue_number", issueNumber);
  }

  /** MM/YY **/
  private static String monthYear(Calendar c) {
    return c == null ? null : String.format("%02d/%02d", c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR) % 100);
  }
}
