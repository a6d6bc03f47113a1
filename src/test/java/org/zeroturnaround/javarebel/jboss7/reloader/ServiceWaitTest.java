/*
 * Checks that the request which triggers a reload does not return until the bean's reinstalled
 * CREATE service is UP. It checks this while every service thread is held by a blocking service
 * until half a second after the reinstall. The helper thread releases those threads, so the test
 * fails if request returns while the new controller is not yet up.
 */
package org.zeroturnaround.javarebel.jboss7.reloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jboss.msc.service.Service;
import org.jboss.msc.service.ServiceController;
import org.jboss.msc.service.ServiceController.State;
import org.jboss.msc.service.ServiceName;
import org.jboss.msc.service.StartContext;
import org.jboss.msc.service.StopContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.zeroturnaround.javarebel.jboss7.TestServer;
import org.zeroturnaround.javarebel.jboss7.TestServer.Deployment;

import starter.ServerRunner;

/** A reload returns only when the services it installed are up. */
@RunWith(ServerRunner.class)
public class ServiceWaitTest {
  @Test
  public void theRequestThatReloadsReturnsWhenTheReinstalledServicesAreUp() throws Exception {
    final TestServer server = TestServer.get();
    final Deployment app = server.deploy("awaited.jar", "testapp.managed.Greeting");
    final ServiceController<?> before = app.service("component", "greeting", "CREATE");

    // a busy server: every service thread starts some other service until half a second after the
    // reload has installed the bean's services again
    final CountDownLatch busy = new CountDownLatch(1);
    // One blocking service per thread, so all TestServer.THREADS threads are busy at once.
    for (int i = 0; i < TestServer.THREADS; i++) {
      server.container.addService(ServiceName.of("test", "busy", "" + i), new Service<Void>() {
        public void start(StartContext context) {
          try {
            // The 10-second cap frees the threads even if the latch is never counted down.
            busy.await(10, TimeUnit.SECONDS);
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
          }
        }

        public void stop(StopContext context) {
        }

        public Void getValue() {
          return null;
        }
      }).install();
    }
    new Thread() {
      public void run() {
        try {
          // Polls every 50 ms, at most 100 times (about 5 s), until the CREATE controller is no
          // longer the one from before, that is until it has been reinstalled.
          for (int i = 0; i < 100 && app.service("component", "greeting", "CREATE") == before; i++) {
            Thread.sleep(50);
          }
          Thread.sleep(500);
        } catch (InterruptedException e) {
          // release the threads now
        }
        // Also reached after an interrupt, so the blocked threads are always released.
        busy.countDown();
      }
    }.start();

    TestServer.reloaded(app.loadClass("testapp.managed.Greeting"));
    TestServer.request();
    ServiceController<?> after = app.service("component", "greeting", "CREATE");
    assertNotSame(before, after);
    assertEquals(State.UP, after.getState());
  }
}
