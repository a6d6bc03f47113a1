/* Stand-in for the class-reloading agent's SDK (the host can't be had): plain code doing the host's part only. */
package org.zeroturnaround.javarebel.util;

public class ConstantFrameworkVersion {
  private final String version;

  public ConstantFrameworkVersion(String version) {
    this.version = version;
  }

  public String toString() {
    return version;
  }
}
