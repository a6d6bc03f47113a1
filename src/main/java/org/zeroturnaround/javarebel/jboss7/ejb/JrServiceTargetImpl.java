package org.zeroturnaround.javarebel.jboss7.ejb;

import org.jboss.msc.service.ServiceRegistry;

/**
 * Implemented on a JBoss internal class by a CBP to expose its service registry.
 */
public interface JrServiceTargetImpl {

  /**
   * Returns a JBoss MSC ServiceRegistry.
   */
  public ServiceRegistry jrGetServiceRegistry();
}
