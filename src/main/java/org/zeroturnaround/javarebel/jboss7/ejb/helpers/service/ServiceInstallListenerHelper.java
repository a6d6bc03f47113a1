/*
 * Sends register, setEnabled and await to one of two listeners, chosen in registerServiceAwait by
 * whether the StabilityMonitor class can be loaded. If it loads, calls go to
 * Wildfly8ServiceInstallListener. Otherwise they go to Jboss7ServiceInstallListener. The flag
 * starts false, so calls made before registerServiceAwait go to the JBoss 7 listener.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.helpers.service;

import org.jboss.msc.service.ServiceController;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.jboss7.ejb.contracts.ServiceAwait;

public class ServiceInstallListenerHelper {

  private static final Logger log = LoggerFactory.getLogger("JBoss7-EJB");

  /**
   * Shared across threads and set only by registerServiceAwait.
   */
  static volatile boolean hasStabilityMonitor = false;

  public static void register(ServiceController<?> serviceControllerImpl) {
    if (hasStabilityMonitor) {
      Wildfly8ServiceInstallListener.register(serviceControllerImpl);
    } else {
      Jboss7ServiceInstallListener.register(serviceControllerImpl);
    }
  }

  public static void registerServiceAwait(ServiceAwait serviceAwait) {
    try {
      // Looks the class up through the loader of the ServiceAwait implementation.
      Class stabilityMonitorClass = serviceAwait.getClass().
              getClassLoader().
              loadClass("org.jboss.msc.service.StabilityMonitor");
      Wildfly8ServiceInstallListener.registerServiceAwait(stabilityMonitorClass);
      // Set only after the Wildfly 8 registration returns without throwing.
      hasStabilityMonitor = true;
    } catch (ClassNotFoundException e) {
      // On this path serviceAwait itself is kept, while the other path keeps only the loaded
      // class.
      Jboss7ServiceInstallListener.registerServiceAwait(serviceAwait);
    }
  }

  public static void setEnabled(boolean enabled) {
    if (hasStabilityMonitor) {
      Wildfly8ServiceInstallListener.setEnabled(enabled);
    } else {
      Jboss7ServiceInstallListener.setEnabled(enabled);
    }
  }

  public static void await() {
    if (hasStabilityMonitor) {
      Wildfly8ServiceInstallListener.await();
    } else {
      Jboss7ServiceInstallListener.await();
    }
  }
}
