package org.zeroturnaround.javarebel.jboss7.reloader.service;

import org.jboss.msc.service.ServiceController;

/**
 * While enabled, implementations collect service controllers, and await blocks until those
 * services settle.
 */
public interface ServiceInstallListener {

  void register(ServiceController<?> controller);

  void setEnabled(boolean enabled);

  void await();
}
