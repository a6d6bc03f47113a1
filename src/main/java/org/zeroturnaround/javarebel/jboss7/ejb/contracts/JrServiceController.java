/*
 * Lets callers ask a service controller whether to start a given dependency, and read its
 * dependencies.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.contracts;

public interface JrServiceController {

  boolean jrShouldStartDependency(Object dependency);

  Object jrGetDependencies();

}
