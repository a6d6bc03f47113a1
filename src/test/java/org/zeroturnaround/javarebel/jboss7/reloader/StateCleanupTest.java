package org.zeroturnaround.javarebel.jboss7.reloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.jboss.as.naming.deployment.ContextNames;
import org.jboss.msc.service.ServiceController;
import org.jboss.msc.service.ServiceController.State;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.jboss7.TestServer;
import org.zeroturnaround.javarebel.jboss7.TestServer.Deployment;

import starter.ServerRunner;

/**
 * J7: before the processors run again, the services registered for a changed class are retired, so
 * they are installed again under the same names and the application still stops; those of other
 * classes stay.
 */
@RunWith(ServerRunner.class)
public class StateCleanupTest {
  @Test
  public void aChangedBeansServicesAreReplacedOthersKeptAndTheApplicationStillStops() throws Exception {
    TestServer server = TestServer.get();
    Deployment app = server.deploy("cleaned.jar", "testapp.managed.Greeting", "testapp.managed.Farewell");
    ServiceController<?> greeting = app.service("component", "greeting", "CREATE");
    ServiceController<?> greetingBinding = binding(server, "greeting");
    ServiceController<?> farewell = app.service("component", "farewell", "CREATE");

    ReloaderFactory.getInstance().fireClassEvent(ClassEventListener.EVENT_RELOADED, app.loadClass("testapp.managed.Greeting"));
    RequestIntegrationFactory.getInstance().fireRequest(null, null, null);
    server.awaitStability();

    assertNotSame(greeting, app.service("component", "greeting", "CREATE"));
    assertEquals(State.UP, app.service("component", "greeting", "CREATE").getState());
    assertNotSame(greetingBinding, binding(server, "greeting"));
    assertEquals(State.UP, binding(server, "greeting").getState());
    assertSame(farewell, app.service("component", "farewell", "CREATE"));

    // the services replaced keep the application from stopping no longer
    app.undeploy();
    assertEquals(State.REMOVED, app.controller.getState());
  }

  /** The binder of java:module/NAME of the application. */
  private static ServiceController<?> binding(TestServer server, String name) {
    return server.container.getService(ContextNames.bindInfoFor("cleaned", "cleaned", null, "java:module/" + name).getBinderServiceName());
  }
}
