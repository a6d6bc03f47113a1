package org.zeroturnaround.javarebel.jboss7.ejb;

import org.jboss.as.ee.component.ViewService;

/**
 * Implemented on JBoss internal classes by CBPs.
 */
public interface JrComponentView {

  void reload();

  /**
   * Takes a JBoss ViewService from org.jboss.as.ee.component.
   */
  void updateInterceptors(ViewService newService);
}
