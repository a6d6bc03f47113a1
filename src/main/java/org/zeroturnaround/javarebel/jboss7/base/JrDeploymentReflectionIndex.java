package org.zeroturnaround.javarebel.jboss7.base;

import java.lang.reflect.Method;

/**
 * Implemented on DeploymentReflectionIndex by a CBP; supplies the declared methods of a class.
 */
public interface JrDeploymentReflectionIndex {

  Method[] jrGetDeclaredMethods(Class<?> clazz);

}
