/* Stand-in for the class-reloading agent's SDK (the host can't be had): plain code doing the host's part only. */
package org.zeroturnaround.javarebel.integration.util;

/** Told of each servlet added after deploy (the agent tells its own integrations). */
public class ServletAddingUtil {
  public static void servletAdded() {
  }
}
