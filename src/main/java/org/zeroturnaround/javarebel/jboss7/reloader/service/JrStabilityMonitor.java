/*
 * Declares a monitor that collects service controllers, waits up to a timeout for them to become
 * stable, and reports problem, failed and unstable-count details; clear resets it.
 */
package org.zeroturnaround.javarebel.jboss7.reloader.service;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jboss.msc.service.ServiceController;

public interface JrStabilityMonitor {

  void addController(ServiceController<?> controller) throws Exception;

  boolean awaitStability(long timeout, TimeUnit unit) throws Exception;

  void clear();

  Set<ServiceController<?>> getProblems();

  Set<ServiceController<?>> getFailed();

  int getUnstableServices();
}
