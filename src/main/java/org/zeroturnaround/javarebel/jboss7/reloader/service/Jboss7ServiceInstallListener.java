/*
 * Collects service controllers registered while the listener is enabled in a shared queue, and
 * await then drains that queue, handing each controller to the supplied ServiceAwait one at a
 * time. Registration and awaiting may run on different threads, so the queue is concurrent and the
 * enabled flag is volatile. Callers enable the listener, let controllers register, then call
 * await; the wait is timed by a stopwatch. A failing wait for one controller is logged and does
 * not stop the others.
 */
package org.zeroturnaround.javarebel.jboss7.reloader.service;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.jboss.msc.service.ServiceController;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;

public class Jboss7ServiceInstallListener implements ServiceInstallListener {

  private static final Logger log = LoggerFactory.getLogger("JBoss7-Service");

  /**
   * Unbounded queue; controllers added while await is draining are also handled, because the loop
   * checks emptiness again on each pass.
   */
  private final BlockingQueue<ServiceController<?>> services = new LinkedBlockingQueue<ServiceController<?>>();

  private volatile boolean enabled = false;

  private ServiceAwait serviceAwait;

  public Jboss7ServiceInstallListener(ServiceAwait serviceAwait) {
    this.serviceAwait = serviceAwait;
  }

  public void register(ServiceController<?> controller) {
    if (log.isTraceEnabled()) {
      log.trace("adding service {} to wait list; listenerEnabled = {}, {}", new Object[]{controller, enabled});
    }
    // While disabled, controllers are dropped outright rather than kept for a later enable.
    if (!enabled) {
      return;
    }

    services.add(controller);
  }

  public void setEnabled(boolean enabled) {
    // Toggling either way drops anything queued, so await covers only controllers registered since
    // the last call; the queue is cleared first, so none registered after the flag changed is lost.
    services.clear();
    this.enabled = enabled;
  }

  public void await() {
    StopWatch sw = log.createStopWatch("Jboss7ServiceInstallListener#await");
    try {
      doAwait();
    }
    finally {
      sw.stop();
    }
  }

  private void doAwait() {
    // A null ServiceAwait or a disabled listener makes await return at once, leaving any queued
    // controllers in place.
    if (serviceAwait == null || !enabled) {
      return;
    }
    boolean isDebug = log.isDebugEnabled();
    if (isDebug) {
      log.debug("waiting all {} services to start", services.size());
    }
    while (!services.isEmpty()) {
      // poll returns without blocking, so the loop ends as soon as the queue is seen empty.
      Object serviceController = services.poll();
      try {
        serviceAwait.jrWaitFor(serviceController);
      }
      catch (Exception e) {
        log.error(e.getMessage());
      }
    }
    if (isDebug) {
      log.debug("Services are started");
    }
  }
}
