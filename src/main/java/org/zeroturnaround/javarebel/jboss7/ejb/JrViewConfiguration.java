package org.zeroturnaround.javarebel.jboss7.ejb;

/**
 * Implemented on a JBoss internal class by a CBP.
 */
public interface JrViewConfiguration {

  /**
   * Takes no arguments and returns nothing.
   */
  void reload();
}
