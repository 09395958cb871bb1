package com.datacash.client;

/**
 * Stand-in for the DataCash Java client SDK, which can't be had here: a card issuer, known by the
 * leading digits of its card numbers, and what its cards need besides number and expiry date.
 */
public class Issuer {

  /** name, first and last prefix of a range (same length), start date needed, issue number digits **/
  private static final Object[][] TABLE = {
    { "Solo", "6334", "6334", true, 1 },
    { "Solo", "6767", "6767", true, 1 },
    { "Switch", "4903", "4903", false, 2 },
    { "Switch", "4905", "4905", false, 2 },
    { "Switch", "4911", "4911", false, 2 },
    { "Switch", "4936", "4936", false, 2 },
    { "Switch", "564182", "564182", false, 2 },
    { "Switch", "633110", "633110", false, 2 },
    { "Switch", "6333", "6333", false, 2 },
    { "Switch", "6759", "6759", false, 2 },
    { "American Express", "34", "34", false, 0 },
    { "American Express", "37", "37", false, 0 },
    { "Diners Club", "300", "305", false, 0 },
    { "Diners Club", "36", "36", false, 0 },
    { "Diners Club", "38", "38", false, 0 },
    { "JCB", "3528", "3589", false, 0 },
    { "Discover", "6011", "6011", false, 0 },
    { "Discover", "65", "65", false, 0 },
    { "MasterCard", "51", "55", false, 0 },
    { "MasterCard", "2221", "2720", false, 0 },
    { "Visa", "4", "4", false, 0 },
  };

  private final String name;
  private final boolean startDate;
  private final int issueDigits;

  private Issuer(String name, boolean startDate, int issueDigits) {
    this.name = name;
    this.startDate = startDate;
    this.issueDigits = issueDigits;
  }

  /** The issuer of the card number, or null for a number of no known issuer **/
  static Issuer of(String number) {
    for (Object[] row : TABLE) {
      String low = (String) row[1];
      if (number.length() < low.length())
        continue;
      String lead = number.substring(0, low.length());
      if (lead.compareTo(low) >= 0 && lead.compareTo((String) row[2]) <= 0)
        return new Issuer((String) row[0], (Boolean) row[3], (Integer) row[4]);
    }
    return null;
  }

  /** Whether the card's start date must be given **/
  public boolean mandatoryStartDate() {
    return startDate;
  }

  /** How many digits the card's issue number has; 0 when the cards have none **/
  public int numIssueNumberDigits() {
    return issueDigits;
  }

  public String toString() {
    return name;
  }
}
