package com.datacash.client;

/**
 * Stand-in for the DataCash Java client SDK, which can't be had here: a refund to a card
 * (method refund; see Agent).
 */
public class RefundRequest extends CardRequest {

  String method() {
    return "refund";
  }
}
