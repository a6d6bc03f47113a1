/*
 * Keeps a weakly referenced set of registered service container objects and, at most once while
 * the class is loaded, logs a diagnostic dump of each one. For each container it reads the private
 * containerMXBean field by reflection and invokes that object's dumpServicesToGraphDescription and
 * dumpServicesToString methods, logging both results at info level. Any throwable ends the whole
 * dump and is logged as a warning, so containers not yet reached are skipped.
 */
package org.zeroturnaround.javarebel.jboss7.reloader.service;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class ServiceContainersLogger {

  private static final Logger log = LoggerFactory.getLogger("JBoss7-Service");

  /**
   * Weak entries mean registering does not keep a container alive; the synchronized wrapper covers
   * add, but iteration needs the explicit lock taken in doDump.
   */
  private static final Set<Object> serviceContainers = Collections.synchronizedSet(WeakUtil.<Object>createWeakHashSet());

  private static volatile boolean dumpFirst = true;

  public static void registerServiceContainer(Object impl) {
    serviceContainers.add(impl);
  }

  public static void dumpContainers() {
    // After the first call has begun dumping, every later call returns at once.
    if (!dumpFirst) {
      return;
    }
    dumpFirst = false;
    doDump();
  }

  private static void doDump() {
    try {
      log.info("Dump containers for trace: " + serviceContainers.size());
      synchronized (serviceContainers) {
        for (Iterator<Object> it = serviceContainers.iterator(); it.hasNext(); ) {
          Object container = it.next();
          Class<?> containerClass = container.getClass();
          // getDeclaredField searches only the runtime class itself, not its superclasses; a
          // missing field throws into the catch below.
          Field field = containerClass.getDeclaredField("containerMXBean");
          field.setAccessible(true);
          container = field.get(container);

          containerClass = container.getClass();
          Method method = containerClass.getDeclaredMethod("dumpServicesToGraphDescription");
          method.setAccessible(true);
          log.info(method.invoke(container).toString());

          method = containerClass.getDeclaredMethod("dumpServicesToString");
          method.setAccessible(true);
          log.info(method.invoke(container).toString());
        }
      }
      log.info("Dump containers for trace done");
    }
    catch (Throwable t) {
      log.warn(t.getMessage(), t);
    }
  }
}
