/*
 * Under the three settings, checks which class names the plug-in registers processors for, then
 * runs Start over the server loader to confirm that no registered processor failed. With EJB
 * reloading off, ViewService is still registered but BinderService isn't. The boot-log and
 * test-hack flags add ParallelBootTask and PrometheusCollector.
 */
package org.zeroturnaround.javarebel.jboss7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.zeroturnaround.javarebel.util.IntegrationWithImplicitImport;

import starter.ServerRunner;
import starter.Settings;
import starter.Start;

/** Registration under the flags: no EJB set, the boot-log and test-hack sets, and all of them patch WildFly 8.2.1. */
@RunWith(ServerRunner.class)
@Settings({ "rebel.jboss7_plugin.reload_ejb=false", "rebel.jboss7_plugin.boot_log=true", "rebel.enable_test_hacks=true" })
public class RegistrationFlagsTest {
  @Test
  public void flagsChooseTheSets() throws Exception {
    // The static flag reflects reload_ejb=false from @Settings.
    assertFalse(Jboss7Plugin.EJB_RELOADING_ENABLED);
    Set<String> names = IntegrationWithImplicitImport.getRegisteredClassNames();
    assertTrue(names.contains("org.jboss.as.ee.component.ViewService"));
    assertFalse(names.contains("org.jboss.as.naming.service.BinderService"));
    assertTrue(names.contains("org.jboss.as.controller.ParallelBootOperationStepHandler$ParallelBootTask"));
    assertTrue(names.contains("org.wildfly.extension.microprofile.metrics.PrometheusCollector"));

    // report.failed must be empty, and ParallelBootTask, registered only under the boot-log flag,
    // must be among the patched classes.
    Start.Report report = Start.run(ServerRunner.loader());
    assertEquals("[]", report.failed.toString());
    assertTrue(report.patched.contains("org.jboss.as.controller.ParallelBootOperationStepHandler$ParallelBootTask"));
  }
}
