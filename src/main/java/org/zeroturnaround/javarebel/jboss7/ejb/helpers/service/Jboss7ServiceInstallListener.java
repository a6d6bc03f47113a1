/*
 * Collects service controllers into a shared static queue while collection is enabled, then await
 * drains that queue and passes each controller to the registered ServiceAwait. setEnabled switches
 * collection on or off and empties the queue. registerServiceAwait keeps only the first
 * ServiceAwait it is given. await wraps the drain in a stop watch.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.helpers.service;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.jboss.msc.service.ServiceController;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.jboss7.ejb.contracts.ServiceAwait;

public class Jboss7ServiceInstallListener {
  private static final Logger log = LoggerFactory.getLogger("JBoss7-EJB");
  public static BlockingQueue<ServiceController<?>> services = new LinkedBlockingQueue<ServiceController<?>>();
  public static ServiceAwait serviceAwait;
  public static volatile boolean enabled = false;

  public static void register(ServiceController<?> serviceControllerImpl) {
    if (log.isTraceEnabled()) {
      log.trace("adding service {} to wait list; listenerEnabled = {}, {}", new Object[] { serviceControllerImpl, Boolean.valueOf(enabled) });
    }

    // While disabled, controllers are dropped rather than queued.
    if (!enabled) {
      return;
    }
    try {
      // The queue is unbounded, so put does not wait for free space.
      services.put(serviceControllerImpl);
    } catch (InterruptedException ignore) {
      // ignore
    }
  }

  public static void registerServiceAwait(ServiceAwait serviceAwait) {
    // First registration wins and later calls are ignored.
    if (Jboss7ServiceInstallListener.serviceAwait != null) { return; }
    Jboss7ServiceInstallListener.serviceAwait = serviceAwait;
  }

  public static void setEnabled(boolean enabled) {
    Jboss7ServiceInstallListener.enabled = enabled;
    // Every toggle, on or off, discards controllers queued earlier.
    services.clear();
  }

  public static void await() {
    StopWatch sw = log.createStopWatch("Jboss7Ejb.await");
    try {
      doAwait();
    } finally {
      // createStopWatch may yield null, so stopping is guarded.
      if (null != sw)
        sw.stop();
    }
  }

  private static void doAwait() {
    // Nothing is waited on unless a ServiceAwait is registered and collection is enabled.
    if (serviceAwait == null || !enabled) { return; }

    boolean isDebug = log.isDebugEnabled();

    if (isDebug) {
      log.debug("waiting all {} services to start", services.size());
    }

    // Polls until empty, so controllers registered while waiting are drained in the same call.
    while (!services.isEmpty()) {
      Object serviceController = services.poll();
      serviceAwait.jrWaitFor(serviceController);
    }

    if (isDebug) {
      log.debug("Services are started");
    }
  }
}
