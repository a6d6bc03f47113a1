/*
 * Holds one EJB component's interceptor state: post-construct, pre-destroy, component and timeout
 * interceptors. Each field may be null, as in the empty holder that getEjbState returns for
 * unknown components.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.helpers.ejb;

import java.util.Map;

public class EjbStateHolder {

  public final Object postConstructInterceptors;
  public final Object preDestroyInterceptors;
  public final Map<Object,Object> componentInterceptors;
  public final Map<Object, Object> timeoutInterceptors;

  public EjbStateHolder(Object postConstruct, Object preDestroy, Map<Object,Object> component, Map<Object, Object> timeout) {
    this.postConstructInterceptors = postConstruct;
    this.preDestroyInterceptors = preDestroy;
    this.componentInterceptors = component;
    this.timeoutInterceptors = timeout;
  }
}
