/*
 * Reloads one of two deployed managed beans. It checks that only the changed bean's CREATE service
 * and java:module binding are replaced by new controllers that come UP, that the other bean's
 * controller stays the same object, and that undeploy still ends with the application controller
 * REMOVED. A second test builds a one-instance StrictMaxPool over the bean's component and checks
 * that the pool hands out a new instance after a reload.
 */
package org.zeroturnaround.javarebel.jboss7.reloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.concurrent.TimeUnit;

import org.jboss.as.ee.component.BasicComponent;
import org.jboss.as.ee.component.ComponentInstance;
import org.jboss.as.ejb3.pool.StatelessObjectFactory;
import org.jboss.as.ejb3.pool.strictmax.StrictMaxPool;
import org.jboss.as.naming.deployment.ContextNames;
import org.jboss.msc.service.ServiceController;
import org.jboss.msc.service.ServiceController.State;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.zeroturnaround.javarebel.jboss7.TestServer;
import org.zeroturnaround.javarebel.jboss7.TestServer.Deployment;

import starter.ServerRunner;

/**
 * Before the processors run again, the services registered for a changed class are retired, so
 * they are installed again under the same names and the application still stops; those of other
 * classes stay. A bean pool drops the instances of a changed bean.
 */
@RunWith(ServerRunner.class)
public class StateCleanupTest {
  @Test
  public void aChangedBeansServicesAreReplacedOthersKeptAndTheApplicationStillStops() throws Exception {
    TestServer server = TestServer.get();
    Deployment app = server.deploy("cleaned.jar", "testapp.managed.Greeting", "testapp.managed.Farewell");
    ServiceController<?> greeting = app.service("component", "greeting", "CREATE");
    // Captured before the reload so the same name can be compared by identity afterwards.
    ServiceController<?> greetingBinding = binding(server, "greeting");
    ServiceController<?> farewell = app.service("component", "farewell", "CREATE");

    TestServer.reloaded(app.loadClass("testapp.managed.Greeting"));
    TestServer.request();
    server.awaitStability();

    assertNotSame(greeting, app.service("component", "greeting", "CREATE"));
    assertEquals(State.UP, app.service("component", "greeting", "CREATE").getState());
    assertNotSame(greetingBinding, binding(server, "greeting"));
    assertEquals(State.UP, binding(server, "greeting").getState());
    // Farewell was not reloaded, so its controller must be the identical object.
    assertSame(farewell, app.service("component", "farewell", "CREATE"));

    // the services replaced keep the application from stopping no longer
    app.undeploy();
    // Ending in REMOVED shows that no retired service was left holding the application up.
    assertEquals(State.REMOVED, app.controller.getState());
  }

  @Test
  public void aPoolOfAChangedBeanHandsOutNewInstances() throws Exception {
    TestServer server = TestServer.get();
    Deployment app = server.deploy("pooled.jar", "testapp.managed.Greeting");
    // Setting START to ACTIVE and waiting makes the component start before createInstance is
    // called.
    app.service("component", "greeting", "START").setMode(ServiceController.Mode.ACTIVE);
    server.awaitStability();
    final BasicComponent component = (BasicComponent) app.service("component", "greeting", "CREATE").getValue();
    // Maximum size 1 with a one-second timeout: one instance is pooled, and a get while it is out
    // waits up to a second.
    StrictMaxPool<ComponentInstance> pool = new StrictMaxPool<ComponentInstance>(new StatelessObjectFactory<ComponentInstance>() {
      public ComponentInstance create() {
        return component.createInstance();
      }

      public void destroy(ComponentInstance instance) {
        instance.destroy();
      }
    }, 1, 1, TimeUnit.SECONDS);
    ComponentInstance pooled = pool.get();
    pool.release(pooled);
    // With one slot, a released instance is handed out again.
    assertSame(pooled, pool.get());
    // Released again so the pool still holds the old instance when the reload happens.
    pool.release(pooled);

    TestServer.reloaded(app.loadClass("testapp.managed.Greeting"));
    // No request is made, so the reload event alone must make the pool drop the old instance.
    assertNotSame(pooled, pool.get());
  }

  /** The binder of java:module/NAME of the application. */
  private static ServiceController<?> binding(TestServer server, String name) {
    // Application and module name are both "cleaned", as for cleaned.jar; for another deployment
    // this gives a different service name.
    return server.container.getService(ContextNames.bindInfoFor("cleaned", "cleaned", null, "java:module/" + name).getBinderServiceName());
  }
}
