/*
 * Exposes a service controller's deployment unit, dependencies, reload flag and debug text.
 */
package org.zeroturnaround.javarebel.jboss7.ejb;

public interface JrServiceController {

  Object getDeploymentUnit();

  boolean jrShouldStartDependency(Object service);

  Object jrGetDependencies();

  String jrDebug();

  boolean isReload();
}
