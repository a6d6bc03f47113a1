/*
 * Boots the server in-process with test hacks on and checks, from inside the subsystem's boot
 * step, that the file-system listeners are not yet registered and that a request is answered 404;
 * after the boot the listeners are registered and a request passes without an error.
 */
package org.zeroturnaround.javarebel.jboss7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.jboss.msc.service.ServiceContainer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.zeroturnaround.javarebel.FileSystemMonitorIntegrationFactory;
import org.zeroturnaround.javarebel.RebelHttpServletResponse;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;

import starter.ServerRunner;
import starter.Settings;

/**
 * The agent's file-system listeners are registered only once WildFly 8.2.1's ServerService has
 * booted; with rebel.enable_test_hacks, requests during the boot are answered 404.
 */
@RunWith(ServerRunner.class)
@Settings({ "rebel.enable_test_hacks=true" })
public class BootListenersTest {
  // Captures the status given to sendError, so it stays 0 when no error is sent.
  static class Response implements RebelHttpServletResponse {
    int status;

    public void sendError(int sc) {
      status = sc;
    }
  }

  @Test
  public void listenersWaitForTheEndOfBootAndRequestsMeanwhileGet404() throws Exception {
    FileSystemMonitorIntegrationFactory fs = FileSystemMonitorIntegrationFactory.getInstance();
    List<Object> duringBoot = new ArrayList<Object>();
    Response response = new Response();
    ServiceContainer server = BootedServer.boot(duringBoot, response);
    try {
      // The first record is isRegistered during the boot and the second is what fireRequest
      // returned then; true goes with the 404 below.
      assertEquals("[false, true]", duringBoot.toString());
      assertEquals(404, response.status);

      assertTrue(fs.isRegistered());
      Response after = new Response();
      // After the boot fireRequest returns false and sends no error.
      assertFalse(RequestIntegrationFactory.getInstance().fireRequest(null, null, after));
      assertEquals(0, after.status);
    } finally {
      server.shutdown();
    }
  }
}
