/*
 * Reloads EJB deployments in place on JBoss 7 by keeping, per top-level deployment unit, a
 * DeployedApplication that collects the processors, phase contexts, components, state cleaners,
 * servlets and directories reported by deployment hooks. A reload starts from a servlet context or
 * a unit and is throttled per unit by the check interval. It checks the classes loaded by each
 * JrModule of the application, and if the application should reload it re-runs every registered
 * processor against every phase context, waits for service installs, then commits and reloads
 * proxies. All state is static and shared across threads. register(JrDeploymentUnitProcessorUtil)
 * must run before reloadEJB does anything, and processors are accepted only until
 * enableEjbReloading first runs.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.helpers.ejb;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.WeakHashMap;

import org.jboss.as.server.deployment.DeploymentPhaseContext;
import org.jboss.as.server.deployment.Phase;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.jboss7.Jboss7Plugin;
import org.zeroturnaround.javarebel.jboss7.ejb.contracts.JrDeploymentUnit;
import org.zeroturnaround.javarebel.jboss7.ejb.contracts.JrDeploymentUnitProcessorUtil;
import org.zeroturnaround.javarebel.jboss7.base.JrModule;
import org.zeroturnaround.javarebel.jboss7.ejb.contracts.JrServletReinjector;
import org.zeroturnaround.javarebel.jboss7.ejb.helpers.service.ServiceInstallListenerHelper;

public final class Jboss7EjbReloader {
  private static final Logger log = LoggerFactory.getLogger("JBoss7-EJB");

  /**
   * Treated as milliseconds: it is added to currentTimeMillis values, both to throttle reload
   * attempts per unit and to space out class checks.
   */
  private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

  /**
   * Iterated in phase-then-order sequence by runDeployProcessors; because the TreeSet relies on
   * compareTo, a second holder with the same phase and order counts as a duplicate and is not
   * added.
   */
  private static final SortedSet<DeploymentProcessorHolder> processors = new TreeSet<DeploymentProcessorHolder>();

  /**
   * Per-thread flag set by servletAdded() while a reload runs; cleared at the start and end of
   * reloadEJB so it only reflects the current reload on this thread.
   */
  private static final ThreadLocal<Boolean> servletAdded = new ThreadLocal<Boolean>() {
    @Override
    protected Boolean initialValue() {
      return false;
    }
  };

  /**
   * Set by enableEjbReloading; from then on register(Phase, ...) ignores new processors, so the
   * processor list is frozen once an application has enabled reloading.
   */
  private static volatile boolean processorsRegistered = false;

  private static volatile JrDeploymentUnitProcessorUtil deploymentUnitProcessorUtil;

  /**
   * Keyed by top-level unit with strong references; an entry leaves only through undeploy.
   */
  private static final Map<JrDeploymentUnit, DeployedApplication> appMap = Collections.synchronizedMap(new HashMap<JrDeploymentUnit, DeployedApplication>());
  /**
   * Weak keys let a servlet context that is no longer referenced drop out without an explicit
   * unregister.
   */
  private static final Map<Object, JrDeploymentUnit> webContextMap = Collections.synchronizedMap(new WeakHashMap<Object, JrDeploymentUnit>());

  private static final Map<Object, JrDeploymentUnit> lookup = Collections.synchronizedMap(new WeakHashMap<Object, JrDeploymentUnit>());

  /**
   * Time of the last reload attempt per unit, used by reloadEJB to skip calls within
   * CHECK_INTERVAL.
   */
  private static final Map<JrDeploymentUnit, Long> lastRefresh = Collections.synchronizedMap(new WeakHashMap<JrDeploymentUnit, Long>());

  /**
   * One timestamp for all applications, so a class check made for one application defers checks
   * for every other one until the interval passes.
   */
  private static long lastClassCheck = System.currentTimeMillis();

  /**
   * The request listener is added only when EJB reloading is enabled; REINJECT_KEY names the
   * monitor used by enterReinject, exitReinject and isReinjecting.
   */
  private static String REINJECT_KEY; static {
    if (Jboss7Plugin.EJB_RELOADING_ENABLED) {
	    RequestIntegrationFactory.getInstance().addRequestListener(new EjbRequesListener());
    }
    REINJECT_KEY = "jboss7-reinject-" + Jboss7EjbReloader.class.hashCode();
  }

  private static final class DeploymentProcessorHolder implements Comparable<DeploymentProcessorHolder> {
    private final int phase;
    private final int order;
    private final Object deploymentUnitProcessor;

    private DeploymentProcessorHolder(int phase, int order, Object deploymentUnitProcessor) {
      this.phase = phase;
      this.order = order;
      this.deploymentUnitProcessor = deploymentUnitProcessor;
    }

    /**
     * Orders by phase first and by order within a phase, e.g. (2, 500) sorts before (3, 100) and
     * after (2, 400).
     */
    public int compareTo(DeploymentProcessorHolder o) {
      if (phase == o.phase) {
        return order - o.order;
      } else {
        return phase - o.phase;
      }
    }
  }

  /**
   * Creating the entry under the appMap lock means concurrent callers for units of the same
   * application share one DeployedApplication; the result is never null.
   */
  private static DeployedApplication getDeployedApplicationData(final JrDeploymentUnit jrDeploymentUnit) {
    StopWatch sw = log.createStopWatch("Jboss7Ejb.getDeployedApplicationData");
    try {
      final JrDeploymentUnit top = getTopDeploumentUnit(jrDeploymentUnit);
      synchronized (appMap) {
        DeployedApplication da = appMap.get(top);
        if (da == null) {
          if (log.isTraceEnabled())
            log.trace("DeployedApplication is null for {}", top);
          da = new DeployedApplication(top);
          appMap.put(top, da);
        }
        return da;
      }
    }
    finally {
      if (sw != null)
        sw.stop();
    }
  }

  /**
   * Follows parents to the root, so every nested unit of an application maps to the same key.
   */
  private static JrDeploymentUnit getTopDeploumentUnit(JrDeploymentUnit key) {
    while (key.getParent() != null) {
      key = (JrDeploymentUnit)key.getParent();
    }
    return key;
  }

  /**
   * Only works for contexts passed to registerWebContext; an unknown context is logged and
   * ignored.
   */
  public static void reload(Object context) {
    JrDeploymentUnit jrDeploymentUnit = webContextMap.get(context);
    if (jrDeploymentUnit == null) {
      log.warn("can't find deploymentUnit for context {}", context);
      return;
    }
    reloadEJB(jrDeploymentUnit);
  }

  public static void reloadEJB(final JrDeploymentUnit jrDeploymentUnit) {
    // Nothing can be re-run until a processor util has been registered.
    if (deploymentUnitProcessorUtil == null) {
      return;
    }

    // Example: with an interval of 3000, a last attempt at 10000 and now 12000, 13000 > 12000 so
    // the call returns at once.
    Long last = lastRefresh.get(jrDeploymentUnit);
    if (last != null && last + CHECK_INTERVAL > System.currentTimeMillis()) {
      return;
    }

    servletAdded.set(false);

    StopWatch sw = log.createStopWatch("Jboss7Ejb.reload");
    try {
      // Recorded before any work so other threads arriving during this reload are throttled too.
      lastRefresh.put(jrDeploymentUnit, System.currentTimeMillis());
      DeployedApplication da = getDeployedApplicationData(jrDeploymentUnit);

      // Runs outside the application lock, so the class check happens even when the reload is then
      // skipped.
      refreshCheckAndReloadModules(da, jrDeploymentUnit);

      // The lock serializes reloads of one application; since Java monitors are reentrant, a
      // nested call from the same thread during doReload passes the lock and is stopped by the
      // in-progress check.
      synchronized (da) {
        if (da.isReloadInProgress()) {
          return;
        }
        if (!da.shouldReload()) {
          return;
        }
        da.setReloadInProgress();
        doReload(jrDeploymentUnit, da);
      }
    }
    finally {
      if (sw != null)
        sw.stop();
      // Rewritten after the work so the interval counts from when the reload finished.
      lastRefresh.put(jrDeploymentUnit, System.currentTimeMillis());
      servletAdded.set(false);
    }
  }

  /**
   * A null unit is logged and reported as done.
   */
  public static boolean reloadDone(Object du) {
    if (du == null) {
      log();
      return true;
    }
    DeployedApplication da = getDeployedApplicationData((JrDeploymentUnit)du);
    if (da != null) {
      return da.reloadDone();
    } else {
      return true;
    }
  }

  private static void doReload(JrDeploymentUnit jrDeploymentUnit, DeployedApplication da) {
    if (log.isInfoEnabled()) {
      JrDeploymentUnit topDeploumentUnit = getTopDeploumentUnit(jrDeploymentUnit);
      log.info("reloading EJB's in the '{}' application", topDeploumentUnit.getName());
    }

    // Service-install tracking is switched on before the processors run and awaited before commit,
    // so services they install are in place before the new state is committed and proxies
    // reloaded.
    ServiceInstallListenerHelper.setEnabled(true);

    da.beforeReloading();
    runDeployProcessors(da);
    ServiceInstallListenerHelper.await();
    da.commit();
    da.reloadProxy();
    da.afterReloading();
    ServiceInstallListenerHelper.setEnabled(false);
    // If a servlet was added on this thread during the reload, an active UNDERTOW_REQUEST monitor
    // is exited.
    if (servletAdded.get() && MonitorUtil.isActive("UNDERTOW_REQUEST")) {
      MonitorUtil.exit("UNDERTOW_REQUEST");
    }

    if (log.isInfoEnabled()) {
      JrDeploymentUnit topDeploumentUnit = getTopDeploumentUnit(jrDeploymentUnit);
      log.info("finished reloading EJB's in the '{}' application", topDeploumentUnit.getName());
    }
  }

  /**
   * Each processor in sorted order runs against every phase context of the application; a failure
   * is logged and the remaining processors and contexts still run.
   */
  private static void runDeployProcessors(DeployedApplication da) {
    final Set<DeploymentPhaseContext> phaseContextSet = da.getPhaseContextSet();
    for (DeploymentProcessorHolder holder : processors) {
      final Object deploymentUnitProcessor = holder.deploymentUnitProcessor;
      log.trace("Re-running processor: " + holder.phase + " " + holder.order + " '{}'", MiscUtil.identityToString(deploymentUnitProcessor));
      for (Object phaseContext : phaseContextSet) {
        try {
          deploymentUnitProcessorUtil.invokeDeploy(deploymentUnitProcessor, phaseContext);
        }
        catch (Exception e) {
          log.error("can't re-run {}", deploymentUnitProcessor, e);
        }
      }
    }
  }

  /**
   * Classes come only from JrModule modules; other modules are logged and skipped.
   */
  private static void refreshCheckAndReloadModules(DeployedApplication da, JrDeploymentUnit jrDeploymentUnit) {
    Set<Object> modules = getAllDeploymentModules(jrDeploymentUnit);
    StopWatch sw = log.createStopWatch("Jboss7Ejb.classesCollected");
    Collection<Class<?>> classes = new ArrayList<Class<?>>();
    try {
      log.info("Starting to refresh classes in application: '{}' with " + modules.size() + " modules", da.getName());
      for (Object module : modules) {
        if (module instanceof JrModule) {
          JrModule jrModule = (JrModule)module;
          classes.addAll(jrModule.jrGetClassloaderLoadedClasses());
        }
        else {
          log.warn("Won't refresh metadata in module {}: {}", MiscUtil.identityToString(module), module);
        }
      }
      // The classes of every JrModule found reach this check.
      if (lastClassCheck + CHECK_INTERVAL < System.currentTimeMillis()) {
        ReloaderUtil.checkAndReload(classes);
        lastClassCheck = System.currentTimeMillis();
      }
    }
    finally {
      if (sw != null)
        sw.stop();
    }
    log.info("Finished checking classes in application: '{}' we had " + classes.size() + " classes", da.getName());
  }

  /**
   * The application is removed under its top unit, while the lookup entry is removed under the
   * caller's own key.
   */
  public static void undeploy(Object key) {
    JrDeploymentUnit jrDeploymentUnit = (JrDeploymentUnit) key;
    final JrDeploymentUnit top = getTopDeploumentUnit(jrDeploymentUnit);
    DeployedApplication da = appMap.get(top);
    if (da == null) {
      return;
    }
    da.undeploy();
    appMap.remove(top);
    lookup.remove(key);
  }

  /**
   * Maps an order to a phase by powers of ten, e.g. order 250000 is phase 2; an order equal to a
   * boundary such as 100000 matches no phase, and ids outside 1 to 5 give false.
   */
  private static boolean isCorrectPhase(int phaseId, DeploymentProcessorHolder holder) {
    switch (phaseId) {
      case 1 : return holder.order < 100000;
      case 2 : return holder.order > 100000 && holder.order < 1000000;
      case 3 : return holder.order > 1000000 && holder.order < 10000000;
      case 4 : return holder.order > 10000000 && holder.order < 100000000;
      case 5 : return holder.order > 100000000 && holder.order < 1000000000;
      default : return false;
    }
  }

  /**
   * The ordinal, not the Phase, is stored as the holder's phase; processors for which
   * DeploymentUnits.isRerunAllowed is false are never kept.
   */
  public static synchronized void register(Phase phase, int ordinal, int order, Object unitProcessor) {
    if (processorsRegistered || !DeploymentUnits.isRerunAllowed(unitProcessor)) {
      return;
    }
    if (log.isTraceEnabled()) {
      log.trace("register name:{ "  + phase + " } phase:{}-{} processor:{}", ordinal, order, unitProcessor);
    }
    DeploymentProcessorHolder holder = new DeploymentProcessorHolder(ordinal, order, unitProcessor);
    processors.add(holder);
  }

  public static JrDeploymentUnit getDeploymentUnit(Object key) {
    return lookup.get(key);
  }

  /**
   * The top unit is stored, so getDeploymentUnit returns the application root; a null unit leaves
   * the map unchanged.
   */
  public static void setDeploymentUnit(Object key, JrDeploymentUnit unit) {
    if (unit != null) {
      lookup.put(key, getTopDeploumentUnit(unit));
    }
  }

  public static void register(JrDeploymentUnitProcessorUtil deploymentUnitProcessorUtil) {
    Jboss7EjbReloader.deploymentUnitProcessorUtil = deploymentUnitProcessorUtil;
  }

  /**
   * Requires the processor util to be registered first.
   */
  public static Set<Object> getAllDeploymentModules(Object deploymentUnit) {
    return deploymentUnitProcessorUtil.getAllDeploymentModules(deploymentUnit);
  }

  public static void registerWebContext(Object servletContext, Object deploymentUnit) {
    webContextMap.put(servletContext, getTopDeploumentUnit((JrDeploymentUnit)deploymentUnit));
  }
  ///////////////////////////////// JBoss 7 calls

  public static void enableEjbReloading(Object key) {
    if (key == null) {
      log();
      return;
    }
    // Freezes the processor list for every application, not only this one.
    processorsRegistered = true;
    JrDeploymentUnit jrDeploymentUnit = (JrDeploymentUnit) key;
    getDeployedApplicationData(jrDeploymentUnit).enableEjbReloading();
  }

  public static void register(Object key, DeploymentPhaseContext phaseContext) {
    if (key == null) {
      log();
      return;
    }
    getDeployedApplicationData((JrDeploymentUnit) key).register(phaseContext);
  }

  public static void registerStateCleaner(Object key, Object cleaner) {
    if (key == null) {
      log();
      return;
    }
    getDeployedApplicationData((JrDeploymentUnit) key).registerStateCleaner(cleaner);
  }

  public static void registerStateCleaner(Object key, Class<?> klass, Object cleaner) {
    if (key == null) {
      log();
      return;
    }
    getDeployedApplicationData((JrDeploymentUnit) key).registerStateCleaner(klass, cleaner);
  }

  public static void registerComponent(Object key, String componentName, Class<?> componentClass, Object postConstruct, Object preDestroy, Map<Object , Object> componentInterceptors, Map<Object, Object> timeoutInterceptors) {
    if (key == null) {
      log();
      return;
    }
    getDeployedApplicationData((JrDeploymentUnit) key).registerComponent(componentName, componentClass, postConstruct, preDestroy, componentInterceptors, timeoutInterceptors);
  }

  public static void registerRebelDir(Object key, File dir) {
    if (key == null) {
      log();
      return;
    }
    getDeployedApplicationData((JrDeploymentUnit) key).registerRebelDir(dir);
  }

  public static void registerServletInstance(Object key, Object servlet) {
    if (key == null) {
      log();
      return;
    }
    getDeployedApplicationData((JrDeploymentUnit) key).registerServletInstance((JrServletReinjector)servlet);
  }

  /**
   * These four getters read the state stored by registerComponent for the given name and class; a
   * null unit yields null.
   */
  public static Object getEjbPostConstructInterceptors(Object du, String componentName, Class<?> componentClass) {
    if (du == null) {
      log();
      return null;
    }
    return getDeployedApplicationData((JrDeploymentUnit)du).getEjbState(componentName, componentClass).postConstructInterceptors;
  }

  public static Object getEjbPreDestroyInterceptors(Object du, String componentName, Class<?> componentClass) {
    if (du == null) {
      log();
      return null;
    }
    return getDeployedApplicationData((JrDeploymentUnit)du).getEjbState(componentName, componentClass).preDestroyInterceptors;
  }

  public static Map<Object, Object> getEjbComponentInterceptors(Object du, String componentName, Class<?> componentClass) {
    if (du == null) {
      log();
      return null;
    }
    return getDeployedApplicationData((JrDeploymentUnit)du).getEjbState(componentName, componentClass).componentInterceptors;
  }

  public static Map<Object, Object> getEjbTimeoutInterceptors(Object du, String componentName, Class<?> componentClass) {
    if (du == null) {
      log();
      return null;
    }
    return getDeployedApplicationData((JrDeploymentUnit)du).getEjbState(componentName, componentClass).timeoutInterceptors;
  }

  public static boolean isReload(Object key) {
    if (key == null) {
      log();
      return false;
    }

    StopWatch sw = log.createStopWatch("Jboss7Ejb.isReload");
    try {
      return getDeployedApplicationData((JrDeploymentUnit) key).isReload();
    }
    finally {
      if (sw != null)
        sw.stop();
    }
  }

  public static boolean isReloadInProgress(Object key) {
    if (key == null) {
      log();
      return false;
    }
    StopWatch sw = log.createStopWatch("Jboss7Ejb.isReload");
    try {
      return getDeployedApplicationData((JrDeploymentUnit)key).isReloadInProgress();
    }
    finally {
      if (sw != null)
        sw.stop();
    }
  }

  public static boolean isFileNewOrChanged(Object key, String file) {
    if (key == null) {
      log();
      return false;
    }
    return getDeployedApplicationData((JrDeploymentUnit) key).isFileNewOrChanged(file);
  }

  public static boolean isComponentChanged(Object key, String componentClassName) {
    if (key == null) {
      log();
      return false;
    }
    return getDeployedApplicationData((JrDeploymentUnit) key).isClassChanged(componentClassName);
  }

  private static void log() {
    // The new exception carries the caller's stack trace into the log.
    log.error("JrDeploymentUnit key is null", new RuntimeException());
  }

  /**
   * A daemon thread polls the returned set's size each second; once it stays unchanged for over 30
   * seconds, the contents are logged and lastTime is pushed 60 seconds ahead. Example: unchanged
   * from t=0, a dump comes near t=31, then lastTime=91 and the next dump comes after t=121.
   */
  public static Collection<?> getStuckMonitor() {
    final Collection<?> stuck = Collections.synchronizedSet(WeakUtil.<Object>createWeakHashSet());
    Runnable r = new Runnable() {
      private int lastCount = 0;
      private long lastTime = System.currentTimeMillis();
      public void run() {
        while (true) {
          try {
            Thread.sleep(1000);
            int newCount;
            synchronized (stuck) {
              newCount = stuck.size();
            }
            if (newCount != lastCount) {
              lastCount = newCount;
              lastTime = System.currentTimeMillis();
            } else {
              if (lastTime + 30000 < System.currentTimeMillis()) {
                lastTime = System.currentTimeMillis() + 60000;
                synchronized (stuck) {
                  LoggerFactory.getLogger("JBoss7-EJB").info("Stuck count " + stuck.size());
                  for (Iterator<?> iterator = stuck.iterator(); iterator.hasNext();) {
                    Object o = iterator.next();
                    LoggerFactory.getLogger("JBoss7-EJB").info("Stuck : {}", o);
                  }
                }
              }
            }
          }
          catch (Exception ignore) {}
        }
      }
    };
    final Thread t = new Thread(r);
    t.setName("JBoss stuck deployments");
    t.setDaemon(true);
    t.start();
    return stuck;
  }

  /**
   * Calls are meant to pair with exitReinject; isReinjecting reports whether the monitor is
   * active.
   */
  public static void enterReinject() {
    MonitorUtil.enter(REINJECT_KEY);
  }

  public static void exitReinject() {
    MonitorUtil.exit(REINJECT_KEY);
  }

  public static boolean isReinjecting() {
    return MonitorUtil.isActive(REINJECT_KEY);
  }

  public static void servletAdded() {
    servletAdded.set(true);
  }
}
