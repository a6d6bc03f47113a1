/* Stand-in for the class-reloading agent's SDK (the host can't be had): plain code doing the host's part only. */
package org.zeroturnaround.javarebel.integration.util;

/** Counts the servlets added after deploy (the agent tells its own integrations). */
public class ServletAddingUtil {
  private static int added;

  public static synchronized void servletAdded() {
    added++;
  }

  public static synchronized int getAddedCount() {
    return added;
  }
}
