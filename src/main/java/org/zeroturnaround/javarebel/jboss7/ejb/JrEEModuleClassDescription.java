package org.zeroturnaround.javarebel.jboss7.ejb;

/**
 * Implemented on JBoss internal classes by CBPs.
 */
public interface JrEEModuleClassDescription {

  /**
   * The target class is identified by its name string.
   */
  void removeAnnotationInformation(String injectionTargetClassName);
}
