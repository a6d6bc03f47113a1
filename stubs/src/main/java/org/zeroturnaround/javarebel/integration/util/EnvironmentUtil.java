/* Stand-in for the class-reloading agent's SDK (the host can't be had): plain code doing the host's part only. */
package org.zeroturnaround.javarebel.integration.util;

public class EnvironmentUtil {
  public static boolean isWindows() {
    return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
  }

  public static boolean hasJava9() {
    return !System.getProperty("java.specification.version", "1.8").startsWith("1.");
  }
}
