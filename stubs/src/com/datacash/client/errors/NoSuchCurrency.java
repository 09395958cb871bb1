package com.datacash.client.errors;

import com.datacash.errors.FailureReport;

/**
 * Stand-in for the DataCash Java client SDK, which can't be had here: a currency code that
 * Currency.getInstance doesn't know.
 */
public class NoSuchCurrency extends FailureReport {

  public NoSuchCurrency(String message) {
    super(message);
  }
}
