package org.zeroturnaround.javarebel.jboss7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.util.IntegrationWithImplicitImport;

import starter.ServerRunner;

/**
 * J14 on WildFly 8.2.1: its jboss-ejb-client (2.0.1) keeps no proxy data to recompute (no
 * EJBProxyInformation, no proxyInfoValue in EJBClientContext), so the client context is left as it is.
 */
@RunWith(ServerRunner.class)
public class EjbClientProxyDataTest {
  @Test
  public void clientContextWithoutProxyDataIsLeftAsItIs() throws Exception {
    Set<String> names = IntegrationWithImplicitImport.getRegisteredClassNames();
    assertTrue(names.contains("org.jboss.ejb.client.EJBClientContext"));
    assertTrue(names.contains("org.jboss.ejb.client.EJBProxyInformation"));
    assertNull(ServerRunner.loader().findResource("org/jboss/ejb/client/EJBProxyInformation.class"));

    Class<?> context = Class.forName("org.jboss.ejb.client.EJBClientContext", false, ServerRunner.loader());
    assertFalse(ClassEventListener.class.isAssignableFrom(context));
    assertEquals("{}", ServerRunner.loader().getFailures().toString());
  }
}
