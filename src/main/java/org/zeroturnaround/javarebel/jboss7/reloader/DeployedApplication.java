/*
 * Tracks one deployed JBoss 7 application and decides when to re-run its deployment so that
 * changed EJB and web classes take effect. A class-reload listener records changed classes that
 * belong to the application. A request listener runs on every request: it refreshes JAX-RS and
 * JAX-WS state and calls reloadApplication. reloadApplication is throttled by the check interval;
 * it reloads the loaded classes, view services and EJB component services, and when changes are
 * pending it re-runs the recorded deployment processors over the recorded phase contexts.
 * Component state created during that re-run is staged in a separate map and committed to the live
 * map only after the processors and service installs finish. undeploy removes both listeners and
 * clears most of the tracked state.
 */
package org.zeroturnaround.javarebel.jboss7.reloader;

import static org.zeroturnaround.javarebel.integration.util.MiscUtil.identityToString;
import static org.zeroturnaround.javarebel.integration.util.MiscUtil.objectEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jboss.as.server.deployment.DeploymentPhaseContext;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.generic.ClassEventListenerAdapter;
import org.zeroturnaround.javarebel.integration.generic.RequestListenerAdapter;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.javarebel.integration.util.RequestListenerUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.jboss7.Jboss7Plugin;
import org.zeroturnaround.javarebel.jboss7.base.JrDeploymentUnit;
import org.zeroturnaround.javarebel.jboss7.base.JrEJBComponentCreateService;
import org.zeroturnaround.javarebel.jboss7.base.JrModule;
import org.zeroturnaround.javarebel.jboss7.ejb.JrDeploymentUnitProcessorUtil;
import org.zeroturnaround.javarebel.jboss7.ejb.JrJBossContextConfig;
import org.zeroturnaround.javarebel.jboss7.ejb.JrServiceRegistration;
import org.zeroturnaround.javarebel.jboss7.ejb.JrServletReinjector;
import org.zeroturnaround.javarebel.jboss7.ejb.JrStandardContext;
import org.zeroturnaround.javarebel.jboss7.ejb.JrStateCleaner;
import org.zeroturnaround.javarebel.jboss7.ejb.JrStateCleanerProvider;
import org.zeroturnaround.javarebel.jboss7.reloader.service.ServiceInstallListener;
import org.zeroturnaround.javarebel.jboss7.reloader.service.ServletContainerInitializerManager;

public final class DeployedApplication {

  static private final Logger log = LoggerFactory.getLogger("JBoss7-EJB");

  /**
   * Read once when the class loads and compared with System.currentTimeMillis, so it is in
   * milliseconds. It throttles both reloadApplication and the filesystem scan in checkDirty.
   */
  private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

  // AS specific stuff handled here:

  private final JrDeploymentUnit jrDeploymentUnit;

  // Internal state:

  private final Set<DeploymentPhaseContext> phaseContextSet = Collections.synchronizedSet(new LinkedHashSet<DeploymentPhaseContext>());
  /**
   * Committed component state that getEjbState falls back to. commit copies staged entries into it
   * after each successful EJB reload.
   */
  private final Map<ComponentKey, EjbStateHolder> ejbStateMap = Collections.synchronizedMap(new HashMap<ComponentKey, EjbStateHolder>());
  /**
   * Staging map, filled by registerComponent only while a reload is in progress. It is cleared
   * before and after each EJB reload, so commit only carries components registered during the
   * current re-run.
   */
  private final Map<ComponentKey, EjbStateHolder> reloadingEjbStateMap = new HashMap<ComponentKey, EjbStateHolder>();
  /**
   * Cleaners that run before every EJB reload, whatever changed. shouldReload also refuses to
   * reload while this set is empty.
   */
  private final Set<JrStateCleaner> jrStateCleanerSet = Collections.synchronizedSet(new HashSet<JrStateCleaner>());
  /**
   * Cleaners keyed by class. They run only when their key class is in changedClasses, and the keys
   * are also what markChanged matches a reloaded class against.
   */
  private final Map<Class<?>, Set<JrStateCleaner>> jrStateCleanerMap = Collections.synchronizedMap(new HashMap<Class<?>, Set<JrStateCleaner>>());
  private final Set<JrServletReinjector> servlets = Collections.synchronizedSet(new HashSet<JrServletReinjector>());
  private final Set<Object> servletContexts = Collections.synchronizedSet(new HashSet<Object>());
  /**
   * Class file names already reported by isFileNewOrChanged; the first sighting of a name counts
   * as new.
   */
  private final Set<String> foundClasses = Collections.synchronizedSet(new HashSet<String>());
  /**
   * Names in "a/b/C.class" form, filled both by markChanged and by the watcher, which is given
   * this same set. checkDirty also locks on it.
   */
  private final Set<String> changedClassNames = Collections.synchronizedSet(new HashSet<String>());
  private final Set<Class<?>> changedClasses = Collections.synchronizedSet(WeakUtil.<Class<?>>createWeakHashSet());
  private final Set<ViewServiceReloader> viewServiceReloaders = Collections.synchronizedSet(new LinkedHashSet<ViewServiceReloader>());
  private final Set<JrEJBComponentCreateService> ejbComponentServices = Collections.synchronizedSet(new LinkedHashSet<JrEJBComponentCreateService>());
  private final Map<String, Class<?>> applicationRelevantClasses = Collections.synchronizedMap(new HashMap<String, Class<?>>());
  /**
   * Keyed by unit identity rather than equals, so two distinct unit objects never share an entry.
   */
  private final Map<JrDeploymentUnit, Object> webDeployments = Collections.synchronizedMap(new IdentityHashMap<JrDeploymentUnit, Object>());
  private final RebelSourcesWatcher fsWatcher = new RebelSourcesWatcher(changedClassNames);
  private final JaxwsReloader jaxwsReloader = new JaxwsReloader();
  private final JaxrsReloader jaxrsReloader = new JaxrsReloader();
  /**
   * Set only on the thread running runDeployProcessors, so code on that thread can tell which
   * processor is being re-run; it is null at all other times.
   */
  private final ThreadLocal<String> deployingProcessorId = new ThreadLocal<String>();
  private final ServletContainerInitializerManager containerInitializerManager = new ServletContainerInitializerManager();

  private final ServiceInstallListener serviceInstallListener;
  /**
   * Uses |= so it becomes true once any request comes from a registered servlet context and never
   * turns false again.
   */
  private volatile boolean hasIntegration = false;
  private volatile boolean deploymentDone = false;
  /**
   * Prevents a nested EJB reload, and gates registerComponent so components are staged only during
   * a re-run.
   */
  private volatile boolean reloadInProgress = false;
  /**
   * Set by checkDirty when a change is found and cleared only by shouldReload, which consumes it.
   */
  private volatile boolean isDirty = false;
  private volatile long lastScan = System.currentTimeMillis();
  private volatile Object webInjectionContainer = null;
  private volatile long lastRefresh = System.currentTimeMillis();

  // records reloaded classes that belong to this application
  private final ClassEventListenerAdapter cel = new ClassEventListenerAdapter(0) {

    // Every event type is forwarded; markChanged decides whether the class belongs to this
    // application.
    @Override
    public void onClassEvent(int event, Class<?> klass) throws Exception {
      markChanged(klass);
    }
  };

  // triggers the reload checks on each incoming request
  private final RequestListenerAdapter rl = new RequestListenerAdapter(-3) {

    @Override
    public boolean rawRequest(
        Object rebelContext,
        Object rebelRequest,
        Object rebelResponse) throws Exception {
      hasIntegration |= servletContexts.contains(rebelContext);
      jaxrsReloader.updateApplicationPaths();
      jaxwsReloader.resetDeployments();
      // JAX-RS paths are updated and JAX-WS deployments reset before the reload, and new JAX-RS
      // classes are loaded only after it, so they see the reloaded state.
      reloadApplication();
      jaxrsReloader.loadNewClasses();
      return false;
    }

  };

  // the request listener as registered, so that undeploy removes that same one
  private final RequestListener boundRl = RequestListenerUtil.bindContextClassLoader(rl);

  /**
   * Only raises a flag; the initializers actually re-run in reloadApplication, right after the
   * next EJB reload.
   */
  public void notifyRerunServletContainerInitializers() {
    containerInitializerManager.setRerunNeeded();
  }

  /**
   * Registers the weak class listener and the bound request listener. undeploy removes these same
   * two objects.
   */
  public DeployedApplication(JrDeploymentUnit jrDeploymentUnit, ServiceInstallListener installListener) {
    this.jrDeploymentUnit = jrDeploymentUnit;
    this.serviceInstallListener = installListener;
    ReloaderFactory.getInstance().addClassReloadListener(cel.weak);
    RequestIntegrationFactory.getInstance().addRequestListener(boundRl);
  }

  /**
   * Runs at most once per interval. With an interval of 1000 and lastRefresh at 10000, a call at
   * 10500 returns, while a call at 11000 proceeds because 10000 + 1000 > 11000 is false.
   * lastRefresh is stamped before the work, so other requests within the interval skip the work
   * even while it is still running.
   */
  public void reloadApplication() {
    if (JBoss7Reloader.getDeploymentUnitProcessorUtil() == null) return;
    if (lastRefresh + CHECK_INTERVAL > System.currentTimeMillis()) return;
    lastRefresh = System.currentTimeMillis();
    StopWatch sw = log.createStopWatch("DeployedApplication#reloadApplication");
    try {
      // Reloading the loaded classes first fires class events into markChanged, so changes are
      // recorded before the dirty check below.
      ReloaderUtil.checkAndReload(collectLoadedClasses());
      // Locks on this, which checkDirty also uses, so only one thread reloads views and EJBs at a
      // time.
      synchronized (this) {
        for (ViewServiceReloader viewServiceReloader : getViewServiceReloaders()) {
          viewServiceReloader.reloadView();
        }

        for (JrEJBComponentCreateService service : getEJBComponentCreateServices()) {
          service.reload();
        }

        // View and component services above are reloaded even when EJB reloading is disabled; only
        // the full re-deploy below depends on the flag.
        if (!Jboss7Plugin.EJB_RELOADING_ENABLED) return;

        if (isReloadInProgress()) return;

        if (!shouldReload()) return;

        reloadEJB();
        containerInitializerManager.rerunServletContainerInitializers(servletContexts);
      }
    } finally {
      sw.stop();
    }
  }

  /**
   * Order matters here. State is cleaned, the processors re-run, the listener waits for the
   * services they install, filters are started, staged state is committed, and only then are
   * servlets reinjected, so they receive the new components.
   */
  private void reloadEJB() {
    setReloadInProgress(true);
    serviceInstallListener.setEnabled(true);
    try {
      log.info("reloading EJB's in the '{}' application", getName());
      beforeEjbReloading();
      this.runDeployProcessors();
      serviceInstallListener.await();
      runPostProcessorActions();
      this.commit();
      this.reloadProxy();
      afterEjbReloading();
      log.info("finished reloading EJB's in the '{}' application", getName());
    } finally {
      // Runs even if a step throws, so the listener is disabled again and a later request can
      // retry the reload.
      serviceInstallListener.setEnabled(false);
      setReloadInProgress(false);
    }
  }

  /**
   * For each web deployment backed by a JrJBossContextConfig, this takes the list of filter names
   * the re-run attached to the unit and starts those filters on the context. Removing the
   * attachment means a later call finds nothing left to start.
   */
  private void runPostProcessorActions() {
    for (Map.Entry<JrDeploymentUnit, Object> entry : getWebDeployments().entrySet()) {
      JrDeploymentUnit unit = entry.getKey();
      Object deployment = entry.getValue();
      if (deployment instanceof JrJBossContextConfig) {
        JrJBossContextConfig contextConfig = (JrJBossContextConfig) deployment;
        List<String> addedFilterNames = (List<String>) unit.removeAttachment(contextConfig.jrGetAddedFilterAttachmentKey());
        Object context = contextConfig.jrGetContext();
        // make sure context is JrStandardContext, or else jrStartAddedFilters won't exist
        if (context instanceof JrStandardContext) {
          ((JrStandardContext) context).jrStartAddedFilters(addedFilterNames);
        }
      }
    }
  }

  /**
   * Copies under the synchronized map's own lock, as iterating a synchronizedMap requires, so the
   * callers' loop is not affected by concurrent registerWebDeployment calls.
   */
  private Map<JrDeploymentUnit, Object> getWebDeployments() {
    synchronized (webDeployments) {
      return new IdentityHashMap<JrDeploymentUnit, Object>(webDeployments);
    }
  }

  public String getDeployingProcessorId() {
    return deployingProcessorId.get();
  }

  /**
   * Processors run in the order JBoss7Reloader returns them, each against every phase context in
   * registration order. A failing processor is logged and the loop moves on to the next context.
   */
  private void runDeployProcessors() {
    JrDeploymentUnitProcessorUtil util = JBoss7Reloader.getDeploymentUnitProcessorUtil();

    for (DeploymentProcessorHolder holder : JBoss7Reloader.getProcessors()) {
      log.trace("Re-running processor: {} {} {}", holder.phase, holder.order, identityToString(holder.deploymentUnitProcessor));

      deployingProcessorId.set(identityToString(holder.deploymentUnitProcessor));
      try {
        for (Object phaseContext : phaseContextSet) {
          try {
            if (util.shouldRun(holder.subsystemName, phaseContext)) {
              util.invokeDeploy(holder.deploymentUnitProcessor, phaseContext);
            }
          } catch (Exception e) {
            log.error("can't re-run {}", holder.deploymentUnitProcessor, e);
          }

          // safety measure at the unlikely case undeploy happens while we are reloading
          if (phaseContextSet.size() == 0) {
            log.info("Undeploy has occurred, stop the reload");
            break;
          }
        }
      } finally {
        deployingProcessorId.set(null);
      }
    }
  }

  /**
   * Gathers the classes loaded by each module's class loader. Modules that are not JrModule are
   * skipped with a warning, so the result may be empty.
   */
  private Set<Class<?>> collectLoadedClasses() {
    Set<Class<?>> classes = new HashSet<Class<?>>();
    for (Object module : JBoss7Reloader.getAllDeploymentModules(jrDeploymentUnit)) {
      if (module instanceof JrModule) {
        classes.addAll(((JrModule) module).jrGetClassloaderLoadedClasses());
      } else {
        log.warn("checkAndReload skipped: not a rebel module {} {}", identityToString(module), module);
      }
    }
    log.info("Collected loaded classes in application '{}': {} classes", getName(), classes.size());
    return classes;
  }

  /**
   * Once dirty, this stays true without scanning. Otherwise it scans at most once per interval:
   * with lastScan at 5000 and an interval of 2000, a call at 7001 scans, while a call at 7000
   * returns the previous value.
   */
  private synchronized boolean checkDirty() {
    if (isDirty) {
      return true;
    }

    if (lastScan + CHECK_INTERVAL < System.currentTimeMillis()) {

      /* Let the developer know what changed. */
      Object changeExample = null;

      // A synchronizedSet uses itself as its lock, so updating the watcher and picking an example
      // happen atomically with respect to other synchronized access to the set.
      synchronized (changedClassNames) {
        /* FS synchronized. */
        fsWatcher.update();

        if (!changedClassNames.isEmpty()) {
          /* Get any from changed list. */
          changeExample = changedClassNames.iterator().next();
        }
      }

      /* Mark poll. */
      lastScan = System.currentTimeMillis();

      /* Report change. */
      if (changeExample != null && log.isInfoEnabled()) {
        log.info("Will refresh '{}' because of {}", getName(), changeExample);
      }

      // Any pending change name makes the application dirty; an empty set leaves it clean.
      isDirty = changeExample != null;
    }

    return isDirty;
  }

  /**
   * Reports false while a reload runs or while changes are pending. It calls checkDirty, so it may
   * trigger a filesystem scan.
   */
  public boolean reloadDone() {
    if (isReloadInProgress()) {
      return false;
    }

    checkDirty();

    return !isDirty;
  }

  /**
   * Requires finished initial deployment, at least one phase context and at least one
   * unconditional cleaner. It then consumes the dirty flag, so a second call returns false until a
   * new change is detected.
   */
  public boolean shouldReload() {
    if (deploymentDone && !phaseContextSet.isEmpty() && !jrStateCleanerSet.isEmpty()) {
      if (checkDirty()) {
        isDirty = false;
        return true;
      }
    }
    return false;
  }

  /**
   * Runs every unconditional cleaner, then the class-keyed cleaners only for classes marked
   * changed, then empties the staging map before the processors refill it.
   */
  private void beforeEjbReloading() {
    for (JrStateCleaner jrStateCleaner : jrStateCleanerSet) {
      jrStateCleaner.clean();
    }

    for (Map.Entry<Class<?>, Set<JrStateCleaner>> entry : jrStateCleanerMap.entrySet()) {
      if (changedClasses.contains(entry.getKey())) {
        log.info("Clean because of class change '{}'", entry.getKey());
        for (JrStateCleaner jrStateCleaner : entry.getValue()) {
          jrStateCleaner.clean();
        }
      }
    }
    reloadingEjbStateMap.clear();
  }

  /**
   * Shuts down every cleaner that is a JrServiceRegistration, whether or not its class changed. It
   * then clears the change sets so the next check starts from nothing.
   */
  private void afterEjbReloading() {

    for (Map.Entry<Class<?>, Set<JrStateCleaner>> entry : jrStateCleanerMap.entrySet()) {
      for (JrStateCleaner jrStateCleaner : entry.getValue()) {
        if (jrStateCleaner instanceof JrServiceRegistration) {
          ((JrServiceRegistration) jrStateCleaner).jrShutdown();
        }
      }
    }

    changedClasses.clear();
    changedClassNames.clear();
    reloadingEjbStateMap.clear();
  }

  public void register(DeploymentPhaseContext phaseContext) {
    phaseContextSet.add(phaseContext);
  }

  /**
   * A provider is unwrapped to its cleaner; any other target is cast directly and throws
   * ClassCastException if it is not a JrStateCleaner.
   */
  public void registerStateCleaner(Object target) {
    final JrStateCleaner clearer;
    if (target instanceof JrStateCleanerProvider) {
      clearer = ((JrStateCleanerProvider) target).getJrStateCleaner();
    } else {
      clearer = (JrStateCleaner) target;
    }
    jrStateCleanerSet.add(clearer);
  }

  /**
   * Also marks klass as relevant so markChanged accepts it. The per-class set is created under the
   * map's lock so concurrent callers share one set. A target that is not a cleaner is only logged,
   * and the set stays in place even if it is empty.
   */
  public void registerStateCleaner(Class<?> klass, Object target) {
    applicationRelevantClasses.put(klass.getName(), klass);
    synchronized (jrStateCleanerMap) {
      Set<JrStateCleaner> cleaners = jrStateCleanerMap.get(klass);
      if (cleaners == null) {
        cleaners = new HashSet<JrStateCleaner>();
        jrStateCleanerMap.put(klass, cleaners);
      }
      if (target instanceof JrStateCleanerProvider) {
        cleaners.add(((JrStateCleanerProvider) target).getJrStateCleaner());
      } else if (target instanceof JrStateCleaner) {
        cleaners.add((JrStateCleaner) target);
      } else {
        log.error(new IllegalArgumentException(identityToString(target) + " is not a state cleaner"));
      }
    }
  }

  /**
   * Becomes true once enableEjbReloading has been called.
   */
  public boolean isReload() {
    return deploymentDone;
  }

  public void enableEjbReloading() {
    deploymentDone = true;
  }

  public String getName() {
    return jrDeploymentUnit.getName();
  }

  /**
   * Ignored outside a reload, so the initial deployment records nothing here. A second
   * registration with the same name and class replaces the first in the staging map.
   */
  public void registerComponent(String componentName, Class<?> componentClass,
                                Object postConstruct,
                                Object preDestroy,
                                Map<Object, Object> componentInterceptors,
                                Object timerService,
                                Map<Object, Object> timeoutInterceptors) {

    if (!isReloadInProgress()) return;

    final EjbStateHolder holder =
        new EjbStateHolder(
            postConstruct,
            preDestroy,
            componentInterceptors,
            timerService,
            timeoutInterceptors, true);

    this.reloadingEjbStateMap.put(new ComponentKey(componentName, componentClass), holder);
    this.applicationRelevantClasses.put(componentClass.getName(), componentClass);

    log.trace("created component for key {} {}", componentName, identityToString(componentClass));
  }

  /**
   * A path that is not a directory is logged with a stack trace and ignored; the info line is
   * logged only when the watcher reports that watching started.
   */
  public void registerRebelDir(File dir) {
    if (!dir.isDirectory()) {
      log.warn("Trying to register file with path " + dir.getAbsolutePath() + " as directory", new RuntimeException());
      return;
    }

    if (fsWatcher.startWatching(dir)) {
      log.info("Register '{}' with dir '{}'", getName(), dir);
    }
  }

  /**
   * Looks in the staged state first, then the committed state. If neither holds the key, it
   * returns a fresh holder with nulls and a false flag, which is not stored.
   */
  public EjbStateHolder getEjbState(String componentName, Class<?> componentClass) {
    ComponentKey key = new ComponentKey(componentName, componentClass);
    EjbStateHolder holder = reloadingEjbStateMap.get(key);
    if (holder == null) {
      holder = ejbStateMap.get(key);
    }

    if (holder == null) {
      log.trace("holder == null {} {}", componentName, identityToString(componentClass));
      return new EjbStateHolder(
          null,
          null,
          null,
          null,
          null, false);
    }
    return holder;
  }

  public void setReloadInProgress(boolean value) {
    reloadInProgress = value;
  }

  public boolean isReloadInProgress() {
    return reloadInProgress;
  }

  /**
   * putAll overwrites keys that were re-registered and leaves entries that the re-run did not
   * register.
   */
  private void commit() {
    this.ejbStateMap.putAll(reloadingEjbStateMap);
  }

  /**
   * Each reinjector is tried independently; a failure is logged and the rest still run.
   */
  private void reloadProxy() {
    for (JrServletReinjector reinjector : servlets) {
      try {
        reinjector.reinject();
      } catch (Exception e) {
        log.error("Reinject on " + identityToString(reinjector) + " failed with: " + e.getMessage(), e);
      }
    }
  }

  public void undeploy() {
    ReloaderFactory.getInstance().removeClassReloadListener(cel.weak);
    RequestIntegrationFactory.getInstance().removeRequestListener(boundRl);
    viewServiceReloaders.clear();
    jaxrsReloader.clearPathUpdaters();
    jaxrsReloader.unregisterResourceRoots();
    fsWatcher.shutdown();
    // Emptying this set is also what makes a running runDeployProcessors stop early.
    phaseContextSet.clear();
    ejbStateMap.clear();
    jrStateCleanerSet.clear();
    foundClasses.clear();
    changedClasses.clear();
    changedClassNames.clear();
    servlets.clear();
    reloadingEjbStateMap.clear();
    webInjectionContainer = null;
  }

  /**
   * A name seen for the first time returns true without scanning. Later calls refresh the watcher
   * and check the changed set, so names are expected in the same "a/b/C.class" form.
   */
  public boolean isFileNewOrChanged(String classFile) {
    if (foundClasses.add(classFile)) {
      log.trace("Found new class " + classFile);
      return true;
    }
    /* Ensure changedClassNames set is current. */
    fsWatcher.update();

    return changedClassNames.contains(classFile);
  }

  /**
   * For example, "com.example.Foo" is looked up as "com/example/Foo.class".
   */
  public boolean isClassChanged(String className) {
    // Ensure changedClassNames set is current.
    fsWatcher.update();

    return changedClassNames.contains(className.replace('.', '/') + ".class");
  }

  public void registerServletInstance(JrServletReinjector servlet) {
    servlets.add(servlet);
  }

  public void setWebInjectionContainer(Object webInjectionContainer) {
    this.webInjectionContainer = webInjectionContainer;
  }

  public Object getWebInjectionContainer() {
    return webInjectionContainer;
  }

  /**
   * A class counts when the exact Class object is registered under its name, or when one of the
   * application's module loaders loaded it. It is recorded as changed only together with matching
   * state-cleaner keys; if none match, the list stays empty and only the trace is logged.
   */
  private void markChanged(Class<?> klass) {
    if (applicationRelevantClasses.get(klass.getName()) == klass || isLoadedByThis(klass)) {
      List<Class<?>> classes = getMatchingFromStateCleanerMap(klass);
      if (!classes.isEmpty()) {
        classes.add(klass);
      }

      changedClasses.addAll(classes);
      for (Class<?> foundClass : classes) {
        changedClassNames.add(foundClass.getName().replace('.', '/') + ".class");
      }

      log.trace("Detected change in '{}' class. Application: '{}'",
              identityToString(klass),
              this.getName());
    }
  }

  /**
   * Compares the class's loader by identity with each module's loader.
   */
  private boolean isLoadedByThis(Class<?> klass) {
    StopWatch sw = log.createStopWatch("DeployedApplication#isLoadedByThis");
    try {
      final ClassLoader cl = klass.getClassLoader();
      for (Object module : JBoss7Reloader.getAllDeploymentModules(jrDeploymentUnit)) {
        if (module instanceof JrModule) {
          if (cl == ((JrModule) module).getClassLoader()) {
            return true;
          }
        }
      }
      return false;
    } finally {
      sw.stop();
    }
  }

  /**
   * The key classes are reloaded first so the checks see current versions. A key matches when it
   * is klass itself, or when it is assignable to klass and is not being reloaded. For example,
   * with klass Base and keys Base, Impl (extends Base) and Other, the result is [Base, Impl].
   */
  private List<Class<?>> getMatchingFromStateCleanerMap(Class<?> klass) {
    ReloaderUtil.checkAndReload(jrStateCleanerMap.keySet());

    List<Class<?>> match = new ArrayList<Class<?>>(1);
    for (Class<?> candidate : jrStateCleanerMap.keySet()) {
      if (klass == candidate
          || (!ReloaderFactory.getInstance().isReloadingClass(candidate)
              && klass.isAssignableFrom(candidate))) {
        match.add(candidate);
      }
    }
    return match;
  }

  public void addViewServiceReloaders(ViewServiceReloader reloader) {
    viewServiceReloaders.add(reloader);
  }

  /**
   * Returns a copy, so callers iterate without holding the set's lock, and registrations made
   * meanwhile do not disturb the loop.
   */
  public List<ViewServiceReloader> getViewServiceReloaders() {
    return new ArrayList<ViewServiceReloader>(viewServiceReloaders);
  }

  public JaxwsReloader getJaxwsReloader() {
    return jaxwsReloader;
  }

  public void registerServletContext(Object servletContext) {
    servletContexts.add(servletContext);
  }

  public void registerEJBComponentCreateService(JrEJBComponentCreateService svc) {
    ejbComponentServices.add(svc);
  }

  /**
   * Copy for the same reason as the view reloaders: reloadApplication iterates it while services
   * may still be registered.
   */
  public List<JrEJBComponentCreateService> getEJBComponentCreateServices() {
    return new ArrayList<JrEJBComponentCreateService>(ejbComponentServices);
  }

  public void registerComponentClass(Class<?> componentClass) {
    this.applicationRelevantClasses.put(componentClass.getName(), componentClass);
  }

  public void registerWebDeployment(JrDeploymentUnit unit, Object deployment) {
    webDeployments.put(unit, deployment);
    log.trace("registered deployment '{}' -> '{}'", unit, deployment);
  }

  public void setRebelServletContainerInitializers(Map<?, Set<Class<?>>> initializers) {
    containerInitializerManager.setServletContainerInitializers(initializers);
  }

  public Object getWebDeployment(JrDeploymentUnit unit) {
    return webDeployments.get(unit);
  }

  public JaxrsReloader getJaxrsReloader() {
    return jaxrsReloader;
  }

  public boolean hasIntegration() {
    return hasIntegration;
  }

  public ServiceInstallListener getServiceInstallListener() {
    return serviceInstallListener;
  }


  /**
   * Identifies a component by name and class; both are required, and null in either throws
   * IllegalArgumentException.
   */
  private static class ComponentKey {
    private final String componentName;
    private final Class<?> componentClass;

    private ComponentKey(String componentName, Class<?> componentClass) {
      if (componentName == null || componentClass == null) {
        throw new IllegalArgumentException();
      }
      this.componentName = componentName;
      this.componentClass = componentClass;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      ComponentKey that = (ComponentKey) o;
      return objectEquals(componentClass, that.componentClass) && objectEquals(componentName, that.componentName);
    }

    @Override
    public int hashCode() {
      // Both fields are non-null because of the constructor check, so hashCode needs no null
      // handling.
      return 31 * componentName.hashCode() + componentClass.hashCode();
    }
  }

  @Override
  public String toString() {
    return String.format("%s '%s'", identityToString(this), getName());
  }
}
