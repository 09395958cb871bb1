package com.datacash.client;

/**
 * Stand-in for the DataCash Java client SDK, which can't be had here: a pre-authorisation, to
 * be fulfilled later with a FulfillRequest (method pre; see Agent).
 */
public class PreRequest extends CardRequest {

  String method() {
    return "pre";
  }
}
