package com.datacash.errors;

/**
 * Stand-in for the DataCash Java client SDK, which can't be had here: a transaction that failed
 * before the gateway could answer it, with the reason as its message.
 */
public class FailureReport extends Exception {

  public FailureReport(String message) {
    super(message);
  }

  public FailureReport(String message, Throwable cause) {
    super(message, cause);
  }
}
