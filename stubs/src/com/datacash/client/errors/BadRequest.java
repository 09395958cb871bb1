package com.datacash.client.errors;

import com.datacash.errors.FailureReport;

/**
 * Stand-in for the DataCash Java client SDK, which can't be had here: what a request or its card
 * lacks, as the requests' verify() and Card.verifyCardNumber() report it.
 */
public class BadRequest extends FailureReport {

  public BadRequest(String message) {
    super(message);
  }
}
