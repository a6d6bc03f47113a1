package org.zeroturnaround.javarebel.jboss7.ejb;

/**
 * Implemented on a JBoss internal class by a CBP.
 */
public interface JrEndpoint {

  /**
   * Returns the endpoint's short name as a plain string.
   */
  String getShortName();
}
