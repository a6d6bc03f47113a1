/*
 * Keeps one DeployedApplication for each top-level deployment unit and forwards hooks from the
 * server's deployment, web, EJB and JAX-RS code to it, all through static methods. Each hook
 * resolves its key with getApplication, which climbs to the topmost parent unit, so events from
 * nested units land on the parent's application. Most hooks do nothing when no application is
 * found. onUnitStarting creates an application for a top unit, and onUnitStopped in the CLEANUP
 * phase undeploys and removes it, so hooks only take effect between those two calls. The class
 * also collects rerunnable deployment processors until EJB reloading is enabled, maps arbitrary
 * keys weakly to top units, and keeps a per-thread stack of processor ids, a stuck-service monitor
 * and a reinjection flag.
 */
package org.zeroturnaround.javarebel.jboss7.reloader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.as.server.deployment.DeploymentPhaseContext;
import org.jboss.as.server.deployment.Phase;
import org.jboss.modules.ModuleClassLoader;
import org.jboss.msc.service.ServiceController;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.jaxrs.JrResteasyScannerListener;
import org.zeroturnaround.javarebel.jboss7.base.JrDeploymentUnit;
import org.zeroturnaround.javarebel.jboss7.base.JrEJBComponentCreateService;
import org.zeroturnaround.javarebel.jboss7.base.JrModule;
import org.zeroturnaround.javarebel.jboss7.ejb.JrDeploymentUnitProcessorUtil;
import org.zeroturnaround.javarebel.jboss7.ejb.JrServiceController;
import org.zeroturnaround.javarebel.jboss7.ejb.JrServletReinjector;
import org.zeroturnaround.javarebel.jboss7.reloader.service.ServiceInstallListener;
import org.zeroturnaround.javarebel.util.ThreadLocalStack;

public class JBoss7Reloader {

  private static final Logger log = LoggerFactory.getLogger("JBoss7-EJB");

  /**
   * Ordered by DeploymentProcessorHolder's natural ordering, and a holder that compares equal to
   * one already present is not added. The TreeSet is not thread-safe, so additions go through the
   * synchronized registerProcessor. getProcessors hands out the live set, not a copy.
   */
  private static final SortedSet<DeploymentProcessorHolder> processors = new TreeSet<>();

  /**
   * Keyed only by top-level units. onUnitStarting puts entries and onUnitStopped removes them. The
   * synchronized wrapper makes single calls atomic but not check-then-act sequences.
   */
  private static final Map<JrDeploymentUnit, DeployedApplication> appMap = Collections.synchronizedMap(new HashMap<JrDeploymentUnit, DeployedApplication>());

  /**
   * Weak keys let an entry vanish once its key is collected. The WeakReference values keep the map
   * from holding units alive through their values. Entries whose unit was collected or stopped are
   * purged in onUnitStopped.
   */
  private static final Map<Object, WeakReference<JrDeploymentUnit>> lookup = Collections.synchronizedMap(new WeakHashMap<Object, WeakReference<JrDeploymentUnit>>());

  /**
   * Appending the Class object's hash code gives each loaded copy of this class a key that is
   * usually distinct.
   */
  private static final String REINJECT_KEY = "jboss7-reinject-" + JBoss7Reloader.class.hashCode();

  /**
   * Per-thread stack, so nested processors on one thread each see their own id on top. Every push
   * must be matched by a pop on the same thread.
   */
  private static final ThreadLocalStack<String> deployingDeploymentUnitProcessorIds = new ThreadLocalStack<>();

  // once EJB reloading is enabled, no further processors are registered
  private static volatile boolean processorsRegistered = false;

  /**
   * Set by register(JrDeploymentUnitProcessorUtil). getAllDeploymentModules dereferences it
   * unchecked, so register must run first.
   */
  private static volatile JrDeploymentUnitProcessorUtil deploymentUnitProcessorUtil;

  public static SortedSet<DeploymentProcessorHolder> getProcessors() {
    return processors;
  }

  public static JrDeploymentUnitProcessorUtil getDeploymentUnitProcessorUtil() {
    return deploymentUnitProcessorUtil;
  }

  /**
   * Any key that is not a JrDeploymentUnit, null included, is logged and yields null. Otherwise
   * the key is replaced by its top unit before lookup, so a WAR nested in an EAR resolves to the
   * EAR's application. A missing application is also logged and yields null.
   */
  public static DeployedApplication getApplication(Object key) {
    if (!(key instanceof JrDeploymentUnit)) {
      log.warn("Invalid DeploymentUnit", new IllegalArgumentException(MiscUtil.identityToString(key)));
      return null;
    }
    JrDeploymentUnit top = getTopDeploymentUnit((JrDeploymentUnit)key);
      DeployedApplication da = appMap.get(top);
      if (da == null) {
        log.warn("Application not deployed", new IllegalStateException("DeployedApplication is null for " + top));
      }
      return da;
  }

  public static void pushDeploymentUnitProcessorId(String id) {
    deployingDeploymentUnitProcessorIds.push(id);
  }

  public static void popDeploymentUnitProcessorId() {
    deployingDeploymentUnitProcessorIds.pop();
  }

  public static String getDeploymentUnitProcessorId() {
    return deployingDeploymentUnitProcessorIds.peek();
  }

  /**
   * An updater is added only when ApplicationPathUpdater.create returns one for this context and
   * metadata pair.
   */
  public static void onDeploy(Object deploymentUnitContext, Object standardContext, Object jBossWebMetaData) {
    DeployedApplication app = getApplication(deploymentUnitContext);
    if (app == null) {
      return;
    }

    ApplicationPathUpdater updater = ApplicationPathUpdater.create(standardContext, jBossWebMetaData);
    if (updater != null) {
      app.getJaxrsReloader().addApplicationPathUpdater(updater);
    }
  }

  /**
   * The class loader is mapped to its unit through its module. A loader that is not a JBoss
   * Modules loader gives null here, which getApplication logs as an invalid unit.
   */
  public static void registerEJBComponentCreateService(ClassLoader classLoader, JrEJBComponentCreateService svc) {
    DeployedApplication app = getApplication(getDeploymentUnit(classLoader));
    if (app != null) {
      app.registerEJBComponentCreateService(svc);
    }
  }

  public static void registerComponentClass(Object deploymentUnit, Class<?> componentClass) {
    if (componentClass == null) {
      return;
    }
    DeployedApplication app = getApplication(deploymentUnit);
    if (app != null) {
      app.registerComponentClass(componentClass);
    }
  }

  public static void registerServletContainerDispatcher(Object servletContext, Object dispatcher) {
    // Only RESTEasy scanner listeners are registered; other dispatchers are ignored.
    if (!(dispatcher instanceof JrResteasyScannerListener)) {
      return;
    }
    // The unit is read from the attribute that registerWebContext stores, so that method must run
    // first for the same servlet context. Otherwise the lookup is null and nothing is registered.
    Object deploymentUnit = getAttribute(servletContext, JrDeploymentUnit.class.getName());
    DeployedApplication app = getApplication(deploymentUnit);
    if (app == null) {
      return;
    }
    // The scanner is registered together with the current thread's context class loader.
    app.getJaxrsReloader().registerResteasyScanner((JrResteasyScannerListener)dispatcher, MiscUtil.getContextClassLoader());
  }

  public static void registerViewReloader(Object deploymentUnit, ViewServiceReloader vsr) {
    DeployedApplication app = getApplication(deploymentUnit);
    if (app != null) {
      app.addViewServiceReloaders(vsr);
    }
  }

  /**
   * Returns null unless the loader is a ModuleClassLoader whose module is a JrModule.
   */
  public static Object getDeploymentUnit(ClassLoader classLoader) {
    if (!(classLoader instanceof ModuleClassLoader)) {
      return null;
    }
    Object module = ((ModuleClassLoader)classLoader).getModule();
    if (!(module instanceof JrModule)) {
      return null;
    }
    return ((JrModule)module).getDeploymentUnit();
  }

  /**
   * Follows getParent until it returns null, casting each parent. A sub-deployment with one parent
   * returns that parent, and a unit with no parent returns itself.
   */
  private static JrDeploymentUnit getTopDeploymentUnit(JrDeploymentUnit key) {
    while (key.getParent() != null) {
      key = (JrDeploymentUnit)key.getParent();
    }
    return key;
  }

  public static void reloadEJB(JrDeploymentUnit jrDeploymentUnit) {
    DeployedApplication app = getApplication(jrDeploymentUnit);
    if (app != null) {
      // A full application reload happens only when the application reports no integration.
      if (!app.hasIntegration()) {
        app.reloadApplication();
      }
    }
  }

  public static boolean reloadDone(Object du) {
    DeployedApplication app = getApplication(du);
    // A unit with no application counts as done.
    return app == null || app.reloadDone();
  }

  public static void onUnitStarting(JrDeploymentUnit unit, ServiceInstallListener installListener) {
    JrDeploymentUnit top = getTopDeploymentUnit(unit);
    // Only the top unit creates an application. Starting it again replaces the previous entry
    // without undeploying it.
    if (unit == top) {
      log.info("starting application " + unit);
      appMap.put(top, new DeployedApplication(top, installListener));
    }
  }

  public static void onUnitStopped(JrDeploymentUnit unit, String phase) {
    JrDeploymentUnit top = getTopDeploymentUnit(unit);
    // The application is undeployed only when the top unit stops in the CLEANUP phase. The purge
    // below runs for every unit and phase.
    if (unit == top && "CLEANUP".equals(phase)) {
      DeployedApplication da = appMap.remove(top);
      if (da != null) {
        da.undeploy();
        log.info("stopped application " + unit);
      }
    }
    // Iterating a synchronizedMap requires holding its lock by hand. The purge drops entries whose
    // unit was collected or is this unit. setDeploymentUnit stores only top units, so only a
    // stopping top unit matches live entries.
    synchronized (lookup) {
      for (Iterator<Map.Entry<Object, WeakReference<JrDeploymentUnit>>> it = lookup.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry<Object, WeakReference<JrDeploymentUnit>> entry = it.next();
        JrDeploymentUnit ref = entry.getValue().get();
        if (ref == null || unit == ref) {
          it.remove();
        }
      }
    }
  }

  public static void registerServiceController(Object unit, ServiceController<?> controller) {
    // A null unit is logged at trace level and skipped, so getApplication never logs its
    // invalid-unit warning for it.
    if (unit == null) {
      log.trace("no deployment unit for " + controller);
      return;
    }
    DeployedApplication app = getApplication(unit);
    if (app != null) {
      app.getServiceInstallListener().register(controller);
    }
  }

  /**
   * Synchronized to guard the TreeSet. Once enableEjbReloading sets processorsRegistered, further
   * registrations are ignored, as are processors that DeploymentProcessorFilter does not allow to
   * rerun.
   */
  public static synchronized void registerProcessor(String subsystemName, Phase phase, int ordinal, int order, Object unitProcessor) {
    if (!processorsRegistered && DeploymentProcessorFilter.isRerunAllowed(unitProcessor)) {
      if (log.isTraceEnabled()) {
        // The phase is spliced into the pattern text, while the four remaining values fill the
        // four {} placeholders.
        log.trace("register name:{ " + phase + " } sys:{} phase:{}-{} processor:{}", new Object[] { subsystemName, ordinal, order, unitProcessor });
      }
      processors.add(new DeploymentProcessorHolder(subsystemName, ordinal, order, unitProcessor));
    }
  }

  public static JrDeploymentUnit getDeploymentUnit(Object key) {
    // Returns null when the key is unknown or the referenced unit has been collected.
    WeakReference<JrDeploymentUnit> ref = lookup.get(key);
    return ref != null ? ref.get() : null;
  }

  /**
   * A null unit is ignored. The key is held weakly and the value always points at the top unit.
   */
  public static void setDeploymentUnit(Object key, JrDeploymentUnit unit) {
    if (unit != null) {
      lookup.put(key, new WeakReference<>(getTopDeploymentUnit(unit)));
    }
  }

  public static void register(JrDeploymentUnitProcessorUtil deploymentUnitProcessorUtil) {
    JBoss7Reloader.deploymentUnitProcessorUtil = deploymentUnitProcessorUtil;
  }

  public static Set<Object> getAllDeploymentModules(Object deploymentUnit) {
    return deploymentUnitProcessorUtil.getAllDeploymentModules(deploymentUnit);
  }

  /**
   * The attribute is set even when no application exists. registerServletContainerDispatcher later
   * reads it back under the same name.
   */
  public static void registerWebContext(Object servletContext, Object deploymentUnit) {
    setAttribute(servletContext, JrDeploymentUnit.class.getName(), deploymentUnit);
    DeployedApplication app = getApplication(deploymentUnit);
    if (app != null) {
      app.registerServletContext(servletContext);
    }
  }

  /**
   * Uses reflection because the context is typed as Object. getMethod finds public methods only,
   * and any failure, including a missing method, is rethrown as a RuntimeException.
   */
  private static void setAttribute(Object sc, String name, Object value) {
    try {
      sc.getClass().getMethod("setAttribute", String.class, Object.class).invoke(sc, name, value);
    } catch (Exception e) {
      throw new RuntimeException("setAttribute on " + MiscUtil.identityToString(sc), e);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T> T getAttribute(Object sc, String name) {
    try {
      // The cast to T is unchecked, so a wrong type only fails where the caller uses the value.
      return (T)sc.getClass().getMethod("getAttribute", String.class).invoke(sc, name);
    } catch (Exception e) {
      throw new RuntimeException("getAttribute on " + MiscUtil.identityToString(sc), e);
    }
  }

  /**
   * The flag is set only when an application exists, but it is global: it stops processor
   * registration for every application.
   */
  public static void enableEjbReloading(Object key) {
    DeployedApplication app = getApplication(key);
    if (app != null) {
      processorsRegistered = true;
      app.enableEjbReloading();
    }
  }

  // ================== EJB reload =======================
  public static void register(Object key, DeploymentPhaseContext phaseContext) {
    // Hands the phase context to the unit's application; nothing happens for an unknown unit.
    DeployedApplication app = getApplication(key);
    if (app != null) {
      app.register(phaseContext);
    }
  }

  public static void registerStateCleaner(Object key, Object cleaner) {
    DeployedApplication app = getApplication(key);
    if (app != null) {
      app.registerStateCleaner(cleaner);
    }
  }

  public static void registerStateCleaner(Object key, Class<?> klass, Object cleaner) {
    DeployedApplication app = getApplication(key);
    if (app != null) {
      app.registerStateCleaner(klass, cleaner);
    }
  }

  /**
   * Passes the component's pieces to the application. The getEjb* methods below read fields of the
   * state that getEjbState returns for the same name and class.
   */
  public static void registerComponent(Object key, String componentName, Class<?> componentClass, Object postConstruct, Object preDestroy, Map<Object, Object> componentInterceptors, Object timerService, Map<Object, Object> timeoutInterceptors) {
    DeployedApplication app = getApplication(key);
    if (app != null) {
      app.registerComponent(componentName, componentClass, postConstruct, preDestroy, componentInterceptors, timerService, timeoutInterceptors);
    }
  }

  public static void registerRebelDir(Object key, File dir) {
    DeployedApplication app = getApplication(key);
    if (app != null) {
      app.registerRebelDir(dir);
    }
  }

  /**
   * The servlet is cast to JrServletReinjector only when an application exists. Any other servlet
   * type then throws ClassCastException.
   */
  public static void registerServletInstance(Object key, Object servlet) {
    DeployedApplication app = getApplication(key);
    if (app != null) {
      app.registerServletInstance((JrServletReinjector)servlet);
    }
  }


  public static void setWebInjectionContainer(Object key, Object webInjectionContainer) {
    DeployedApplication app = getApplication(key);
    if (app != null) {
      app.setWebInjectionContainer(webInjectionContainer);
    }
  }

  public static Object getWebInjectionContainer(Object key) {
    DeployedApplication app = getApplication(key);
    return app != null ? app.getWebInjectionContainer() : null;
  }

  /**
   * Read-and-clear: the current dirty flag is returned and then reset, so only the first caller
   * after the flag is set sees true.
   */
  public static boolean isEjbComponentDirty(Object du, String componentName, Class<?> componentClass) {
    boolean result = false;
    DeployedApplication app = getApplication(du);
    if (app != null) {
      result = app.getEjbState(componentName, componentClass).dirty;
      app.getEjbState(componentName, componentClass).dirty = false;
    }
    return result;
  }

  /**
   * This and the four getters below return null for an unknown unit; otherwise each returns the
   * matching field of the component's state.
   */
  public static Object getEjbPostConstructInterceptors(Object du, String componentName, Class<?> componentClass) {
    DeployedApplication app = getApplication(du);
    return app != null ? app.getEjbState(componentName, componentClass).postConstructInterceptors : null;
  }

  public static Object getEjbPreDestroyInterceptors(Object du, String componentName, Class<?> componentClass) {
    DeployedApplication app = getApplication(du);
    return app != null ? app.getEjbState(componentName, componentClass).preDestroyInterceptors : null;
  }

  public static Map<Object, Object> getEjbComponentInterceptors(Object du, String componentName, Class<?> componentClass) {
    DeployedApplication app = getApplication(du);
    return app != null ? app.getEjbState(componentName, componentClass).componentInterceptors : null;
  }

  public static Object getEjbTimerService(Object du, String componentName, Class<?> componentClass) {
    DeployedApplication app = getApplication(du);
    return app != null ? app.getEjbState(componentName, componentClass).timerService : null;
  }

  public static Map<Object, Object> getEjbTimeoutInterceptors(Object du, String componentName, Class<?> componentClass) {
    DeployedApplication app = getApplication(du);
    return app != null ? app.getEjbState(componentName, componentClass).timeoutInterceptors : null;
  }

  /**
   * True once the unit's application has finished its first deployment, so processors that run
   * for the unit now are re-runs.
   */
  public static boolean isReload(Object key) {
    DeployedApplication app = getApplication(key);
    return app != null && app.isReload();
  }

  public static boolean isReloadInProgress(Object key) {
    DeployedApplication app = getApplication(key);
    return app != null && app.isReloadInProgress();
  }

  public static boolean isFileNewOrChanged(Object key, String file) {
    DeployedApplication app = getApplication(key);
    return app != null && app.isFileNewOrChanged(file);
  }

  /**
   * The component class name is checked against the application's changed-class tracking.
   */
  public static boolean isComponentChanged(Object key, String componentClassName) {
    DeployedApplication app = getApplication(key);
    return app != null && app.isClassChanged(componentClassName);
  }

  /**
   * Returns a concurrent map that callers fill with stuck services as keys, and starts a daemon
   * thread that watches its size forever. Each call starts a new thread. Keys must be
   * JrServiceController instances. Any other key makes the cast throw, and the error is only
   * logged at debug level.
   */
  public static Map<Object, Boolean> getStuckMonitor() {
    final Map<Object, Boolean> stuck = new ConcurrentHashMap<>();
    Runnable r = new Runnable() {
      private int lastCount = 0;

      private long lastTime = System.currentTimeMillis();

      public void run() {
        while (true) {
          try {
            // An interrupt lands in the catch below and the loop keeps running.
            Thread.sleep(1000);

            int newCount = stuck.size();
            // Any change in size restarts the 30-second quiet window.
            if (newCount != lastCount) {
              lastCount = newCount;
              lastTime = System.currentTimeMillis();
            }
            else {
              // report when the count has not changed for 30 seconds, then stay quiet for another minute
              if (lastTime + 30000 < System.currentTimeMillis()) {
                // Pushing lastTime a minute ahead means that with an unchanged count, a report at
                // time t is followed by the next at about t + 90 seconds.
                lastTime = System.currentTimeMillis() + 60000;
                LoggerFactory.getLogger("JBoss7-EJB").info("Stuck count " + stuck.size());
                for (Iterator<?> it = stuck.keySet().iterator(); it.hasNext();) {
                  JrServiceController service = (JrServiceController)it.next();
                  log.info("Stuck " + service.jrDebug());
                }
              }
            }
          }
          catch (Exception e) {
            log.debug("failed to count stuck services", e);
          }
        }
      }
    };
    // The thread is a daemon, so its endless loop does not keep the JVM alive.
    Thread t = new Thread(r);
    t.setName("JBoss stuck deployments");
    t.setDaemon(true);
    t.start();
    return stuck;
  }

  /**
   * Must be paired with exitReinject. isReinjecting asks MonitorUtil whether REINJECT_KEY is
   * currently active.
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

  /**
   * Synchronized on the class, the same lock that registerProcessor and getDeployment use. The
   * deployment is stored per given unit inside the top unit's application.
   */
  public static synchronized void registerDeployment(JrDeploymentUnit unit, Object deployment) {
    DeployedApplication app = getApplication(unit);
    if (app != null) {
      app.registerWebDeployment(unit, deployment);
    }
  }

  /**
   * Logs a warning and returns null when no deployment was registered for the unit or when there
   * is no application.
   */
  public static synchronized Object getDeployment(JrDeploymentUnit unit) {
    DeployedApplication app = getApplication(unit);
    Object deployment = app != null ? app.getWebDeployment(unit) : null;
    if (deployment == null) {
      log.warn("deployment not registered for " + unit);
    }
    return deployment;
  }
}
