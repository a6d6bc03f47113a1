package org.zeroturnaround.javarebel.jboss7;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jboss.as.ee.component.deployers.ComponentInstallProcessor;
import org.jboss.as.ee.structure.ComponentAggregationProcessor;
import org.jboss.as.ee.structure.DeploymentType;
import org.jboss.as.ee.structure.DeploymentTypeMarker;
import org.jboss.as.ejb3.deployment.processors.EjbCleanUpProcessor;
import org.jboss.as.server.DeployerChainAddHandler;
import org.jboss.as.server.deployment.Attachments;
import org.jboss.as.server.deployment.DeploymentPhaseContext;
import org.jboss.as.server.deployment.DeploymentUnit;
import org.jboss.as.server.deployment.DeploymentUnitProcessor;
import org.jboss.as.server.deployment.Phase;
import org.jboss.as.server.deployment.annotation.AnnotationIndexProcessor;
import org.jboss.as.server.deployment.annotation.CompositeIndexProcessor;
import org.jboss.as.server.deployment.module.ModuleRootMarker;
import org.jboss.as.server.deployment.module.ResourceRoot;
import org.jboss.as.web.common.WarMetaData;
import org.jboss.metadata.web.jboss.JBossServletMetaData;
import org.jboss.metadata.web.jboss.JBossServletsMetaData;
import org.jboss.metadata.web.jboss.JBossWebMetaData;
import org.jboss.metadata.web.spec.FilterMetaData;
import org.jboss.metadata.web.spec.FiltersMetaData;
import org.jboss.metadata.web.spec.ServletMappingMetaData;
import org.jboss.modules.DependencySpec;
import org.jboss.modules.LocalLoader;
import org.jboss.modules.Module;
import org.jboss.modules.ModuleIdentifier;
import org.jboss.modules.ModuleLoader;
import org.jboss.modules.ModuleSpec;
import org.jboss.modules.Resource;
import org.jboss.modules.ResourceLoaderSpec;
import org.jboss.modules.ResourceLoaders;
import org.jboss.msc.service.ServiceContainer;
import org.jboss.vfs.VFS;
import org.wildfly.extension.undertow.Host;
import org.wildfly.extension.undertow.ServletContainerService;
import org.wildfly.extension.undertow.deployment.UndertowDeploymentService;
import org.zeroturnaround.javarebel.jboss7.base.JrDeploymentUnitHolder;
import org.zeroturnaround.javarebel.jboss7.base.JrModule;

import io.undertow.server.HttpHandler;
import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.Deployment;
import io.undertow.servlet.api.DeploymentInfo;
import io.undertow.servlet.api.ServletContainer;
import io.undertow.servlet.api.ServletStackTraces;

import starter.ServerRunner;

/**
 * A web application deployed through WildFly 8.2.1's patched classes, for the web jobs: the root
 * deployment unit service creates the unit, a JBoss Modules module loads the application's folder
 * (also its rebel.xml source folder), the annotation index processor indexes it, and Undertow starts
 * it as UndertowDeploymentService does. A booted server's MSC services are not there, so the module is
 * linked to its unit as the patched ModuleLoadService.start does, and the phase context is made as the
 * phase service makes it.
 */
public class WebDeployment {
  static final ServiceContainer CONTAINER = ServiceContainer.Factory.create();
  // the deployer chain is made once, at boot
  static final DeploymentUnitProcessor ANNOTATION_INDEX = register("server", Phase.STRUCTURE, Phase.STRUCTURE_ANNOTATION_INDEX, new AnnotationIndexProcessor());
  static final DeploymentUnitProcessor COMPOSITE_INDEX = register("server", Phase.PARSE, Phase.PARSE_COMPOSITE_ANNOTATION_INDEX, new CompositeIndexProcessor());

  final String name;
  final File dir;
  final DeploymentUnit unit;
  final Module module;
  final DeploymentPhaseContext context;
  Deployment web;

  /** Deploys the given application classes, copied from the test classes into a new folder. */
  WebDeployment(String name, Class<?>... appClasses) throws Exception {
    this(null, name, appClasses);
  }

  /** A deployment in another one (a module of an EAR) when the parent is given. */
  WebDeployment(DeploymentUnit parent, String name, Class<?>... appClasses) throws Exception {
    this.name = name;
    dir = Files.createTempDirectory(new File(System.getProperty("wildfly.home")).getParentFile().toPath(), name).toFile();
    System.setProperty("rebel.stub.source_dirs", dir.getPath());
    add(appClasses);

    ResourceRoot root = new ResourceRoot(VFS.getChild(dir.getPath()), null);
    Object unitService = parent == null ? Deployments.rootService(name, VFS.getChild(dir.getPath()))
        : construct("org.jboss.as.server.deployment.SubDeploymentUnitService", root, parent, null, null, null, null, null);
    unit = Deployments.createUnit(unitService, CONTAINER);

    module = new AppModuleLoader().loadModule(ModuleIdentifier.create("deployment." + name));
    ((JrModule) (Object) module).setDeploymentUnit(unit);
    unit.putAttachment(Attachments.MODULE, module);
    ModuleRootMarker.mark(root);
    unit.putAttachment(Attachments.DEPLOYMENT_ROOT, root);
    context = (DeploymentPhaseContext) construct("org.jboss.as.server.deployment.DeploymentPhaseContextImpl", CONTAINER, CONTAINER, null, unit, Phase.POST_MODULE);

    new ComponentInstallProcessor();
    new ComponentAggregationProcessor().deploy(context);
    ANNOTATION_INDEX.deploy(context);
    COMPOSITE_INDEX.deploy(context);
  }

  /** New merged web metadata of the unit, attached as the WAR parsing processors attach it. */
  JBossWebMetaData war() {
    JBossWebMetaData webXml = new JBossWebMetaData();
    webXml.setServlets(new JBossServletsMetaData());
    webXml.setServletMappings(new ArrayList<ServletMappingMetaData>());
    if (!unit.hasAttachment(WarMetaData.ATTACHMENT_KEY)) {
      unit.putAttachment(WarMetaData.ATTACHMENT_KEY, new WarMetaData());
      DeploymentTypeMarker.setType(DeploymentType.WAR, unit);
    }
    unit.getAttachment(WarMetaData.ATTACHMENT_KEY).setMergedJBossWebMetaData(webXml);
    return webXml;
  }

  static void servlet(JBossWebMetaData webXml, String name, String className, String pattern) {
    JBossServletMetaData servlet = new JBossServletMetaData();
    servlet.setServletName(name);
    servlet.setServletClass(className);
    webXml.getServlets().add(servlet);
    ServletMappingMetaData mapping = new ServletMappingMetaData();
    mapping.setServletName(name);
    mapping.setUrlPatterns(Arrays.asList(pattern));
    webXml.getServletMappings().add(mapping);
  }

  static void filter(JBossWebMetaData webXml, String name, String className) {
    FilterMetaData filter = new FilterMetaData();
    filter.setFilterName(name);
    filter.setFilterClass(className);
    if (webXml.getFilters() == null) {
      webXml.setFilters(new FiltersMetaData());
    }
    webXml.getFilters().add(filter);
  }

  /** Copies application classes into the folder, as a build does. */
  void add(Class<?>... appClasses) throws Exception {
    for (Class<?> c : appClasses) {
      String path = c.getName().replace('.', '/') + ".class";
      File target = new File(dir, path);
      target.getParentFile().mkdirs();
      Files.copy(new File(ServerRunner.loader().getResource(path).toURI()).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /** The application's own copy of one of its classes. */
  @SuppressWarnings("unchecked")
  <T> Class<T> load(Class<T> appClass) throws ClassNotFoundException {
    return (Class<T>) module.getClassLoader().loadClass(appClass.getName());
  }

  /** A processor of the deployer chain, added as its subsystem adds it at boot. */
  static <T extends DeploymentUnitProcessor> T register(String subsystem, Phase phase, int priority, T processor) {
    DeployerChainAddHandler.addDeploymentProcessor(subsystem, phase, priority, processor);
    return processor;
  }

  /** Starts the web deployment as the unit's UndertowDeploymentService does. */
  Deployment startWeb(DeploymentInfo info) throws Exception {
    info.setClassLoader(module.getClassLoader()).setDeploymentName(name).setContextPath("/" + name);
    UndertowDeploymentService service = new UndertowDeploymentService(null, true);
    ((JrDeploymentUnitHolder) service).setDeploymentUnit(unit);
    final ServletContainer servletContainer = Servlets.newContainer();
    service.getContainer().inject(new ServletContainerService(false, ServletStackTraces.NONE, null, null, null, false, false, false, 30, false, false, false) {
      public ServletContainer getServletContainer() {
        return servletContainer;
      }
    });
    service.getHost().inject(new Host("default-host", Collections.<String>emptyList(), "ROOT.war") {
      public void registerDeployment(Deployment deployment, HttpHandler handler) {
      }
    });
    service.getDeploymentInfoInjectedValue().inject(info);
    service.startContext();
    return web = service.getDeployment();
  }

  /** Ends the first deployment: the cleanup processor of the EJB subsystem has run. */
  void deployed() throws Exception {
    new EjbCleanUpProcessor().deploy(context);
  }

  private static Object construct(String className, Object... args) throws Exception {
    Constructor<?> c = ServerRunner.loader().loadClass(className).getDeclaredConstructors()[0];
    c.setAccessible(true);
    return c.newInstance(args);
  }

  /** The deployment's module: its folder, then the server's classes (not the application classes of the test classes). */
  private class AppModuleLoader extends ModuleLoader {
    protected ModuleSpec findModule(ModuleIdentifier id) {
      ModuleSpec.Builder builder = ModuleSpec.build(id);
      builder.addResourceRoot(ResourceLoaderSpec.createResourceLoaderSpec(ResourceLoaders.createFileResourceLoader(name, dir)));
      builder.addDependency(DependencySpec.createLocalDependencySpec());
      builder.setFallbackLoader(new LocalLoader() {
        public Class<?> loadClassLocal(String className, boolean resolve) {
          if (className.startsWith("testapp.")) {
            return null;
          }
          try {
            return ServerRunner.loader().loadClass(className);
          }
          catch (ClassNotFoundException e) {
            return null;
          }
        }

        public Package loadPackageLocal(String packageName) {
          return null;
        }

        public List<Resource> loadResourceLocal(String resource) {
          return Collections.emptyList();
        }
      });
      return builder.create();
    }
  }
}
