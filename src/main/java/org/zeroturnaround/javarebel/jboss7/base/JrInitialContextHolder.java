package org.zeroturnaround.javarebel.jboss7.base;

/**
 * Implemented on a JBoss internal class by a CBP; receives the initial interceptor context.
 */
public interface JrInitialContextHolder {

  void jrSetInitialContext(Object context);

}
