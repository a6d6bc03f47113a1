/*
 * Boots the server once for the whole class with boot_log on, then checks the logged lines and
 * what the boot step recorded. The boot runs in @BeforeClass, so both tests inspect the same run,
 * and the container is shut down in @AfterClass.
 */
package org.zeroturnaround.javarebel.jboss7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.jboss.msc.service.ServiceContainer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.zeroturnaround.javarebel.FileSystemMonitorIntegrationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;

import starter.ServerRunner;
import starter.Settings;

/**
 * With boot_log on, WildFly 8.2.1's parallel boot of a subsystem is logged step by step. The same
 * boot, without rebel.enable_test_hacks, also shows the file-system listeners waiting for the end
 * of the boot while requests pass.
 */
@RunWith(ServerRunner.class)
@Settings({ "rebel.jboss7_plugin.boot_log=true" })
public class BootLogTest {
  private static ServiceContainer server;
  // Filled by the subsystem's runtime boot step: isRegistered first, then the result of
  // fireRequest.
  private static final List<Object> duringBoot = new ArrayList<Object>();

  @BeforeClass
  public static void boot() throws Exception {
    // The status on this response is not checked here; only the records are.
    server = BootedServer.boot(duringBoot, new BootListenersTest.Response());
  }

  @AfterClass
  public static void shutdown() {
    server.shutdown();
  }

  @Test
  public void bootOperationsAreLogged() {
    // The logged lines are joined by the list's toString, and only the first assertion passes them
    // as its failure message.
    String log = LoggerFactory.getLoggedLines().toString();
    assertTrue(log, log.contains("Started running of subsystemName=jr-test, controllingThread=Controller Boot Thread"));
    assertTrue(log.contains("Executing ParallelBootTask subsystemName=jr-test"));
    assertTrue(log.contains("Executing ParallelBootTask in getRuntimeStep subsystemName=jr-test"));
    assertTrue(log.contains("operationPrepared called on ParallelBootTransactionControl preparedLatch="));
    assertTrue(log.contains("operationCompleted on ParallelBootTransactionControl preparedLatch="));
    assertTrue(log.contains("Ended running of subsystemName=jr-test"));
  }

  @Test
  public void withoutTestHacksListenersStillWaitButRequestsPass() {
    // Both values are false: the listeners were not registered during the boot, and fireRequest
    // returned false, so the request went through.
    assertEquals("[false, false]", duringBoot.toString());
    assertTrue(FileSystemMonitorIntegrationFactory.getInstance().isRegistered());
  }
}
