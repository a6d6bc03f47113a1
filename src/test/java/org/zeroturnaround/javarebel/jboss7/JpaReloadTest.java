/*
 * Checks that a persistence unit is set up only on the first deploy. A proxied
 * PersistenceUnitMetadata named "orders" records every read of its properties.
 * PersistenceUnitServiceHandler.deploy is invoked reflectively on the same unit twice, before and
 * after Deployments.finishDeployment. The list must hold a single entry after both calls, and the
 * server loader must report no failures.
 */
package org.zeroturnaround.javarebel.jboss7;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.jboss.as.jpa.config.PersistenceUnitMetadataHolder;
import org.jboss.as.jpa.processor.PersistenceUnitServiceHandler;
import org.jboss.as.server.deployment.Attachments;
import org.jboss.as.server.deployment.DeploymentPhaseContext;
import org.jboss.as.server.deployment.DeploymentUnit;
import org.jboss.as.server.deployment.JPADeploymentMarker;
import org.jboss.as.server.deployment.module.ResourceRoot;
import org.jboss.vfs.VFS;
import org.junit.Test;
import org.junit.runner.RunWith;

import starter.ServerRunner;

/** An EJB reload re-runs the JPA deployment step, which then sets up no persistence unit again. */
@RunWith(ServerRunner.class)
public class JpaReloadTest {
  @Test
  public void persistenceUnitsAreSetUpOnDeployOnly() throws Exception {
    final List<String> setUp = new ArrayList<String>();
    // PersistenceUnitMetadata and Platform are looked up by name; deploy is found by its three
    // parameter types and is static, as it is invoked with a null target.
    Class<?> metadata = Class.forName("org.jipijapa.plugin.spi.PersistenceUnitMetadata");
    Object unitMetadata = Deployments.proxy(metadata, new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) {
        if (method.getName().equals("getProperties")) {
          // the first thing the server reads of a unit it sets up; not container-managed, so it stops there
          setUp.add("orders");
          Properties p = new Properties();
          p.setProperty("jboss.as.jpa.managed", "false");
          return p;
        }
        // Every other method returns null, so a call to any method with a primitive result would
        // throw a NullPointerException from the proxy.
        return method.getName().equals("getPersistenceUnitName") ? "orders" : null;
      }
    });
    DeploymentUnit unit = Deployments.unit("jpa.jar");
    // The unit's root is the test classes directory, carrying the single unit as its persistence
    // units.
    ResourceRoot root = new ResourceRoot(VFS.getChild(Deployments.testClasses().toURI()), null);
    root.putAttachment(PersistenceUnitMetadataHolder.PERSISTENCE_UNITS,
        PersistenceUnitMetadataHolder.class.getConstructor(List.class).newInstance(Collections.singletonList(unitMetadata)));
    unit.putAttachment(Attachments.DEPLOYMENT_ROOT, root);
    // Marking the unit is what makes deploy treat it as a JPA deployment.
    JPADeploymentMarker.mark(unit);
    Method deploy = PersistenceUnitServiceHandler.class.getMethod("deploy", DeploymentPhaseContext.class, boolean.class, Class.forName("org.jipijapa.plugin.spi.Platform"));

    // Both calls pass the same false flag and null Platform, so only the unit's deployment state
    // differs between them.
    deploy.invoke(null, Deployments.phaseContext(unit), false, null);
    assertEquals("[orders]", setUp.toString());

    // After finishDeployment, the second deploy is a re-run on a deployed unit, and setUp must
    // still hold just one "orders".
    Deployments.finishDeployment(unit);
    deploy.invoke(null, Deployments.phaseContext(unit), false, null);
    assertEquals("[orders]", setUp.toString());
    assertEquals("{}", ServerRunner.loader().getFailures().toString());
  }
}
