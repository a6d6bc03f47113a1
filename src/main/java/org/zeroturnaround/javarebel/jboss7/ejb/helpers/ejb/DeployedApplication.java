/*
 * Keeps the hot-reload state of one deployment unit. Changes come in two ways: polling a
 * RebelSourcesWatcher over registered directories, and class reload events that pass the relevance
 * check in onClassEvent. Both land in changedClassNames, and checkDirty turns that set into a
 * pending-reload flag. Around a reload, beforeReloading runs state cleaners. registerComponent
 * then stages per-component interceptor state, commit copies the staged state into the lasting
 * map, and afterReloading clears the change records. Components are only staged after
 * enableEjbReloading, so the initial deployment records nothing.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.helpers.ejb;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jboss.as.server.deployment.DeploymentPhaseContext;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.jboss7.ejb.contracts.JrDeploymentUnit;
import org.zeroturnaround.javarebel.jboss7.base.JrModule;
import org.zeroturnaround.javarebel.jboss7.ejb.contracts.JrServletReinjector;
import org.zeroturnaround.javarebel.jboss7.ejb.contracts.JrStateCleaner;
import org.zeroturnaround.javarebel.jboss7.ejb.contracts.JrStateCleanerProvider;

public final class DeployedApplication implements ClassEventListener {

  private final static Logger log = LoggerFactory.getLogger("JBoss7-EJB");
  /**
   * Read once when the class is initialised; checkDirty scans the file system at most once per
   * this many milliseconds.
   */
  private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();
  private final JrDeploymentUnit jrDeploymentUnit;
  /**
   * The LinkedHashSet keeps phase contexts in registration order.
   */
  private final Set<DeploymentPhaseContext> phaseContextSet = Collections.synchronizedSet(new LinkedHashSet<DeploymentPhaseContext>());

  private final Map<ComponentKey, EjbStateHolder> ejbStateMap = Collections.synchronizedMap(new HashMap<ComponentKey, EjbStateHolder>());
  /**
   * Staging map for components created during the current reload; getEjbState consults it before
   * the committed map.
   */
  private final Map<ComponentKey, EjbStateHolder> reloadingEjbStateMap = new HashMap<ComponentKey, EjbStateHolder>();

  private final Set<JrStateCleaner> jrStateCleanerSet = Collections.synchronizedSet(new HashSet<JrStateCleaner>());
  private final Map<Class<?>, Set<JrStateCleaner>> jrStateCleanerMap = Collections.synchronizedMap(new HashMap<Class<?>, Set<JrStateCleaner>>());

  private final Set<JrServletReinjector> servlets = Collections.synchronizedSet(new HashSet<JrServletReinjector>());

  private final Set<String> foundClasses = Collections.synchronizedSet(new HashSet<String>());
  /**
   * Entries take the form "com/x/A.class", both from the watcher and from onClassEvent.
   */
  private final Set<String> changedClassNames = Collections.synchronizedSet(new HashSet<String>());
  private final Set<Class<?>> changedClasses = Collections.synchronizedSet(WeakUtil.<Class<?>>createWeakHashSet());
  /**
   * Keyed by class name; onClassEvent compares the stored Class by identity, so a same-named class
   * from another loader does not count.
   */
  private final Map<String, Class<?>> applicationRelevantClasses = Collections.synchronizedMap(new HashMap<String, Class<?>>());

  /**
   * The watcher is given changedClassNames and shares that set with this object.
   */
  private final RebelSourcesWatcher fsWatcher = new RebelSourcesWatcher(changedClassNames);

  private volatile boolean deploymentDone = false;
  private volatile boolean reloadInProgress = false;
  private volatile boolean isDirty = false;
  private volatile long lastScan = System.currentTimeMillis();

  public DeployedApplication(JrDeploymentUnit jrDeploymentUnit) {
    this.jrDeploymentUnit = jrDeploymentUnit;
    ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(this));
  }

  /**
   * Once a change is found, it keeps returning true until shouldReload consumes it. Otherwise it
   * scans only when the interval has passed: with an interval of 3000 and lastScan at 10000, a
   * call at 12000 returns the stored flag, while a call at 13001 polls the watcher and resets
   * lastScan.
   */
  private synchronized boolean checkDirty() {
    if (isDirty) return true;
    if (lastScan + CHECK_INTERVAL < System.currentTimeMillis()) {
      Object changeExample = null;
      // Holding the synchronized set's own lock keeps the update and the read of its first element
      // atomic, because iterating a synchronizedSet requires manual locking.
      synchronized (changedClassNames) {
        fsWatcher.update();
        if (!changedClassNames.isEmpty()) {
          changeExample = changedClassNames.iterator().next();
        }
      }
      lastScan = System.currentTimeMillis();
      if (changeExample != null && log.isInfoEnabled()) log.info("Will refresh '{}' because of {}", getName(), changeExample);
      isDirty = changeExample != null;
    }
    return isDirty;
  }

  /**
   * Reports false while a reload runs; otherwise it may trigger a scan and reports true only when
   * no change is pending.
   */
  public boolean reloadDone() {
    if (isReloadInProgress()) return false;
    checkDirty();
    return !isDirty;
  }

  public boolean shouldReload() {
    // A reload needs the initial deployment to be finished, at least one phase context and at
    // least one unconditional cleaner.
    if (!deploymentDone || phaseContextSet.isEmpty() || jrStateCleanerSet.isEmpty()) return false;
    if (checkDirty()) {
      // Clearing the flag consumes the change, so only one caller gets true for each detected
      // change.
      isDirty = false;
      return true;
    } else {
      return false;
    }
  }

  /**
   * Every unconditional cleaner runs first, then only those class-keyed cleaners whose class
   * appears in changedClasses.
   */
  public void beforeReloading() {
    for (JrStateCleaner jrStateCleaner : jrStateCleanerSet) {
      jrStateCleaner.clean();
    }

    for (Map.Entry<Class<?>, Set<JrStateCleaner>> entry : jrStateCleanerMap.entrySet()) {
      if (changedClasses.contains(entry.getKey())) {
        log.info("Clean becuase of class change '{}'", entry.getKey());
        for (JrStateCleaner jrStateCleaner : entry.getValue()) {
          jrStateCleaner.clean();
        }
      }
    }
    reloadingEjbStateMap.clear();
  }

  /**
   * Resets the change records so the next scan starts empty; isDirty itself was already cleared by
   * shouldReload.
   */
  public void afterReloading() {
    reloadInProgress = false;
    changedClasses.clear();
    changedClassNames.clear();
    reloadingEjbStateMap.clear();
  }

  public void register(DeploymentPhaseContext p) {
    phaseContextSet.add(p);
  }

  public void registerStateCleaner(Object target) {
    JrStateCleaner clearer;
    // The target must be either a provider or a cleaner itself; any other type throws
    // ClassCastException.
    if (target instanceof JrStateCleanerProvider) {
      clearer = ((JrStateCleanerProvider) target).getJrStateCleaner();
    } else {
      clearer = (JrStateCleaner) target;
    }
    jrStateCleanerSet.add(clearer);
  }

  public void registerStateCleaner(Class<?> k, Object target) {
    // Recording the class lets onClassEvent treat its reloads as relevant without checking module
    // loaders.
    applicationRelevantClasses.put(k.getName(), k);
    // Locking the map makes the lookup and the insertion of a new set one atomic step.
    synchronized (jrStateCleanerMap) {
      Set<JrStateCleaner> list = jrStateCleanerMap.get(k);
      if (list == null) jrStateCleanerMap.put(k, list = new HashSet<JrStateCleaner>());
      JrStateCleaner clearer;
      if (target instanceof JrStateCleanerProvider) {
        clearer = ((JrStateCleanerProvider) target).getJrStateCleaner();
      } else {
        clearer = (JrStateCleaner) target;
      }
      list.add(clearer);
    }
  }

  public boolean isReload() {
    return deploymentDone;
  }

  public void enableEjbReloading() {
    deploymentDone = true;
  }

  public String getName() {
    return jrDeploymentUnit.getName();
  }

  public Set<DeploymentPhaseContext> getPhaseContextSet() {
    return phaseContextSet;
  }

  /**
   * Stages the component's interceptor state under its name and class, replacing any entry staged
   * under the same key.
   */
  public void registerComponent(String componentName, Class<?> componentClass, Object postConstruct, Object preDestroy, Map<Object, Object> componentInterceptors, Map<Object, Object> timeoutInterceptors) {
    if (!isReload()) {
      // initial deployment not done yet, only components created on reload are recorded
      return;
    }
    EjbStateHolder holder = new EjbStateHolder(postConstruct, preDestroy, componentInterceptors, timeoutInterceptors);
    reloadingEjbStateMap.put(new ComponentKey(componentName, componentClass), holder);
    applicationRelevantClasses.put(componentClass.getName(), componentClass);
    log.trace("created component for key {} {}", componentName, MiscUtil.identityToString(componentClass));
  }

  public void registerRebelDir(File dir) {
    if (!dir.isDirectory()) {
      log.warn("Trying to register file with path " + dir.getAbsolutePath() + " as directory", new RuntimeException());
      return;
    }
    fsWatcher.startWatching(dir);
    log.info("Register '{}' with dir '{}'", getName(), dir);
  }

  /**
   * Falls back from the staged to the committed state; an unknown component gets a fresh holder
   * whose four fields are all null. A null name or class throws from ComponentKey.
   */
  public EjbStateHolder getEjbState(String componentName, Class<?> componentClass) {
    EjbStateHolder holder = reloadingEjbStateMap.get(new ComponentKey(componentName, componentClass));
    if (holder == null) {
      holder = ejbStateMap.get(new ComponentKey(componentName, componentClass));
    }
    if (holder == null) {
      log.trace("holder == null {} {}", componentName, MiscUtil.identityToString(componentClass));
      return new EjbStateHolder(null, null, null, null);
    }
    return holder;
  }

  public void setReloadInProgress() {
    this.reloadInProgress = true;
  }

  public boolean isReloadInProgress() {
    return reloadInProgress;
  }

  /**
   * Staged entries overwrite committed ones with the same key; committed keys absent from the
   * stage are kept.
   */
  public void commit() {
    ejbStateMap.putAll(reloadingEjbStateMap);
  }

  public void reloadProxy() {
    for (JrServletReinjector reinjector : servlets) {
      // A failure is logged per reinjector, so the remaining servlets are still reinjected.
      try {
        reinjector.reinject();
      } catch (Exception e) {
        log.error("Reinject on " + MiscUtil.identityToString(reinjector) + " failed with: " + e.getMessage(), e);
      }
    }
  }

  public void undeploy() {
    fsWatcher.shutdown();
    phaseContextSet.clear();
    ejbStateMap.clear();
    jrStateCleanerSet.clear();
    foundClasses.clear();
    changedClasses.clear();
    changedClassNames.clear();
    servlets.clear();
    reloadingEjbStateMap.clear();
  }

  /**
   * The first sighting of a path always counts as new. For example, "com/x/A.class" returns true
   * on its first call, and on later calls only when the watcher has it in changedClassNames.
   */
  public boolean isFileNewOrChanged(String classFile) {
    if (foundClasses.add(classFile)) {
      log.trace("Found new class " + classFile);
      return true;
    } else {
      fsWatcher.update();
      return changedClassNames.contains(classFile);
    }
  }

  public boolean isClassChanged(String className) {
    fsWatcher.update();
    // Converts "com.x.A" to "com/x/A.class" to match the watcher's entries.
    return changedClassNames.contains(className.replace('.', '/') + ".class");
  }

  public void registerServletInstance(JrServletReinjector servlet) {
    servlets.add(servlet);
  }

  public int priority() {
    return 1010000;
  }

  /**
   * A class counts as part of this application if it is the very Class registered under its name,
   * or if its loader is the loader of one of the deployment's modules.
   */
  public void onClassEvent(int eventType, Class<?> klass) {
    boolean add = applicationRelevantClasses.get(klass.getName()) == klass;
    if (!add) {
      StopWatch sw = log.createStopWatch("Jboss7Ejb.da.checkModules");
      try {
        final ClassLoader cl = klass.getClassLoader();
        Set<Object> modules = Jboss7EjbReloader.getAllDeploymentModules(jrDeploymentUnit);
        for (Object module : modules) {
          if (module instanceof JrModule) {
            add = cl == ((JrModule) module).getClassLoader();
            if (add) {
              break;
            }
          }
        }
      } finally {
        if (sw != null) {
          sw.stop();
        }

      }
    }

    if (add) {
      // Only classes with class-keyed cleaners enter changedClasses, the set that beforeReloading
      // checks.
      if (jrStateCleanerMap.containsKey(klass)) changedClasses.add(klass);
      changedClassNames.add(klass.getName().replace('.', '/') + ".class");
      log.trace("Detected change in '{}' class. Application: '{}'", MiscUtil.identityToString(klass), getName());
    }
  }

  /**
   * Identifies a component by both its name and its class; both are required to be non-null, so
   * equals and hashCode never see null.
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
      if (o instanceof ComponentKey) {
        ComponentKey that = (ComponentKey) o;
        return this.componentClass.equals(that.componentClass) && this.componentName.equals(that.componentName);
      }
      return false;
    }

    @Override
    public int hashCode() {
      return 31 * componentName.hashCode() + componentClass.hashCode();
    }
  }

}
