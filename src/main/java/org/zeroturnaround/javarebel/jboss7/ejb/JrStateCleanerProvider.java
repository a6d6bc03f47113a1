package org.zeroturnaround.javarebel.jboss7.ejb;

/**
 * Implemented on a JBoss internal class by a CBP.
 */
public interface JrStateCleanerProvider {

  /**
   * Returns the cleaner whose clean() is invoked.
   */
  JrStateCleaner getJrStateCleaner();
}
