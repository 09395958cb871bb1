package com.paygateway;

/**
 * Stand-in for the PayGateway (E-Select) Java SDK, which can't be had here: a request value the
 * SDK won't take, or a gateway reply it can't read.
 */
public class TransactionProtocolException extends Exception {

  public TransactionProtocolException(String message) {
    super(message);
  }
}
