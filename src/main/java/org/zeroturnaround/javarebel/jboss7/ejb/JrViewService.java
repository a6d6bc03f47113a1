/*
 * Exposes a view service's interceptor factories keyed by `Method`, its view, component class and
 * instance factory, plus `reload()` and its reloader.
 */
package org.zeroturnaround.javarebel.jboss7.ejb;

import java.lang.reflect.Method;
import java.util.Map;

import org.zeroturnaround.javarebel.jboss7.reloader.ViewServiceReloader;

/**
 * Implemented on a JBoss internal class by a CBP.
 */
public interface JrViewService {

  Map<Method, ? extends Object> getViewInterceptorFactories();

  JrComponentView jrGetView();

  void reload();

  ViewServiceReloader getViewServiceReloader();

  Class<?> jrGetComponentClass();

  Object jrGetViewInstanceFactory();
}
