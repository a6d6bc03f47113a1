package org.zeroturnaround.javarebel.jboss7;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.jboss.as.ee.component.ComponentConfiguration;
import org.jboss.as.ee.component.ComponentDescription;
import org.jboss.as.ee.component.EEApplicationClasses;
import org.jboss.as.ee.component.EEModuleDescription;
import org.jboss.as.ee.component.deployers.ComponentInstallProcessor;
import org.jboss.as.ee.component.deployers.EEModuleInitialProcessor;
import org.jboss.as.ejb3.component.stateless.StatelessComponentDescription;
import org.jboss.as.ejb3.deployment.EjbJarDescription;
import org.jboss.as.ejb3.deployment.processors.EjbCleanUpProcessor;
import org.jboss.as.server.deployment.Attachments;
import org.jboss.as.server.deployment.DeploymentMountProvider;
import org.jboss.as.server.deployment.DeploymentPhaseContext;
import org.jboss.as.server.deployment.DeploymentUnit;
import org.jboss.as.server.deployment.Phase;
import org.jboss.as.server.deployment.reflect.DeploymentClassIndex;
import org.jboss.as.server.deployment.reflect.DeploymentReflectionIndex;
import org.jboss.as.server.deployment.reflect.ProxyMetadataSource;
import org.jboss.modules.DependencySpec;
import org.jboss.modules.Module;
import org.jboss.modules.ModuleIdentifier;
import org.jboss.modules.ModuleLoader;
import org.jboss.modules.ModuleSpec;
import org.jboss.modules.ResourceLoaderSpec;
import org.jboss.modules.ResourceLoaders;
import org.jboss.modules.filter.PathFilters;
import org.jboss.msc.service.ServiceBuilder;
import org.jboss.msc.service.ServiceRegistry;
import org.jboss.msc.service.ServiceTarget;
import org.jboss.msc.value.InjectedValue;
import org.jboss.vfs.VFS;
import org.jboss.vfs.VirtualFile;

/**
 * A deployment as the server makes one, for the tests: the application classes under testapp/ in a
 * jboss-modules module, a unit created by RootDeploymentUnitService (so the plug-in starts tracking
 * it), and phase contexts whose service target records what is installed.
 */
public class Deployments {
  /** Names of the services installed through the phase contexts made here. */
  public static final List<String> installed = new ArrayList<String>();

  public static File testClasses() throws Exception {
    return new File(new File(System.getProperty("wildfly.home")).getParentFile(), "test-classes");
  }

  /** A module over testapp/ that sees the server's classes through the loader of the tests. */
  public static Module module(String name) throws Exception {
    final File root = testClasses();
    final ClassLoader server = Deployments.class.getClassLoader();
    ModuleLoader loader = new ModuleLoader() {
      protected ModuleSpec findModule(ModuleIdentifier id) {
        ModuleSpec.Builder b = ModuleSpec.build(id);
        b.addResourceRoot(ResourceLoaderSpec.createResourceLoaderSpec(
            ResourceLoaders.createFileResourceLoader(id.getName(), root), PathFilters.isOrIsChildOf("testapp")));
        b.addDependency(DependencySpec.createLocalDependencySpec());
        b.addDependency(DependencySpec.createClassLoaderDependencySpec(server, new HashSet<String>(Arrays.asList(
            "javax/ejb", "javax/annotation", "javax/annotation/security", "javax/interceptor", "javax/inject",
            "org/jboss/invocation", "org/jboss/invocation/proxy", "org/jboss/invocation/proxy/classloading", "org/jboss/as/ee/component"))));
        return b.create();
      }

      public String toString() {
        return "test module loader";
      }
    };
    return loader.loadModule(ModuleIdentifier.create("deployment." + name));
  }

  /**
   * A top-level unit as RootDeploymentUnitService creates it, with the module attached and the EE module
   * description made by its processor; the EE subsystem's component install processor exists by then, as after boot.
   */
  public static DeploymentUnit unit(String name) throws Exception {
    new ComponentInstallProcessor();
    DeploymentUnit unit = createUnit(rootService(name, VFS.getChild(testClasses().toURI())), proxy(ServiceRegistry.class, null));
    Module module = module(name);
    unit.putAttachment(Attachments.MODULE, module);
    new EEModuleInitialProcessor(false).deploy(phaseContext(unit));
    DeploymentReflectionIndex index = DeploymentReflectionIndex.create();
    unit.putAttachment(Attachments.REFLECTION_INDEX, index);
    unit.putAttachment(Attachments.PROXY_REFLECTION_INDEX, new ProxyMetadataSource(index));
    return unit;
  }

  /** The service that deploys the contents as a top-level unit, as the server installs it. */
  public static Object rootService(String name, VirtualFile contents) throws Exception {
    Constructor<?> ctor = Class.forName("org.jboss.as.server.deployment.RootDeploymentUnitService").getConstructors()[0];
    ctor.setAccessible(true);
    Object service = ctor.newInstance(name, name, null, null, null, null, null, null);
    TestServer.<InjectedValue<Object>>field(service, "contentsInjector").inject(contents);
    TestServer.<InjectedValue<Object>>field(service, "serverDeploymentRepositoryInjector").inject(proxy(DeploymentMountProvider.class, null));
    return service;
  }

  /** The unit a deployment unit service creates when it starts. */
  public static DeploymentUnit createUnit(Object unitService, ServiceRegistry registry) throws Exception {
    Method create = unitService.getClass().getDeclaredMethod("createAndInitializeDeploymentUnit", ServiceRegistry.class);
    create.setAccessible(true);
    return (DeploymentUnit) create.invoke(unitService, registry);
  }

  /** A phase context of the unit whose service target records the names of the services installed. */
  public static DeploymentPhaseContext phaseContext(DeploymentUnit unit) throws Exception {
    return phaseContext(unit, Phase.INSTALL);
  }

  /** A phase context of the unit in that phase, whose service target records the names of the services installed. */
  public static DeploymentPhaseContext phaseContext(DeploymentUnit unit, Phase phase) throws Exception {
    ServiceTarget target = proxy(ServiceTarget.class, new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) {
        if (method.getName().equals("addService")) {
          final String name = String.valueOf(args[0]);
          return proxy(ServiceBuilder.class, new InvocationHandler() {
            public Object invoke(Object builder, Method method, Object[] args) {
              if (method.getName().equals("install")) {
                installed.add(name);
              }
              return method.getReturnType().isInstance(builder) ? builder : null;
            }
          });
        }
        return method.getReturnType().isInstance(proxy) ? proxy : null;
      }
    });
    Class<?> type = Class.forName("org.jboss.as.server.deployment.DeploymentPhaseContextImpl");
    Constructor<?> ctor = type.getDeclaredConstructors()[0];
    ctor.setAccessible(true);
    return (DeploymentPhaseContext) ctor.newInstance(target, proxy(ServiceRegistry.class, null), null, unit, phase);
  }

  /** The end of the first deployment: the EJB clean-up processor runs for the unit, and re-runs count as a reload. */
  public static void finishDeployment(DeploymentUnit unit) throws Exception {
    new EjbCleanUpProcessor().deploy(phaseContext(unit));
  }

  /**
   * A bean of the unit configured as the EE processors configure it: its description (a stateless
   * session bean's in an EJB jar when stateless) and the configuration made from the unit's module.
   */
  public static ComponentConfiguration bean(DeploymentUnit unit, String name, String className, boolean stateless) throws Exception {
    Module module = unit.getAttachment(Attachments.MODULE);
    EEModuleDescription moduleDescription = unit.getAttachment(org.jboss.as.ee.component.Attachments.EE_MODULE_DESCRIPTION);
    ComponentDescription bean = !stateless ? new ComponentDescription(name, className, moduleDescription, unit.getServiceName())
        : new StatelessComponentDescription(name, className, new EjbJarDescription(moduleDescription,
            new EEApplicationClasses(Collections.singletonList(moduleDescription)), false), unit.getServiceName(), null);
    DeploymentReflectionIndex index = unit.getAttachment(Attachments.REFLECTION_INDEX);
    return bean.createConfiguration(new DeploymentClassIndex(index != null ? index : DeploymentReflectionIndex.create(), module)
        .classIndex(className), module.getClassLoader(), module.getModuleLoader());
  }

  @SuppressWarnings("unchecked")
  public static <T> T proxy(Class<T> type, InvocationHandler handler) {
    return (T) Proxy.newProxyInstance(Deployments.class.getClassLoader(), new Class<?>[] { type }, handler != null ? handler : new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) {
        return method.getName().equals("toString") ? "test " + method.getDeclaringClass().getSimpleName() : null;
      }
    });
  }
}
