/*
 * Runs the server's deployment core inside the test JVM, so that tests deploy real applications
 * through the server's own services. get() boots it once: it registers each deployment processor
 * with its phase and priority, then the constructor builds the deployer chains from that registry
 * and installs the services that deployments depend on. deploy() copies test classes into a
 * temporary folder, mounts it in VFS and installs the root deployment unit service, whose phase
 * services run the chains. The returned Deployment then gives access to the unit, its module and
 * its services. reloaded() and request() fire the events the agent would fire, and field() and
 * invoke() reach non-public members.
 */
package org.zeroturnaround.javarebel.jboss7;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.jboss.as.ee.component.ReflectiveClassIntrospector;
import org.jboss.as.naming.NamingStore;
import org.jboss.as.naming.deployment.ContextNames;
import org.jboss.as.naming.service.NamingService;
import org.jboss.as.naming.service.NamingStoreService;
import org.jboss.as.server.DeployerChainAddHandler;
import org.jboss.as.server.deployment.Attachments;
import org.jboss.as.server.deployment.DeploymentMountProvider;
import org.jboss.as.server.deployment.DeploymentPhaseContext;
import org.jboss.as.server.deployment.DeploymentUnit;
import org.jboss.as.server.deployment.DeploymentUnitProcessor;
import org.jboss.as.server.deployment.Phase;
import org.jboss.as.server.deployment.RegisteredDeploymentUnitProcessor;
import org.jboss.as.server.deployment.Services;
import org.jboss.as.server.deployment.module.ModuleDependency;
import org.jboss.as.server.moduleservice.ServiceModuleLoader;
import org.jboss.modules.DependencySpec;
import org.jboss.modules.Module;
import org.jboss.modules.ModuleFinder;
import org.jboss.modules.ModuleIdentifier;
import org.jboss.modules.ModuleLoader;
import org.jboss.modules.ModuleSpec;
import org.jboss.modules.filter.PathFilters;
import org.jboss.msc.inject.Injector;
import org.jboss.msc.service.Service;
import org.jboss.msc.service.ServiceContainer;
import org.jboss.msc.service.ServiceController;
import org.jboss.msc.service.ServiceName;
import org.jboss.msc.service.ValueService;
import org.jboss.msc.value.ImmediateValue;
import org.jboss.vfs.VFS;
import org.jboss.vfs.VirtualFile;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;

/**
 * WildFly 8.2.1's deployment core in this JVM (for ServerRunner tests): an MSC container with the
 * deployer chains, the mount provider, the service module loader and the naming contexts, and the
 * server's and the EE subsystem's deployment processors, added through
 * DeployerChainAddHandler.addDeploymentProcessor with their phases and priorities as at boot.
 * Applications are folders of classes from target/test-classes, deployed through the real
 * RootDeploymentUnitService and its phase services, as DeploymentHandlerUtil deploys them.
 */
public class TestServer {
  /**
   * Set once by get(), under the class lock.
   */
  private static TestServer instance;

  /** The container's service threads. */
  public static final int THREADS = 4;

  /**
   * One container shared by every deployment of this server.
   */
  public final ServiceContainer container;

  /** The server of this JVM, booted on first use. */
  public static synchronized TestServer get() throws Exception {
    // Processors must be registered before the constructor runs, because it copies the registry
    // into lists; later registrations would not reach the installed chains.
    if (instance == null) {
      addProcessors();
      // A container named "test" with THREADS service threads.
      instance = new TestServer(ServiceContainer.Factory.create("test", THREADS, 30, TimeUnit.SECONDS, false));
    }
    return instance;
  }

  /**
   * Priorities order the processors within a phase, lowest first. For example, in STRUCTURE the
   * root mount (512) runs before StructureDescriptor (513), which reads the DEPLOYMENT_ROOT
   * attachment that the mount sets.
   */
  private static void addProcessors() {
    add("", Phase.STRUCTURE, 512, new org.jboss.as.server.deployment.module.DeploymentRootMountProcessor());
    add("", Phase.STRUCTURE, 513, new StructureDescriptor());
    add("", Phase.STRUCTURE, 4352, new org.jboss.as.server.deployment.annotation.AnnotationIndexProcessor());
    add("", Phase.STRUCTURE, 6656, new org.jboss.as.server.deployment.module.ModuleIdentifierProcessor());
    add("", Phase.PARSE, 769, new org.jboss.as.server.deployment.annotation.CompositeIndexProcessor());
    add("", Phase.CONFIGURE_MODULE, 512, new org.jboss.as.server.deployment.module.ModuleSpecProcessor());
    add("", Phase.POST_MODULE, 512, new org.jboss.as.server.deployment.reflect.InstallReflectionIndexProcessor());
    // Cleanup steps: the reflection index is emptied at 256, before the annotation index at 1024.
    add("", Phase.CLEANUP, 256, new org.jboss.as.server.deployment.reflect.CleanupReflectionIndexProcessor());
    add("", Phase.CLEANUP, 1024, new org.jboss.as.server.deployment.annotation.CleanupAnnotationIndexProcessor());

    // The EE subsystem's processors, each with the phase and priority the subsystem uses.
    add("ee", Phase.STRUCTURE, 1365, new org.jboss.as.ee.structure.AnnotationPropertyReplacementProcessor(
        org.jboss.as.ee.structure.Attachments.ANNOTATION_PROPERTY_REPLACEMENT));
    add("ee", Phase.STRUCTURE, 6912, new org.jboss.as.ee.component.deployers.EEModuleInitialProcessor(false));
    add("ee", Phase.STRUCTURE, 7168, new org.jboss.as.ee.component.deployers.ResourceReferenceRegistrySetupProcessor());
    add("ee", Phase.PARSE, 256, new org.jboss.as.ee.component.deployers.EEModuleNameProcessor());
    add("ee", Phase.PARSE, 10496, new org.jboss.as.ee.managedbean.processors.ManagedBeanAnnotationProcessor());
    add("ee", Phase.PARSE, 10497, new org.jboss.as.ee.component.deployers.EEAnnotationProcessor());
    add("ee", Phase.DEPENDENCIES, 8704, new org.jboss.as.ee.component.deployers.ApplicationClassesAggregationProcessor());
    add("ee", Phase.POST_MODULE, 10240, new org.jboss.as.ee.naming.ModuleContextProcessor());
    add("ee", Phase.POST_MODULE, 10496, new org.jboss.as.ee.naming.ApplicationContextProcessor());
    add("ee", Phase.INSTALL, 1024, new org.jboss.as.ee.structure.ComponentAggregationProcessor());
    add("ee", Phase.INSTALL, 4353, new org.jboss.as.ee.component.deployers.EEModuleConfigurationProcessor());
    add("ee", Phase.INSTALL, 4608, new org.jboss.as.ee.component.deployers.ModuleJndiBindingProcessor());
    add("ee", Phase.INSTALL, 4656, new org.jboss.as.ee.component.deployers.ComponentInstallProcessor());
    // The naming subsystem's dependency step runs in INSTALL after the EE binding and component
    // install steps (4608, 4656).
    add("naming", Phase.INSTALL, 7169, new org.jboss.as.naming.deployment.JndiNamingDependencyProcessor());
    add("ee", Phase.CLEANUP, 512, new org.jboss.as.ee.component.deployers.EECleanUpProcessor());
  }

  /** What a subsystem does at boot. */
  public static void add(String subsystem, Phase phase, int priority, DeploymentUnitProcessor processor) {
    // The processor goes into the handler's shared registry, which the constructor reads through
    // the handler's deployerMap field.
    DeployerChainAddHandler.addDeploymentProcessor(subsystem, phase, priority, processor);
  }

  /** The end of the boot: the chains as DeployerChainAddHandler.execute builds them, and the services deployments use. */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  private TestServer(ServiceContainer container) throws Exception {
    this.container = container;
    // The raw cast is needed because the field is read through reflection as a plain Object.
    EnumMap<Phase, Set<RegisteredDeploymentUnitProcessor>> registered = (EnumMap) field(DeployerChainAddHandler.INSTANCE, "deployerMap");
    EnumMap<Phase, List<RegisteredDeploymentUnitProcessor>> chains = new EnumMap<Phase, List<RegisteredDeploymentUnitProcessor>>(Phase.class);
    // Each phase gets its own list copied from the registry, in the registry's order; each Phase
    // must have an entry, because new ArrayList(null) throws.
    for (Phase phase : Phase.values()) {
      chains.put(phase, new ArrayList<RegisteredDeploymentUnitProcessor>(registered.get(phase)));
    }
    // DeployerChains is built through its declared constructor, wrapped in DeployerChainsService
    // and installed under JBOSS_DEPLOYMENT_CHAINS, which deploy() injects into each root unit
    // service.
    Class<?> chainsClass = Class.forName("org.jboss.as.server.deployment.DeployerChains");
    Constructor<?> chainsCtor = chainsClass.getDeclaredConstructor(EnumMap.class);
    chainsCtor.setAccessible(true);
    container.addService(Services.JBOSS_DEPLOYMENT_CHAINS, (Service<?>) org.jboss.as.server.deployment.DeployerChainsService.class
        .getConstructor(chainsClass).newInstance(chainsCtor.newInstance(chains))).install();
    // The mount provider service, on which each root unit service depends through
    // DeploymentMountProvider.SERVICE_NAME.
    DeploymentMountProvider.Factory.addService(container);
    // Module dependencies on test.server resolve through SERVER_MODULES, so deployments reach the
    // classes of this JVM.
    container.addService(org.jboss.as.server.Services.JBOSS_SERVICE_MODULE_LOADER, new ServiceModuleLoader(SERVER_MODULES)).install();
    // Daemon threads, so the executor's idle threads do not keep the JVM alive after the tests.
    final ThreadFactory daemons = new ThreadFactory() {
      public Thread newThread(Runnable r) {
        Thread t = new Thread(r, "test server executor");
        t.setDaemon(true);
        return t;
      }
    };
    container.addService(org.jboss.as.server.Services.JBOSS_SERVER_EXECUTOR,
        new ValueService<Object>(new ImmediateValue<Object>(Executors.newCachedThreadPool(daemons)))).install();
    // One naming store service for each of the java, jboss, global and exported contexts.
    for (ServiceName name : new ServiceName[] { ContextNames.JAVA_CONTEXT_SERVICE_NAME, ContextNames.JBOSS_CONTEXT_SERVICE_NAME,
        ContextNames.GLOBAL_CONTEXT_SERVICE_NAME, ContextNames.EXPORTED_CONTEXT_SERVICE_NAME }) {
      container.addService(name, new NamingStoreService()).install();
    }
    NamingService naming = new NamingService();
    // The naming service gets the java context's store injected, so that service must be installed
    // first, as it is just above.
    container.addService(NamingService.SERVICE_NAME, naming)
        .addDependency(ContextNames.JAVA_CONTEXT_SERVICE_NAME, NamingStore.class, naming.getNamingStore()).install();
    container.addService(ReflectiveClassIntrospector.SERVICE_NAME, new ReflectiveClassIntrospector()).install();
    // All boot services are started before get() returns the server.
    container.awaitStability();
  }

  /** Deploys a folder holding the named classes of target/test-classes. */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public Deployment deploy(String name, String... classNames) throws Exception {
    // The name is only a prefix: createTempDirectory adds a unique suffix, so two deploys of one
    // name get different folders.
    Deployment app = new Deployment(name, Files.createTempDirectory(name).toFile());
    for (String className : classNames) {
      app.addClass(className);
    }
    // The first public constructor is taken; only the first two arguments are given, both the
    // application name, and the remaining six are null.
    Constructor<?> ctor = Class.forName("org.jboss.as.server.deployment.RootDeploymentUnitService").getConstructors()[0];
    ctor.setAccessible(true);
    Service<DeploymentUnit> service = (Service<DeploymentUnit>) ctor.newInstance(name, name, null, null, null, null, null, null);
    // The deployment root is the real folder, mounted at /test-content/<name>; the contents
    // service below hands this mount point to the unit.
    VirtualFile mountPoint = VFS.getChild("/test-content/" + name);
    VFS.mountReal(app.dir, mountPoint);
    ServiceName contents = ServiceName.of("test", "contents", name);
    container.addService(contents, new ValueService<Object>(new ImmediateValue<Object>(mountPoint))).install();
    // The injectors are reached through invoke() and field(), by name, so they are found whatever
    // their access.
    app.controller = container.addService(Services.deploymentUnitName(name), service)
        .addDependency(Services.JBOSS_DEPLOYMENT_CHAINS, (Injector) invoke(service, "getDeployerChainsInjector"))
        .addDependency(DeploymentMountProvider.SERVICE_NAME, (Injector) invoke(service, "getServerDeploymentRepositoryInjector"))
        .addDependency(contents, (Injector) field(service, "contentsInjector"))
        .install();
    // The deployment phases run as services. Waiting lets the unit reach its value, and makes a
    // failing processor surface here as its start exception.
    awaitStability();
    // The controller's value is the DeploymentUnit, which the Deployment helpers read attachments
    // from.
    app.unit = app.controller.getValue();
    return app;
  }

  /** Waits for the container (a minute at most) and throws the start exception of a service that failed. */
  public void awaitStability() throws Exception {
    // The wait is capped at 60 seconds; a container still in transition counts as a test failure.
    if (!container.awaitStability(60, TimeUnit.SECONDS)) {
      throw new AssertionError("services still in transition after a minute");
    }
    // Every service in the container is checked, not only this deployment's, so a failure left by
    // any service surfaces here; the first one found is thrown.
    for (ServiceName name : container.getServiceNames()) {
      ServiceController<?> c = container.getService(name);
      if (c != null && c.getStartException() != null) {
        throw c.getStartException();
      }
    }
  }

  /** A deployed application: its folder, unit and services. */
  public class Deployment {
    public final String name;
    public final File dir;
    /**
     * controller and unit are set by deploy() after construction; they stay null until then.
     */
    public ServiceController<DeploymentUnit> controller;
    public DeploymentUnit unit;

    Deployment(String name, File dir) {
      this.name = name;
      this.dir = dir;
    }

    /** Copies the class file from target/test-classes into the application's folder. */
    public void addClass(String className) throws Exception {
      // For example, "testapp.bank.Account" gives "testapp/bank/Account.class", copied under the
      // same path in the folder. The class must be a plain file on the class path, since its URL
      // is turned into a File. Adding the same class twice throws, because Files.copy does not
      // overwrite.
      String path = className.replace('.', '/') + ".class";
      File target = new File(dir, path);
      target.getParentFile().mkdirs();
      Files.copy(new File(TestServer.class.getResource("/" + path).toURI()).toPath(), target.toPath());
    }

    /**
     * The module attachment exists only once the deployment's module phases have run.
     */
    public Module module() {
      return unit.getAttachment(Attachments.MODULE);
    }

    public VirtualFile root() {
      return unit.getAttachment(Attachments.DEPLOYMENT_ROOT).getRoot();
    }

    public Class<?> loadClass(String className) throws Exception {
      return module().getClassLoader().loadClass(className);
    }

    /** The service of this unit with the given name parts, e.g. ("component", "greeter", "CREATE"). */
    public ServiceController<?> service(String... parts) {
      // The parts are appended to this unit's service name; for an unknown name the container
      // returns null.
      return container.getService(Services.deploymentUnitName(name).append(parts));
    }

    public void undeploy() throws Exception {
      // REMOVE takes the unit service out; awaitStability waits until the removal settles and
      // rethrows any start failure left in the container.
      controller.setMode(ServiceController.Mode.REMOVE);
      awaitStability();
    }
  }

  /**
   * What jboss-deployment-structure.xml does for the application: its classes have the folder as
   * code source (use-physical-code-source), and it depends on the server's classes.
   */
  static class StructureDescriptor implements DeploymentUnitProcessor {
    /**
     * Runs right after the root mount at STRUCTURE 513; both the DEPLOYMENT_ROOT and
     * MODULE_SPECIFICATION attachments must already be set at that point.
     */
    public void deploy(DeploymentPhaseContext context) {
      DeploymentUnit unit = context.getDeploymentUnit();
      unit.getAttachment(Attachments.DEPLOYMENT_ROOT).setUsePhysicalCodeSource(true);
      unit.getAttachment(Attachments.MODULE_SPECIFICATION).addSystemDependency(new ModuleDependency(SERVER_MODULES, SERVER, false, false, true, false));
    }

    /**
     * Nothing to undo: the changes live in the unit's own attachments.
     */
    public void undeploy(DeploymentUnit unit) {
    }
  }

  /** The server's classes (this flat loader) as one module, in place of the modules of a server home. */
  static final ModuleIdentifier SERVER = ModuleIdentifier.create("test.server");
  /**
   * The finder answers only for test.server and returns null for any other identifier. That module
   * imports and exports all paths of the test class loader that serverPaths lists.
   */
  static final ModuleLoader SERVER_MODULES = new ModuleLoader(new ModuleFinder[] { new ModuleFinder() {
    public ModuleSpec findModule(ModuleIdentifier id, ModuleLoader loader) {
      return !SERVER.equals(id) ? null : ModuleSpec.build(id).addDependency(DependencySpec.createClassLoaderDependencySpec(
          PathFilters.acceptAll(), PathFilters.acceptAll(), TestServer.class.getClassLoader(), serverPaths())).create();
    }
  } });

  /**
   * Lists the package folders of each jar on the test class loader. For example,
   * "org/jboss/msc/service/ServiceName.class" adds "org/jboss/msc/service". Classes at the jar
   * root (no '/') and class-path folders such as target/test-classes add nothing. The loader must
   * be a URLClassLoader; otherwise the cast fails and is rethrown as IllegalStateException.
   */
  private static Set<String> serverPaths() {
    Set<String> paths = new HashSet<String>();
    try {
      for (URL url : ((URLClassLoader) TestServer.class.getClassLoader()).getURLs()) {
        File f = new File(url.toURI());
        if (f.isFile()) {
          JarFile jar = new JarFile(f);
          for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
            String entry = e.nextElement().getName();
            if (entry.endsWith(".class") && entry.lastIndexOf('/') > 0) {
              paths.add(entry.substring(0, entry.lastIndexOf('/')));
            }
          }
          jar.close();
        }
      }
    } catch (Exception e) {
      // Wrapped because findModule, which calls this method, declares no checked exceptions.
      throw new IllegalStateException(e);
    }
    return paths;
  }

  /** What the agent does after it reloaded a class. */
  public static void reloaded(Class<?> klass) {
    // Listeners registered with the ReloaderFactory react as they would after a real reload.
    ReloaderFactory.getInstance().fireClassEvent(ClassEventListener.EVENT_RELOADED, klass);
  }

  /** A request as the agent reports it. */
  public static void request() {
    // All three request arguments are null.
    RequestIntegrationFactory.getInstance().fireRequest(null, null, null);
  }

  /**
   * Walks from the runtime class up through its superclasses; the first no-argument method with
   * the name wins, so a subclass's method shadows one from a superclass.
   */
  private static Object invoke(Object target, String name) throws Exception {
    for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        if (m.getName().equals(name) && m.getParameterTypes().length == 0) {
          m.setAccessible(true);
          return m.invoke(target);
        }
      }
    }
    throw new NoSuchMethodException(name);
  }

  /** A field of the object, declared in its class or a superclass. */
  @SuppressWarnings("unchecked")
  public static <T> T field(Object target, String name) throws Exception {
    // The nearest declaration wins. The cast to T is unchecked, so a wrong type shows up at the
    // caller as a ClassCastException.
    for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(target);
      } catch (NoSuchFieldException e) {
        // look further up
      }
    }
    throw new NoSuchFieldException(name);
  }
}
