/*
 * Declares a single contract method that returns an untyped Set.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.contracts;

import java.util.Set;

public interface JrConcurrentClassLoader {

  /**
   * The raw Set return type leaves element types unchecked for callers.
   */
  Set jrGetLoadedClasses();

}
