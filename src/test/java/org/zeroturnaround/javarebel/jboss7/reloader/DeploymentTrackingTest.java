/*
 * Deploys tracked.jar with one managed bean and checks that its application, module, class loader,
 * the bean's CREATE controller and that controller's service and value all lead back to the same
 * deployment unit. It then undeploys and checks that these links are cleared, the application's
 * class listener is gone and the request listeners are back to their count from before the deploy.
 * The helpers read private lists of the agent's factories through TestServer.field.
 */
package org.zeroturnaround.javarebel.jboss7.reloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.jboss.modules.Module;
import org.jboss.msc.service.ServiceController;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.integration.generic.ClassEventListenerAdapter;
import org.zeroturnaround.javarebel.jboss7.TestServer;
import org.zeroturnaround.javarebel.jboss7.TestServer.Deployment;
import org.zeroturnaround.javarebel.jboss7.base.JrDeploymentUnitHolder;
import org.zeroturnaround.javarebel.jboss7.base.JrModule;
import org.zeroturnaround.javarebel.jboss7.ejb.JrServiceController;

import starter.ServerRunner;

/** A unit created by the server gets its application, which its parts resolve to until the unit stops. */
@RunWith(ServerRunner.class)
public class DeploymentTrackingTest {
  @Test
  public void unitModuleControllersAndComponentsResolveToTheApplicationUntilItStops() throws Exception {
    // The count is taken before deploying, so the check after undeploy shows that whatever request
    // listener the deploy added was removed again.
    int requestListeners = requestListeners().size();
    Deployment app = TestServer.get().deploy("tracked.jar", "testapp.managed.Greeting");
    DeployedApplication application = JBoss7Reloader.getApplication(app.unit);
    assertEquals("tracked.jar", application.getName());

    Module module = app.module();
    // The cast goes through Object so it compiles although Module, as compiled against, does not
    // implement JrModule; the class loaded at run time must implement it or this throws
    // ClassCastException.
    assertSame(app.unit, ((JrModule) (Object) module).getDeploymentUnit());
    assertSame(app.unit, JBoss7Reloader.getDeploymentUnit(module.getClassLoader()));
    ServiceController<?> create = app.service("component", "greeting", "CREATE");
    assertSame(app.unit, ((JrServiceController) create).getDeploymentUnit());
    assertSame(app.unit, ((JrDeploymentUnitHolder) create.getService()).getDeploymentUnit());
    assertSame(app.unit, ((JrDeploymentUnitHolder) create.getValue()).getDeploymentUnit());
    // The registration holds the adapter's weak field, not the adapter read from cel, so that
    // inner object is what classListenerRegistered looks for.
    Object classListener = ((ClassEventListenerAdapter) TestServer.field(application, "cel")).weak;
    assertTrue(classListenerRegistered(classListener));

    app.undeploy();
    assertNull(JBoss7Reloader.getApplication(app.unit));
    // Undeploying also clears the module's link to the unit, besides the lookup from unit to
    // application.
    assertNull(((JrModule) (Object) module).getDeploymentUnit());
    assertFalse(classListenerRegistered(classListener));
    assertEquals(requestListeners, requestListeners().size());
  }

  private static List<?> requestListeners() throws Exception {
    return (List<?>) TestServer.field(RequestIntegrationFactory.getInstance(), "listeners");
  }

  /**
   * Walks ReloaderFactory's private registrations list and matches each one's listener field by
   * identity (==), so an equal but distinct listener does not count as registered.
   */
  private static boolean classListenerRegistered(Object listener) throws Exception {
    for (Object registration : (List<?>) TestServer.field(ReloaderFactory.getInstance(), "registrations")) {
      if (TestServer.field(registration, "listener") == listener) {
        return true;
      }
    }
    return false;
  }
}
