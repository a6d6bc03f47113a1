/* Stand-in for the class-reloading agent's SDK (the host can't be had): plain code doing the host's part only. */
package org.zeroturnaround.javarebel.integration.util;

import org.zeroturnaround.javarebel.ConfigurationFactory;

/** Says to throttle a re-run asked for within the check interval of the last one that ran. */
public class ReRunThrottler {
  private long lastRun;

  public synchronized boolean shouldThrottle() {
    long now = System.currentTimeMillis();
    if (lastRun != 0 && now - lastRun < ConfigurationFactory.getInstance().getCheckInterval()) {
      return true;
    }
    lastRun = now;
    return false;
  }
}
