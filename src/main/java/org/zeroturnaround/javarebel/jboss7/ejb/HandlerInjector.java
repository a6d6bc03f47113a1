/*
 * Callback that performs injection into one handler object; may throw.
 */
package org.zeroturnaround.javarebel.jboss7.ejb;

public interface HandlerInjector {

  public void inject(Object handler) throws Exception;

}
