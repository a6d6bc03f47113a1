package org.zeroturnaround.javarebel.jboss7.ejb;

/**
 * Implemented on JBoss internal classes by CBPs.
 */
public interface CachingEndpointInstanceProvider {

  /**
   * Takes the class name whose cached instance is dropped.
   */
  void invalidate(String className);
}
