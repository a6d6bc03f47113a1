package org.zeroturnaround.javarebel.jboss7.ejb;

import java.util.Set;

/**
 * Implemented on JBoss internal classes by CBPs.
 */
public interface JrConcurrentClassLoader {

  /**
   * Elements may be classes of any type, as the wildcard allows.
   */
  Set<Class<?>> jrGetLoadedClasses();
}
