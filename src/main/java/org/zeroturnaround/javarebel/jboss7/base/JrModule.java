/*
 * Contract for a module that exposes its class loader, its loaded classes and an attached
 * deployment unit.
 */
package org.zeroturnaround.javarebel.jboss7.base;

import java.util.Set;

import org.jboss.modules.ModuleClassLoader;

public interface JrModule {

  Set<Class<?>> jrGetClassloaderLoadedClasses();

  ModuleClassLoader getClassLoader();

  void setDeploymentUnit(Object deploymentUnit);

  Object getDeploymentUnit();

}
