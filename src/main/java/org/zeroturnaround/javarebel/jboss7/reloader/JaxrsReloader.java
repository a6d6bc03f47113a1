/*
 * Tracks changed class files per deployment unit and hands newly compiled JAX-RS classes to
 * registered RESTEasy scanner listeners. Each registered resource root gets a RebelSourcesWatcher
 * for its deployment unit, and that watcher fills a shared set of changed file names. Reloadable
 * EJB component classes are recorded with their naming info. When loadNewClasses runs, each
 * scanner whose loader is a module class loader is mapped to a deployment unit name. That unit's
 * watcher is updated and its pending names are drained, and each class is loaded and registered as
 * a provider, a plain resource or an EJB-backed resource. The static entry points look up the
 * DeployedApplication for a deployment unit and delegate to its instance.
 */
package org.zeroturnaround.javarebel.jboss7.reloader;

import java.io.File;
import java.lang.annotation.Annotation;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jboss.modules.ModuleClassLoader;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.ReRunThrottler;
import org.zeroturnaround.javarebel.jaxrs.JrResteasyScannerListener;
import org.zeroturnaround.javarebel.jboss7.base.JrDeploymentUnit;
import org.zeroturnaround.javarebel.jboss7.base.JrModule;

public class JaxrsReloader {

	private static Logger log = LoggerFactory.getLogger("JBoss7-JAXRS");

	/**
	 * Keyed by deployment unit name; each set is shared with that unit's watcher, which adds
	 * changed file paths, and it is drained in loadNewClassesInternal.
	 */
	private final Map<String, Set<String>> changedClassNamesMap = Collections.synchronizedMap(new HashMap<String, Set<String>>());

	private final Map<String, RebelSourcesWatcher> watchers = Collections.synchronizedMap(new HashMap<String, RebelSourcesWatcher>());

	/**
	 * When shouldThrottle reports true, loadNewClassesInternal returns without doing any work.
	 */
	private final ReRunThrottler throttler = new ReRunThrottler();

	/**
	 * Maps reloadable EJB component classes to their naming info; a changed resource class found
	 * here is registered by JNDI name instead of as a plain resource.
	 */
	private final Map<Class<?>, Set<EjbInfo>> infos = Collections.synchronizedMap(new HashMap<Class<?>, Set<EjbInfo>>());
	/**
	 * LinkedHashSet keeps registration order, so updateApplicationPaths calls updaters in the
	 * order they were added, and equal updaters are kept only once.
	 */
	private final Set<ApplicationPathUpdater> pathUpdaters = Collections.synchronizedSet(new LinkedHashSet<ApplicationPathUpdater>());
	private final Set<ResteasyScannerHolder> resteasyScanners = Collections.synchronizedSet(new LinkedHashSet<ResteasyScannerHolder>());


   public void addApplicationPathUpdater(ApplicationPathUpdater updater){
      pathUpdaters.add(updater);
   }

   public void clearPathUpdaters(){
      pathUpdaters.clear();
   }

   /**
    * Returns a copy, so callers can iterate without holding the synchronized set's lock while
    * other threads register.
    */
   public List<ApplicationPathUpdater> getPathUpdaters(){
      return new ArrayList<ApplicationPathUpdater>(pathUpdaters);
   }

	public void registerResteasyScanner(JrResteasyScannerListener scanner, ClassLoader classLoader){
		resteasyScanners.add(new ResteasyScannerHolder(scanner, classLoader));
	}

	public List<ResteasyScannerHolder> getResteasyScanners(){
		return new ArrayList<ResteasyScannerHolder>(resteasyScanners);
	}

	public void updateApplicationPaths(){
		for(ApplicationPathUpdater updater: getPathUpdaters()){
			updater.updateApplicationPath();
		}
	}

	public void loadNewClasses() {
		loadNewClassesInternal();
	}

   /**
    * Does nothing if no application is known for the deployment unit.
    */
   public static void registerResourceRoot(Object deploymentUnit, String deploymentUnitName, URL url) {
		DeployedApplication app = JBoss7Reloader.getApplication(deploymentUnit);

		if (app != null){
			app.getJaxrsReloader().registerResourceRoot(deploymentUnitName, url);
       }
	}

   private void registerResourceRoot(String deploymentUnitname, URL url){
		if (url == null) return;

		try {
			RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(url);

			// With no configured sources for the URL, it falls back to watching the URL's own
			// path, but only when that path is a directory.
			if (sources == null) {
				File explodedDir = new File(url.getPath()).getAbsoluteFile();
				if (explodedDir.isDirectory()) {
					registerSingleDir(deploymentUnitname, explodedDir);
				}
				return;
			}

			for (int i = 0; i < sources.length; i++) {
				File dir = sources[i].getDir();
				registerSingleDir(deploymentUnitname, dir);
			}
		} catch (Exception e) {
			// Failures are logged and not propagated, so the caller continues.
			log.error("Failed to register resource root", e);
		}
	}

	public static void onNewEjbComponent(Object deploymentUnit, String applicationName, String moduleName, String componentName, Class<?> componentClass){
		DeployedApplication app = JBoss7Reloader.getApplication(deploymentUnit);

		if (app != null){
			app.getJaxrsReloader().onNewEjbComponent(applicationName, moduleName, componentName, componentClass);
		}
	}

	private void onNewEjbComponent(String applicationName, String moduleName, String componentName, Class<?> componentClass){
		// Non-reloadable component classes are not recorded, so they never switch a resource to
		// JNDI registration.
		if (!ReloaderFactory.getInstance().isReloadableClass(componentClass)){
			return;
		}

		Set<EjbInfo> set = getInfosOf(componentClass, true);
		set.add(new EjbInfo(applicationName, moduleName, componentName, componentClass));
	}

	/**
	 * With createIfMissing false this may return null. Otherwise the re-check under the map's lock
	 * makes two threads registering the same class share one set.
	 */
	private Set<EjbInfo> getInfosOf(Class<?> componentClass, boolean createIfMissing){
		Set<EjbInfo> set = infos.get(componentClass);

		if (!createIfMissing){
			return set;
		}

		if (set == null){
			synchronized(infos){
				set = infos.get(componentClass);
				if (set == null){
					set = Collections.synchronizedSet(new HashSet<EjbInfo>());
					infos.put(componentClass, set);
				}
			}
		}

		return set;
	}

	/**
	 * The unit's changed-name set and watcher are reused across calls, so several directories of
	 * one unit feed the same set.
	 */
	private void registerSingleDir(String deploymentUnitName, File dir){
		Set<String> classNames = changedClassNamesMap.get(deploymentUnitName);

		if (classNames == null) {
			classNames = Collections.synchronizedSet(new HashSet<String>());
			changedClassNamesMap.put(deploymentUnitName, classNames);
		}

		RebelSourcesWatcher watcher = watchers.get(deploymentUnitName);
		if (watcher == null) {
			watcher = new RebelSourcesWatcher(classNames);
			watchers.put(deploymentUnitName, watcher);
       }

       // Logs only when startWatching reports true.
       if (watcher.startWatching(dir)) {
			log.info("Directory '{}' will be monitored for changes.", dir);
       }
	}

	/**
	 * Shuts down every watcher and drops any changed names not yet loaded.
	 */
	public void unregisterResourceRoots() {
      	log.info("unregistering resource roots");
	  	for (RebelSourcesWatcher watcher : watchers.values()) {
		  	watcher.shutdown();
	  	}
		changedClassNamesMap.clear();
	}

	@SuppressWarnings("unchecked")
	private void loadNewClassesInternal() {
		if (throttler.shouldThrottle()) {
			return;
		}

		Map<String, List<String>> changedClassesPerDeploymentUnit = new HashMap<String, List<String>>();

		for ( ResteasyScannerHolder holder : getResteasyScanners() ) {

			JrResteasyScannerListener listener = holder.scanner;

			ClassLoader cl = holder.tcl;
			if (!(cl instanceof ModuleClassLoader)){
				continue;
			}

			ModuleClassLoader mcl = (ModuleClassLoader)cl;
			String deploymentUnitName = getDeploymentUnitName(mcl);

			if (deploymentUnitName == null){
				continue;
			}

			// Several scanners can share one deployment unit. This check updates the watcher and
			// drains the set once per unit per call, and every scanner of that unit then receives
			// the same list.
			if (!changedClassesPerDeploymentUnit.containsKey(deploymentUnitName)) {

				RebelSourcesWatcher watcher = watchers.get(deploymentUnitName);
				if (watcher != null) {
					watcher.update();
				}

				Set<String> changedClassNames = changedClassNamesMap.get(deploymentUnitName);
				if (changedClassNames == null) {
					// No set means no resource root was registered for this unit, so it has
					// nothing to load.
					changedClassesPerDeploymentUnit.put(deploymentUnitName, Collections.EMPTY_LIST);
				}
				else {
					//copy changed classes set as it is live. We also mustn't iterate the set while modifying it.
					changedClassesPerDeploymentUnit.put( deploymentUnitName, new ArrayList<String>(changedClassNames));
					//remove loaded classes from changed classes set.
					changedClassNames.removeAll( changedClassesPerDeploymentUnit.get(deploymentUnitName));
				}
			}

			log.trace("Trying to load classes for deployment unit {}", deploymentUnitName);

			// For example, "org/x/Foo.class" loses its last 6 characters and becomes "org.x.Foo".
			for (String fileName : changedClassesPerDeploymentUnit.get(deploymentUnitName)) {

				// strip the ".class" extension and turn the path into a class name
				String className = fileName.substring(0, fileName.length() - 6).replaceAll("/", ".");

				try {
					loadChangedClass(listener, cl, deploymentUnitName, fileName, className);
				} catch (ClassNotFoundException e) {
					// The name was already removed from the pending set, so a class that fails to
					// load is not retried.
					log.warn("Failed to load class {}", className);
				}
			}
		}
	}

	/**
	 * Returns null unless both the loader's module and its deployment unit are the Jr wrapper
	 * types.
	 */
	private String getDeploymentUnitName(ModuleClassLoader mcl){
		String deploymentUnitName = null;
		Object module = mcl.getModule();
		if(module instanceof JrModule){
			Object deploymentUnit = ((JrModule) module).getDeploymentUnit();
			if (deploymentUnit instanceof JrDeploymentUnit){
				deploymentUnitName = ((JrDeploymentUnit)deploymentUnit).getName();
			}
		}

		return deploymentUnitName;
	}

	private void loadChangedClass(
			JrResteasyScannerListener listener,
			ClassLoader cl, String deploymentUnitName, String fileName, String className)
		throws ClassNotFoundException
	{
		log.info("Trying to load changed class: {}", className);

		Class<?> clazz = cl.loadClass(className);

		// Interfaces and abstract classes can't be instantiated, so they are not registered.
		if (clazz.isInterface() || Modifier.isAbstract(clazz.getModifiers())) {
			return;
		}

		// The provider check comes first, so a class carrying both Provider and Path is registered
		// only as a provider; a class with neither annotation is ignored.
		if (isProvider(clazz)){
			listener.addScannedProviderClass(clazz.getName());
			return;
		}

		if (isResource(clazz)){
			Set<EjbInfo> infos = getInfosOf(clazz, false);
			if (infos == null || infos.isEmpty()){
				listener.addScannedResourceClass(clazz.getName());
			} else {
				// Iterates a copy of the synchronized set and registers the resource once for each
				// recorded EJB component.
				for(EjbInfo info: new ArrayList<EjbInfo>(infos)){
					listener.addScannedJndiResourceClass(clazz.getName(), getJndiName(clazz, info.componentName, info.moduleName));
				}
			}
			return;
		}
	}

	/**
	 * For example, module "shop", component "CartBean" and class com.x.Cart give
	 * "java:app/shop/CartBean;com.x.Cart;true".
	 */
	private static String getJndiName(Class<?> clazz, String componentName, String moduleName){
		String jndiName = "java:app/" + moduleName + "/" + componentName;
		jndiName += ";" + clazz.getName() + ";true";

		return jndiName;
	}

   private static boolean isProvider(Class<?> clazz){
       return isAnnotationPresent(clazz, "javax.ws.rs.ext.Provider");
   }

   private static boolean isResource(Class<?> clazz){
       return isAnnotationPresent(clazz, "javax.ws.rs.Path");
   }

   /**
    * Compares annotation type names, so the javax.ws.rs annotation classes need not be loadable
    * here. It walks the superclass chain up to Object and checks every interface recursively,
    * including super-interfaces, whose getSuperclass is null and ends the loop.
    */
   private static boolean isAnnotationPresent(Class<?> clazz, String annotationName){
       while (clazz != null && clazz != Object.class){
           for(Annotation annotation: clazz.getAnnotations()){
               if (annotation.annotationType().getName().equals(annotationName)){
                   return true;
               }
           }

           Class<?>[] interfaces = clazz.getInterfaces();
           for(Class<?> inter: interfaces){
               if (isAnnotationPresent(inter, annotationName)){
                   return true;
               }
           }

           clazz = clazz.getSuperclass();
       }

       return false;
   }

	/**
	 * equals and hashCode cover all four fields, so registering the same component again leaves
	 * one entry; all four fields must be non-null, or they throw NullPointerException.
	 */
	private static class EjbInfo {
		private final String applicationName;
		private final String moduleName;
		private final String componentName;
		private final Class<?> componentClass;

		public EjbInfo(String applicationName, String moduleName,
				String componentName, Class<?> componentClass) {
			this.applicationName = applicationName;
			this.moduleName = moduleName;
			this.componentName = componentName;
			this.componentClass = componentClass;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			EjbInfo ejbInfo = (EjbInfo) o;

			if (!applicationName.equals(ejbInfo.applicationName)) return false;
			if (!moduleName.equals(ejbInfo.moduleName)) return false;
			if (!componentName.equals(ejbInfo.componentName)) return false;
			if (!componentClass.equals(ejbInfo.componentClass)) return false;

			return true;
		}

		@Override
		public int hashCode() {
			int result = applicationName.hashCode();
			result = 31 * result + moduleName.hashCode();
			result = 31 * result + componentName.hashCode();
			result = 31 * result + componentClass.hashCode();
			return result;
		}
	}


	/**
	 * Pairs a scanner listener with the class loader it was registered with; equals is not
	 * overridden, so each registration is a separate entry.
	 */
	static class ResteasyScannerHolder {

		final JrResteasyScannerListener scanner;
		final ClassLoader tcl;

		ResteasyScannerHolder(JrResteasyScannerListener scanner, ClassLoader classLoader) {
			this.scanner = scanner;
			this.tcl = classLoader;
		}
	}
}
