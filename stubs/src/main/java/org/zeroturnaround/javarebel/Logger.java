/* Stand-in for the class-reloading agent's SDK (the host can't be had): plain code doing the host's part only. */
package org.zeroturnaround.javarebel;

public interface Logger {
  void trace(String msg);
  void trace(String msg, Object a);
  void trace(String msg, Object a, Object b);
  void trace(String msg, Object... args);
  void trace(String msg, Throwable t);
  void debug(String msg);
  void debug(String msg, Object a);
  void debug(String msg, Object a, Object b);
  void debug(String msg, Throwable t);
  void info(String msg);
  void info(String msg, Object a);
  void info(String msg, Object a, Object b);
  void info(String msg, Object... args);
  void info(String msg, Throwable t);
  void warn(String msg);
  void warn(String msg, Object a);
  void warn(String msg, Object a, Object b);
  void warn(String msg, Throwable t);
  void error(String msg);
  void error(String msg, Object a, Object b);
  void error(String msg, Object... args);
  void error(String msg, Throwable t);
  void error(Throwable t);
  void infoEcho(String msg);
  void errorEcho(Throwable t);
  boolean isTraceEnabled();
  boolean isDebugEnabled();
  boolean isInfoEnabled();
  boolean isEnabled();
  void log(String msg);
  StopWatch createStopWatch(String name);
  Logger productPrefix(String prefix);
}
