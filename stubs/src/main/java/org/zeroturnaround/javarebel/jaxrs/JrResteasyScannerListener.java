/* Stand-in for the class-reloading agent's SDK (the host can't be had): plain code doing the host's part only. */
package org.zeroturnaround.javarebel.jaxrs;

/** What the agent's RESTEasy integration puts on a dispatcher to take new classes. */
public interface JrResteasyScannerListener {
  void addScannedProviderClass(String className);
  void addScannedResourceClass(String className);
  void addScannedJndiResourceClass(String className, String jndiName);
}
