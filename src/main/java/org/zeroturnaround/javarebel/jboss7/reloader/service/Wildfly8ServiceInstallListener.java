/*
 * Forwards controllers registered while enabled to a JrStabilityMonitor and, on await, asks the
 * monitor up to three times to become stable within one second each. A stable result ends the
 * wait; each unstable result logs the unstable count with the problem and failed controllers. If
 * no attempt succeeds, a one-time container dump is triggered through ServiceContainersLogger.
 * setEnabled clears the monitor, so await covers only controllers added since then.
 */
package org.zeroturnaround.javarebel.jboss7.reloader.service;

import java.util.concurrent.TimeUnit;

import org.jboss.msc.service.ServiceController;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class Wildfly8ServiceInstallListener implements ServiceInstallListener {

  private static final Logger log = LoggerFactory.getLogger("JBoss7-Service");

  private volatile JrStabilityMonitor monitor;

  private volatile boolean enabled = false;

  public Wildfly8ServiceInstallListener(JrStabilityMonitor monitor) {
    this.monitor = monitor;
  }

  public void register(ServiceController<?> controller) {
    if (!enabled) {
      return;
    }
    // With no monitor, registrations are ignored without logging.
    if (monitor == null) {
      return;
    }
    try {
      monitor.addController(controller);
    }
    catch (Exception e) {
      log.error(MiscUtil.identityToString(controller), e);
    }
  }

  public void setEnabled(boolean enabled) {
    if (monitor != null) {
      monitor.clear();
    }
    this.enabled = enabled;
  }

  public void await() {
    if (monitor == null) {
      // A missing monitor is logged as an error, not thrown, and await returns without waiting.
      log.error(new IllegalStateException("await when monitor is null"));
      return;
    }

    // The new exception only carries the caller's stack trace into the debug message; nothing is
    // thrown.
    log.debug("Waiting services to start", new RuntimeException());
    for (int i = 0; i < 3; i++) {
      try {
        boolean isStable = monitor.awaitStability(1, TimeUnit.SECONDS);
        if (isStable) {
          log.debug("Services are started");
          return;
        }
        else {
          log.error("ServiceControllers didn't start, unstable {}: \n{} >\n> {}", new Object[]{monitor.getUnstableServices(), monitor.getProblems(), monitor.getFailed()});
          log.info("DUMP_STACK");
        }
      }
      catch (Exception e) {
        // An exception uses up one of the three attempts just like an unstable result.
        log.error(e.getMessage(), e);
      }
    }
    ServiceContainersLogger.dumpContainers();
  }
}
