package org.zeroturnaround.javarebel.jboss7.reloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.jboss.as.naming.deployment.ContextNames;
import org.jboss.msc.service.ServiceController;
import org.jboss.msc.service.ServiceController.State;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.zeroturnaround.javarebel.jboss7.TestServer;
import org.zeroturnaround.javarebel.jboss7.TestServer.Deployment;

import starter.ServerRunner;

/**
 * J7: before the processors run again, the state registered for a changed class is cleaned, so its
 * services and JNDI bindings are installed again under the same names; that of other classes stays.
 */
@RunWith(ServerRunner.class)
public class StateCleanupTest {
  @Test
  public void theServicesAndBindingsOfAChangedBeanAreReplacedAndThoseOfOthersKept() throws Exception {
    TestServer server = TestServer.get();
    Deployment app = server.deploy("cleaned.jar", "testapp.Greeter", "testapp.Farewell");
    ServiceController<?> greeter = app.service("component", "greeter", "CREATE");
    ServiceController<?> greeterBinding = binding(server, "greeter");
    ServiceController<?> farewell = app.service("component", "farewell", "CREATE");

    TestServer.classChanged(app.loadClass("testapp.Greeter"));
    TestServer.request();
    server.awaitStability();

    assertNotSame(greeter, app.service("component", "greeter", "CREATE"));
    assertEquals(State.UP, app.service("component", "greeter", "CREATE").getState());
    assertNotSame(greeterBinding, binding(server, "greeter"));
    assertEquals(State.UP, binding(server, "greeter").getState());
    assertSame(farewell, app.service("component", "farewell", "CREATE"));
  }

  /** The binder of java:module/NAME of the application. */
  private static ServiceController<?> binding(TestServer server, String name) {
    return server.container.getService(ContextNames.bindInfoFor("cleaned", "cleaned", null, "java:module/" + name).getBinderServiceName());
  }
}
