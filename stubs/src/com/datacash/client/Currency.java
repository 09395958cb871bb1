package com.datacash.client;

import com.datacash.client.errors.NoSuchCurrency;

/**
 * Stand-in for the DataCash Java client SDK, which can't be had here: a currency, by its ISO 4217
 * code.
 */
public class Currency {

  private final String code;

  private Currency(String code) {
    this.code = code;
  }

  /** The currency of the code; NoSuchCurrency for a code java.util.Currency doesn't know **/
  public static Currency getInstance(String code) throws NoSuchCurrency {
    try {
      return new Currency(java.util.Currency.getInstance(code.trim().toUpperCase()).getCurrencyCode());
    } catch (RuntimeException e) {
      throw new NoSuchCurrency("No such currency: " + code);
    }
  }

  /** The ISO 4217 code **/
  public String toString() {
    return code;
  }
}
