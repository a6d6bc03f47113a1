package org.zeroturnaround.javarebel.jboss7.reloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.jboss.as.ee.component.ComponentView;
import org.jboss.msc.service.ServiceController;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.zeroturnaround.javarebel.jboss7.TestServer;
import org.zeroturnaround.javarebel.jboss7.TestServer.Deployment;

import starter.ServerRunner;
import starter.Settings;

/**
 * J3: a class event marks the application changed, and the next request (or bean call) reloads it,
 * at most once per check interval. A reload shows as the changed bean's services installed again.
 */
@RunWith(ServerRunner.class)
@Settings("rebel.check_interval=" + ChangeDetectionTest.INTERVAL)
public class ChangeDetectionTest {
  static final int INTERVAL = 2000;

  @Test
  public void noReloadWithoutAChangeNorWithinTheIntervalOfTheLastCheck() throws Exception {
    Deployment app = TestServer.get().deploy("throttled.jar", "testapp.managed.Greeting");
    ServiceController<?> before = app.service("component", "greeting", "CREATE");
    Thread.sleep(INTERVAL + 100);

    TestServer.request();
    TestServer.reloaded(app.loadClass("testapp.managed.Greeting"));
    TestServer.request();
    assertSame(before, app.service("component", "greeting", "CREATE"));
    Thread.sleep(INTERVAL + 100);
    TestServer.request();
    assertNotSame(before, app.service("component", "greeting", "CREATE"));
  }

  @Test
  public void aBeanCallReloadsAnApplicationWithoutWebRequests() throws Exception {
    TestServer server = TestServer.get();
    Deployment app = server.deploy("called.jar", "testapp.managed.Greeting");
    ServiceController<?> before = app.service("component", "greeting", "CREATE");
    app.service("component", "greeting", "START").setMode(ServiceController.Mode.ACTIVE);
    server.awaitStability();
    Object bean = ((ComponentView) app.service("component", "greeting", "VIEW", "testapp.managed.Greeting").getValue()).createInstance().getInstance();
    Thread.sleep(INTERVAL + 100);

    TestServer.reloaded(app.loadClass("testapp.managed.Greeting"));
    assertEquals("hello", bean.getClass().getMethod("greet").invoke(bean));
    assertNotSame(before, app.service("component", "greeting", "CREATE"));
  }
}
