package org.zeroturnaround.javarebel.jboss7;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.jboss.as.controller.ExtensionContext;
import org.jboss.as.controller.OperationContext;
import org.jboss.as.controller.OperationStepHandler;
import org.jboss.as.controller.PathAddress;
import org.jboss.as.controller.PathElement;
import org.jboss.as.controller.RunningMode;
import org.jboss.as.controller.SimpleResourceDefinition;
import org.jboss.as.controller.descriptions.NonResolvingResourceDescriptionResolver;
import org.jboss.as.controller.extension.BootedServerExtensionAdd;
import org.jboss.as.controller.extension.ExtensionRegistry;
import org.jboss.as.controller.operations.common.Util;
import org.jboss.as.controller.persistence.AbstractConfigurationPersister;
import org.jboss.as.controller.persistence.ExtensibleConfigurationPersister;
import org.jboss.as.server.Bootstrap;
import org.jboss.as.server.ServerEnvironment;
import org.jboss.as.version.ProductConfig;
import org.jboss.dmr.ModelNode;
import org.jboss.modules.ModuleIdentifier;
import org.jboss.modules.ModuleLoader;
import org.jboss.modules.ModuleSpec;
import org.jboss.msc.service.ServiceActivator;
import org.jboss.msc.service.ServiceContainer;
import org.zeroturnaround.javarebel.FileSystemMonitorIntegrationFactory;
import org.zeroturnaround.javarebel.RebelHttpServletResponse;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;

/**
 * Test support, not a test: boots WildFly 8.2.1's own server (Bootstrap, ServerService and its model
 * controller) in-process. Its configuration is an extension and its subsystem, "jr-test", whose
 * runtime boot step records what the plug-in shows during the boot; the server boots them in
 * parallel, as it does those of standalone.xml. The extension registers its subsystem itself (its
 * module can't be loaded here: the server's classes aren't in modules).
 */
public class BootedServer {
  private static final String SUBSYSTEM = "jr-test";

  /** The boot module loader: every module is empty (the server asks it for org.jboss.vfs). */
  public static class Modules extends ModuleLoader {
    protected ModuleSpec findModule(ModuleIdentifier id) {
      return ModuleSpec.build(id).create();
    }

    public String toString() {
      return "empty modules";
    }
  }

  /**
   * Boots the server and returns once its boot thread has ended (ServerService.boot has returned).
   * During the boot it records whether the file-system listeners are registered, then what a request
   * with the given response returns (or the exception).
   */
  public static ServiceContainer boot(final List<Object> records, final RebelHttpServletResponse response) throws Exception {
    final Runnable duringBoot = new Runnable() {
      public void run() {
        try {
          records.add(FileSystemMonitorIntegrationFactory.getInstance().isRegistered());
          records.add(RequestIntegrationFactory.getInstance().fireRequest(null, null, response));
        } catch (Exception e) {
          records.add(e);
        }
      }
    };
    System.setProperty("boot.module.loader", Modules.class.getName());
    // the server's log (say why a boot failed) to standard error rather than to an unset log4j
    System.setProperty("org.jboss.logging.provider", "jdk");
    Properties props = new Properties();
    props.putAll(System.getProperties());
    File home = Files.createTempDirectory("wildfly").toFile();
    new File(home, "standalone/configuration").mkdirs();
    new File(home, "standalone/configuration/standalone.xml").createNewFile();
    props.setProperty("jboss.home.dir", home.getPath());
    ServerEnvironment env = new ServerEnvironment(null, props, System.getenv(), "standalone.xml", null,
        ServerEnvironment.LaunchType.STANDALONE, RunningMode.NORMAL, new ProductConfig("WildFly", "8.2.1.Final", null));
    final Bootstrap.Configuration conf = new Bootstrap.Configuration(env);
    conf.setConfigurationPersisterFactory(new Bootstrap.ConfigurationPersisterFactory() {
      public ExtensibleConfigurationPersister createConfigurationPersister(ServerEnvironment env, ExecutorService executor) {
        return new AbstractConfigurationPersister(null) {
          public List<ModelNode> load() {
            final ExtensionRegistry registry = conf.getExtensionRegistry();
            registry.getProfileRegistration().registerSubModel(new SimpleResourceDefinition(PathElement.pathElement("extension", "jr.test"),
                new NonResolvingResourceDescriptionResolver(), new BootedServerExtensionAdd(registry, new Runnable() {
                  public void run() {
                    register(registry.getExtensionContext("jr.test"), duringBoot);
                  }
                }), null));
            return Arrays.asList(Util.createAddOperation(PathAddress.pathAddress(PathElement.pathElement("extension", "jr.test"))),
                Util.createAddOperation(PathAddress.pathAddress(PathElement.pathElement("subsystem", SUBSYSTEM))));
          }

          public PersistenceResource store(ModelNode model, Set<PathAddress> affectedAddresses) {
            return new PersistenceResource() {
              public void commit() {
              }

              public void rollback() {
              }
            };
          }
        };
      }
    });
    ServiceContainer container = Bootstrap.Factory.newInstance().startup(conf, Collections.<ServiceActivator>emptyList()).get();
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (t.getName().equals("Controller Boot Thread")) {
        t.join(60000);
      }
    }
    return container;
  }

  private static void register(ExtensionContext context, final Runnable duringBoot) {
    final OperationStepHandler runtime = new OperationStepHandler() {
      public void execute(OperationContext context, ModelNode operation) {
        duringBoot.run();
        context.stepCompleted();
      }
    };
    OperationStepHandler add = new OperationStepHandler() {
      public void execute(OperationContext context, ModelNode operation) {
        context.createResource(PathAddress.EMPTY_ADDRESS);
        context.addStep(runtime, OperationContext.Stage.RUNTIME);
        context.stepCompleted();
      }
    };
    context.registerSubsystem(SUBSYSTEM, 1, 0).registerSubsystemModel(new SimpleResourceDefinition(PathElement.pathElement("subsystem", SUBSYSTEM),
        new NonResolvingResourceDescriptionResolver(), add, null));
  }
}
