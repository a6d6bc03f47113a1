package org.zeroturnaround.javarebel.jboss7.reloader;

import java.util.Map;

/**
 * Interceptors and timer service of one component, captured at registration. Any field may be
 * null, as in the placeholder DeployedApplication.getEjbState returns for unknown components.
 */
public class EjbStateHolder {

  public final Object postConstructInterceptors;
  public final Object preDestroyInterceptors;
  public final Map<Object, Object> componentInterceptors;
  public final Object timerService;
  public final Map<Object, Object> timeoutInterceptors;
  public boolean dirty;

  public EjbStateHolder(Object postConstruct, Object preDestroy, Map<Object, Object> component, Object timerService, Map<Object, Object> timeout, boolean dirty) {
    this.postConstructInterceptors = postConstruct;
    this.preDestroyInterceptors = preDestroy;
    this.componentInterceptors = component;
    this.timerService = timerService;
    this.timeoutInterceptors = timeout;
    this.dirty = dirty;
  }
}
