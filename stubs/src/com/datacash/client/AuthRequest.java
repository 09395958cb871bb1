package com.datacash.client;

/**
 * Stand-in for the DataCash Java client SDK, which can't be had here: an authorisation and
 * capture, a sale (method auth; see Agent).
 */
public class AuthRequest extends CardRequest {

  String method() {
    return "auth";
  }
}
