/*
 * Pair of hooks that bracket a reloading phase of a container.
 */
package org.zeroturnaround.javarebel.jboss7.base;

public interface JrOrderedItemContainer {
  void jrEnterReloading();

  void jrExitReloading();
}
