/* Stand-in for the class-reloading agent's SDK (the host can't be had): plain code doing the host's part only. */
package org.zeroturnaround.javarebel;

/** The agent's file-system listeners: registering them can be delayed until the server has booted. */
public class FileSystemMonitorIntegrationFactory {
  private static final FileSystemMonitorIntegrationFactory INSTANCE = new FileSystemMonitorIntegrationFactory();
  private boolean registered = true;

  public static FileSystemMonitorIntegrationFactory getInstance() {
    return INSTANCE;
  }

  public synchronized void delayRegisteringListeners() {
    registered = false;
  }

  public synchronized void registerDelaydListeners() {
    registered = true;
  }

  /** Whether the listeners are registered now (for the runner and tests). */
  public synchronized boolean isRegistered() {
    return registered;
  }
}
