/* Stand-in for the class-reloading agent's SDK (the host can't be had): plain code doing the host's part only. */
package org.zeroturnaround.javarebel.weld;

/** What the agent's Weld integration puts on a bean manager. */
public interface JrWeldBeanManager {
  void jrRescan();
}
