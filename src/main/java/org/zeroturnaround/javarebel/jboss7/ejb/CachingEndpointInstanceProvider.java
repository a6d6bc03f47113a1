package org.zeroturnaround.javarebel.jboss7.ejb;

/**
 * Implemented on JBoss internal classes by CBPs.
 */
public interface CachingEndpointInstanceProvider {

  /**
   * Takes the id of the endpoint invocation whose cached instance is dropped.
   */
  void invalidate(String endpointInvocationId);
}
