/*
 * Tracks service controllers through a stability monitor that is created and driven only by
 * reflection, so a caller can wait until the services settle. registerServiceAwait must run first:
 * it looks up the monitor's methods and private fields and builds the one shared instance.
 * setEnabled clears the monitor and turns recording on or off, register adds each controller while
 * recording is on, and await waits up to two seconds, logging the problem sets if the services
 * have not settled.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.helpers.service;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jboss.msc.service.ServiceController;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class Wildfly8ServiceInstallListener {

  private static final Logger log = LoggerFactory.getLogger("JBoss7-EJB");

  static Object stabilityMonitor;
  static Method addControllerMethod;
  static Method clearMethod;
  static Method awaitStabilityMethod;

  static Field problemsFiled;
  static Field failedFiled;

  /**
   * Volatile, so a flag set through setEnabled is seen by threads calling register without any
   * locking.
   */
  static volatile boolean enabled = false;

  public static void register(ServiceController<?> serviceControllerImpl){
    if(!enabled) return;
    try {
      addControllerMethod.invoke(stabilityMonitor, serviceControllerImpl);
    }catch(Exception e) {
      log.error("error", e);
    }
  }

  public static void registerServiceAwait(Class stabilityMonitorClass) {
    try {
      Constructor constructor = stabilityMonitorClass.getDeclaredConstructor();
      // The parameter type is loaded through the monitor class's own loader, so the lookup uses
      // the ServiceController type that class sees.
      addControllerMethod = stabilityMonitorClass.getDeclaredMethod("addController", stabilityMonitorClass.getClassLoader().loadClass("org.jboss.msc.service.ServiceController"));
      clearMethod = stabilityMonitorClass.getDeclaredMethod("clear");
      awaitStabilityMethod = stabilityMonitorClass.getDeclaredMethod("awaitStability", new Class[]{Long.TYPE, TimeUnit.class});
      problemsFiled = stabilityMonitorClass.getDeclaredField("problems");
      // Made accessible because await reads these two fields directly.
      problemsFiled.setAccessible(true);
      failedFiled = stabilityMonitorClass.getDeclaredField("failed");
      failedFiled.setAccessible(true);

      stabilityMonitor = constructor.newInstance();
    }catch(Exception e) {
      log.error("error", e);
    }
  }

  public static void setEnabled(boolean enabled) {
    try {
      // Clearing before the flag changes drops controllers from an earlier round, so a later await
      // covers only controllers registered after this call.
      clearMethod.invoke(stabilityMonitor);
    } catch (Exception e) {
      log.error("error", e);
    }
    Wildfly8ServiceInstallListener.enabled = enabled;
  }

  public static void await() {
    log.debug("waiting services to start");
    try {
      // A false result is treated as not stable, so the contents of the problems and failed fields
      // are logged instead.
      boolean isStable = (Boolean) awaitStabilityMethod.invoke(stabilityMonitor, 2L, TimeUnit.SECONDS);
      if(isStable) {
        log.debug("Services are started");
      } else {
        Set<?> problems = (Set<?>) problemsFiled.get(stabilityMonitor);
        Set<?> failed = (Set<?>) failedFiled.get(stabilityMonitor);
        log.error("ServiceControllers didn't start: \n{} >\n> {}", problems, failed);
      }
    }catch(Exception e){
      log.error("error", e);
    }
  }
}
