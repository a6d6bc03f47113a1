package org.zeroturnaround.javarebel.jboss7.ejb;

import java.util.Set;

/**
 * Helper methods used by CBPs for DeploymentUnitProcessor-s and AbstractSetupAction-s, so the same methods need not be duplicated in both.
 */
public interface JrDeploymentUnitProcessorUtil {

  /**
   * Returns a boxed Boolean; the phase context is an untyped Object value.
   */
  Boolean shouldRun(String subsystemName, Object phaseContext) throws Exception;

  void invokeDeploy(Object deploymentUnitProcessor, Object phaseContext) throws Exception;

  Set<Object> getAllDeploymentModules(Object deploymentUnit);
}
