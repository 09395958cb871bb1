package com.datacash.logging;

/**
 * Stand-in for the DataCash Java client SDK, which can't be had here: receives the lines a Logger
 * passes on, each ending in a line break.
 */
public interface LogListener {

  void log(String line);
}
