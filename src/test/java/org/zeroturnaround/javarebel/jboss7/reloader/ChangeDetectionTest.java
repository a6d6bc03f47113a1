/*
 * Tests how often and for which classes the agent reloads on a server whose check interval is
 * INTERVAL milliseconds. Applications come from TestServer, and whether a reload happened is read
 * from whether the component's CREATE service controller was replaced. Each test sleeps past the
 * interval first, so the first check after a change is not throttled.
 */
package org.zeroturnaround.javarebel.jboss7.reloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.jboss.as.ee.component.ComponentView;
import org.jboss.msc.service.ServiceController;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.zeroturnaround.javarebel.jboss7.TestServer;
import org.zeroturnaround.javarebel.jboss7.TestServer.Deployment;
import org.zeroturnaround.javarebel.jboss7.base.JrModule;

import starter.ServerRunner;
import starter.Settings;

/**
 * A class event marks the application changed, and the next request (or bean call) reloads it,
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

    // Trace: this request checks with no change, the next falls within 2000 ms of it and is
    // skipped, and only the request after another 2100 ms sleep reloads.
    TestServer.request();
    TestServer.reloaded(app.loadClass("testapp.managed.Greeting"));
    TestServer.request();
    assertSame(before, app.service("component", "greeting", "CREATE"));
    Thread.sleep(INTERVAL + 100);
    TestServer.request();
    assertNotSame(before, app.service("component", "greeting", "CREATE"));
  }

  @Test
  public void eachApplicationChecksOnlyTheClassesItsOwnModuleDefined() throws Exception {
    Deployment first = TestServer.get().deploy("first.jar", "testapp.managed.Greeting");
    Deployment second = TestServer.get().deploy("second.jar", "testapp.managed.Greeting");
    Class<?> firstGreeting = first.loadClass("testapp.managed.Greeting");
    Class<?> secondGreeting = second.loadClass("testapp.managed.Greeting");

    // Each module lists only the classes its own loader defined, so the second application's
    // same-named class is absent.
    Set<Class<?>> checked = ((JrModule) (Object) first.module()).jrGetClassloaderLoadedClasses();
    assertTrue(checked.contains(firstGreeting));
    assertFalse(checked.contains(secondGreeting));
  }

  @Test
  public void aBeanCallReloadsAnApplicationWithoutWebRequests() throws Exception {
    TestServer server = TestServer.get();
    Deployment app = server.deploy("called.jar", "testapp.managed.Greeting");
    ServiceController<?> before = app.service("component", "greeting", "CREATE");
    // Activating the START service and waiting for stability lets the VIEW service hand out a bean
    // instance.
    app.service("component", "greeting", "START").setMode(ServiceController.Mode.ACTIVE);
    server.awaitStability();
    Object bean = ((ComponentView) app.service("component", "greeting", "VIEW", "testapp.managed.Greeting").getValue()).createInstance().getInstance();
    Thread.sleep(INTERVAL + 100);

    TestServer.reloaded(app.loadClass("testapp.managed.Greeting"));
    // No request is made; calling the bean after the change is what triggers the reload checked
    // below.
    assertEquals("hello", bean.getClass().getMethod("greet").invoke(bean));
    assertNotSame(before, app.service("component", "greeting", "CREATE"));
  }
}
