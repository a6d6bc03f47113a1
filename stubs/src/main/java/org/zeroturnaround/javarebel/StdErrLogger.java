/* Stand-in for the class-reloading agent's SDK (the host can't be had): plain code doing the host's part only. */
package org.zeroturnaround.javarebel;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Writes to standard error with {} placeholders filled in. Trace and debug are on when the system
 * property rebel.log.trace is true (read at each call). The latest KEPT lines are also kept in memory.
 */
class StdErrLogger implements Logger {
  static final int KEPT = 100000;
  private static final LinkedList<String> LINES = new LinkedList<String>();

  static List<String> keptLines() {
    synchronized (LINES) {
      return new ArrayList<String>(LINES);
    }
  }

  private final String name;

  StdErrLogger(String name) {
    this.name = name;
  }

  private void write(String level, String msg, Object[] args, Throwable t) {
    msg = String.valueOf(msg);
    StringBuilder sb = new StringBuilder();
    int from = 0;
    for (int i = 0; args != null && i < args.length; i++) {
      int at = msg.indexOf("{}", from);
      if (at < 0) {
        break;
      }
      sb.append(msg, from, at).append(args[i]);
      from = at + 2;
    }
    String line = "[" + name + "] " + level + " " + sb.append(msg.substring(from));
    synchronized (LINES) {
      LINES.add(line);
      if (LINES.size() > KEPT) {
        LINES.removeFirst();
      }
    }
    System.err.println(line);
    if (t != null) {
      t.printStackTrace();
    }
  }

  private void write(String level, String msg, Object... args) {
    Throwable t = args != null && args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
    write(level, msg, args, t);
  }

  private boolean fine() {
    return Boolean.getBoolean("rebel.log.trace");
  }

  public void trace(String msg) { if (fine()) write("TRACE", msg); }
  public void trace(String msg, Object a) { if (fine()) write("TRACE", msg, a); }
  public void trace(String msg, Object a, Object b) { if (fine()) write("TRACE", msg, a, b); }
  public void trace(String msg, Object... args) { if (fine()) write("TRACE", msg, args); }
  public void trace(String msg, Throwable t) { if (fine()) write("TRACE", msg, null, t); }
  public void debug(String msg) { if (fine()) write("DEBUG", msg); }
  public void debug(String msg, Object a) { if (fine()) write("DEBUG", msg, a); }
  public void debug(String msg, Object a, Object b) { if (fine()) write("DEBUG", msg, a, b); }
  public void debug(String msg, Throwable t) { if (fine()) write("DEBUG", msg, null, t); }
  public void info(String msg) { write("INFO", msg); }
  public void info(String msg, Object a) { write("INFO", msg, a); }
  public void info(String msg, Object a, Object b) { write("INFO", msg, a, b); }
  public void info(String msg, Object... args) { write("INFO", msg, args); }
  public void info(String msg, Throwable t) { write("INFO", msg, null, t); }
  public void warn(String msg) { write("WARN", msg); }
  public void warn(String msg, Object a) { write("WARN", msg, a); }
  public void warn(String msg, Object a, Object b) { write("WARN", msg, a, b); }
  public void warn(String msg, Throwable t) { write("WARN", msg, null, t); }
  public void error(String msg) { write("ERROR", msg); }
  public void error(String msg, Object a, Object b) { write("ERROR", msg, a, b); }
  public void error(String msg, Object... args) { write("ERROR", msg, args); }
  public void error(String msg, Throwable t) { write("ERROR", msg, null, t); }
  public void error(Throwable t) { write("ERROR", String.valueOf(t), null, t); }
  public void infoEcho(String msg) { write("INFO", msg); }
  public void errorEcho(Throwable t) { error(t); }
  public boolean isTraceEnabled() { return fine(); }
  public boolean isDebugEnabled() { return fine(); }
  public boolean isInfoEnabled() { return true; }
  public boolean isEnabled() { return true; }
  public void log(String msg) { write("LOG", msg); }

  public StopWatch createStopWatch(final String watchName) {
    final long start = System.nanoTime();
    return new StopWatch() {
      public void stop() {
        trace("{} took {} ms", watchName, (System.nanoTime() - start) / 1000000);
      }
    };
  }

  public Logger productPrefix(String prefix) {
    return new StdErrLogger(prefix);
  }
}
