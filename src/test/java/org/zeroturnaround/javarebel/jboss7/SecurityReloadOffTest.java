package org.zeroturnaround.javarebel.jboss7;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import starter.ServerRunner;
import starter.Settings;

/** With reload_security off: a re-run of the security view configuration on reload does nothing. */
@RunWith(ServerRunner.class)
@Settings("rebel.jboss7_plugin.reload_security=false")
public class SecurityReloadOffTest {
  @Test
  public void permissionsAreLeftAsTheyWereOnReload() throws Exception {
    assertEquals("[2, 1, 0, 1]", SecurityReloadTest.configureOnDeployAndOnReload().toString());
  }
}
