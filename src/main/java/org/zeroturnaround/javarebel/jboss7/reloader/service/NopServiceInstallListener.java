/*
 * Implements the install-listener contract as no-ops: registrations are discarded, enabling
 * changes nothing, and await returns immediately.
 */
package org.zeroturnaround.javarebel.jboss7.reloader.service;

import org.jboss.msc.service.ServiceController;

public class NopServiceInstallListener implements ServiceInstallListener {

  public void register(ServiceController<?> serviceControllerImpl) {
  }

  public void setEnabled(boolean enabled) {
  }

  public void await() {
  }
}
