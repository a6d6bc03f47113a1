/* Stand-in for the class-reloading agent's SDK (the host can't be had): plain code doing the host's part only. */
package org.zeroturnaround.javarebel.util;

import org.zeroturnaround.javarebel.LoggerFactory;

/** The agent reports which frameworks it integrated with; the stand-in logs it. */
public class VersionStats {
  private final String framework;
  private final ConstantFrameworkVersion version;

  public VersionStats(String framework, ConstantFrameworkVersion version) {
    this.framework = framework;
    this.version = version;
  }

  public void report() {
    LoggerFactory.getLogger("VersionStats").info("{} {}", framework, version);
  }
}
