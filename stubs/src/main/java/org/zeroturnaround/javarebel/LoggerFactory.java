/* Stand-in for the class-reloading agent's SDK (the host can't be had): plain code doing the host's part only. */
package org.zeroturnaround.javarebel;

import java.util.List;

public class LoggerFactory {
  private static final Logger ROOT = new StdErrLogger("agent");

  public static Logger getLogger(String name) {
    return new StdErrLogger(name);
  }

  public static Logger getInstance() {
    return ROOT;
  }

  /** The lines logged so far (the latest StdErrLogger.KEPT of them), for the runner and tests. */
  public static List<String> getLoggedLines() {
    return StdErrLogger.keptLines();
  }
}
