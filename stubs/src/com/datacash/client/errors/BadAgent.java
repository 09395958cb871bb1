package com.datacash.client.errors;

import com.datacash.errors.FailureReport;

/**
 * Stand-in for the DataCash Java client SDK, which can't be had here: what an Agent lacks, as
 * Agent.verify() reports it.
 */
public class BadAgent extends FailureReport {

  public BadAgent(String message) {
    super(message);
  }
}
