package com.datacash.logging;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the DataCash Java client SDK, which can't be had here: passes the SDK's log lines
 * (the requests it sends and the replies it gets, see Agent) to its listeners, once started.
 */
public class Logger {

  private final List<LogListener> listeners = new CopyOnWriteArrayList<>();
  private volatile boolean listening;

  public void addLogListener(LogListener listener) {
    listeners.add(listener);
  }

  /** From now on lines go to the listeners **/
  public void startListening() {
    listening = true;
  }

  /** Passes the line, with a line break added, to the listeners if started **/
  public void log(String line) {
    if (!listening)
      return;
    for (LogListener l : listeners)
      l.log(line + "\n");
  }
}
