package org.zeroturnaround.javarebel.jboss7.ejb;

import java.util.Set;

/**
 * Helper methods used by CBPs for DeploymentUnitProcessor-s and AbstractSetupAction-s, so the same methods need not be duplicated in both.
 */
public interface JrDeploymentUnitProcessorUtil {

  /**
   * Returns a boxed Boolean; phase and unit are untyped Object values.
   */
  Boolean shouldRun(String phaseIdentifier, Object phase) throws Exception;

  void invokeDeploy(Object phase, Object deploymentUnit) throws Exception;

  Set<Object> getAllDeploymentModules(Object module);
}
