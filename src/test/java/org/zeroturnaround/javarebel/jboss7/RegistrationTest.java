/*
 * Checks registration with the default settings. checkDependencies must accept the server loader
 * with its real resource source and reject a source that finds no classes. The registered names
 * must include the base and EJB sets but not the boot-log or test-hack targets. Start.run then
 * patches over the server loader and must report no failures.
 */
package org.zeroturnaround.javarebel.jboss7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.util.IntegrationWithImplicitImport;

import starter.ServerRunner;
import starter.Start;

/** Registration with the default settings: the base and EJB sets are registered and all patch WildFly 8.2.1. */
@RunWith(ServerRunner.class)
public class RegistrationTest {
  @Test
  public void enabledOnlyWhereJBossModulesIsVisible() {
    Jboss7Plugin plugin = new Jboss7Plugin();
    assertTrue(plugin.checkDependencies(ServerRunner.loader(), Start.resourceSource(ServerRunner.loader())));
    // A source returning null for every class name makes every lookup fail, so the plug-in must
    // report its dependencies missing.
    assertFalse(plugin.checkDependencies(ServerRunner.loader(), new ClassResourceSource() {
      public java.net.URL getClassResource(String className) {
        return null;
      }
    }));
  }

  @Test
  public void defaultSetsAndEveryProcessorPatchesItsTarget() throws Exception {
    Set<String> names = IntegrationWithImplicitImport.getRegisteredClassNames();
    assertTrue(names.contains("org.jboss.as.ee.component.ViewService"));
    assertTrue(names.contains("org.jboss.as.naming.service.BinderService"));
    // The outer class name is checked here, while the flags test checks the nested
    // ParallelBootTask.
    assertFalse(names.contains("org.jboss.as.controller.ParallelBootOperationStepHandler"));
    assertFalse(names.contains("org.wildfly.extension.microprofile.metrics.PrometheusCollector"));

    Start.Report report = Start.run(ServerRunner.loader());
    assertEquals("[]", report.failed.toString());
    // BinderService, registered only with EJB reloading on, must be among the classes actually
    // patched.
    assertTrue(report.patched.contains("org.jboss.as.naming.service.BinderService"));
  }
}
