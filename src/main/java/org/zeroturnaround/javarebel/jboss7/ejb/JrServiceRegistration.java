package org.zeroturnaround.javarebel.jboss7.ejb;

import java.util.Collection;

public interface JrServiceRegistration {

  Object jrGetPreviousInstance();

  Collection<?> jrOldInstances();

  /**
   * Takes a collection shaped like the one jrOldInstances returns.
   */
  void jrRemoveOldInstances(Collection<?> oldInstances);

  Object jrGetInstance();

  /**
   * Ends the restart begun by clean(): the registration no longer has a previous instance.
   */
  void jrShutdown();
}
