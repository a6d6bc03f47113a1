/*
 * Checks that class events refresh cached EJB client proxy data one view at a time. The first test
 * reads EJBProxyInformation's method map for two interfaces, then fires a reload for one view's
 * proxy class. The second test reads the client context's per-class interceptor information, then
 * fires a reload for one interface. Each test builds its own PatchingClassLoader through client(),
 * so the patched client classes and their static caches aren't shared between the two tests. Each
 * test also checks that the loader's failure map is empty before relying on the patched state.
 */
package org.zeroturnaround.javarebel.jboss7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

import starter.PatchingClassLoader;
import starter.ServerRunner;

/**
 * On jboss-ejb-client 4 (WildFly 8.2.1 has 2.0.1, without the proxy data), loaded in front of the
 * server's jars: a class event for a view's proxy class makes that view's EJBProxyInformation compute
 * its method information again; the other view's stays. The views are package-private, as
 * ejb-client's own compute can't open a public view's proxy fields on Java 17.
 */
@RunWith(ServerRunner.class)
public class EjbClientProxyDataTest {
  interface Greeter { String greet(); }

  interface Counter { int count(); }

  /**
   * Opens the resource's jar: URL connection and asks it for the jar file's URL. A missing
   * resource fails with a NullPointerException, and a resource outside a jar fails the cast.
   */
  private static URL jarOf(String resource) throws Exception {
    return ((JarURLConnection) ClassLoader.getSystemResource(resource).openConnection()).getJarFileURL();
  }

  private static PatchingClassLoader client() throws Exception {
    // Each call makes a new loader that serves these three jars and has the server loader as its
    // parent.
    return new PatchingClassLoader(new URL[] { jarOf("org/jboss/ejb/client/EJBProxyInformation.class"),
        jarOf("org/wildfly/common/Assert.class"), jarOf("org/wildfly/discovery/ServiceType.class") }, ServerRunner.loader());
  }

  @Test
  public void classEventForAViewsProxyClassRecomputesThatViewsMethodInformation() throws Exception {
    PatchingClassLoader client = client();
    // forViewType isn't public, hence setAccessible; with initialize false, the class is
    // initialized on the first invoke of this static method.
    Method forViewType = Class.forName("org.jboss.ejb.client.EJBProxyInformation", false, client).getDeclaredMethod("forViewType", Class.class);
    forViewType.setAccessible(true);
    Object greeter = forViewType.invoke(null, Greeter.class);
    Object counter = forViewType.invoke(null, Counter.class);
    // Loading these two classes makes the patching loader process them before the failure map is
    // checked.
    Class.forName("org.jboss.ejb.client.EJBClientContext", false, client);
    Class.forName("org.jboss.ejb.client.EJBProxyInterceptorInformation", false, client);
    assertEquals("{}", client.getFailures().toString());
    Map<?, ?> greeterMethods = TestServer.field(greeter, "methodInfoMap");
    Object counterMethods = TestServer.field(counter, "methodInfoMap");

    // The event names the proxy class stored in the greeter's information, not the Greeter
    // interface.
    TestServer.reloaded(TestServer.<Class<?>>field(greeter, "proxyClass"));

    Map<?, ?> recomputed = TestServer.field(greeter, "methodInfoMap");
    // A new map object with the same keys shows that the method information was computed again for
    // the same methods, while the counter's map must stay the identical object.
    assertNotSame(greeterMethods, recomputed);
    assertEquals(greeterMethods.keySet(), recomputed.keySet());
    assertSame(counterMethods, TestServer.field(counter, "methodInfoMap"));
  }

  @Test
  public void classEventForAViewDropsTheClientContextsInterceptorInformationOfThatView() throws Exception {
    PatchingClassLoader client = client();
    Class<?> builder = Class.forName("org.jboss.ejb.client.EJBClientContext$Builder", true, client);
    // The context comes from a default Builder; its proxyInfoValue is a ClassValue that caches
    // interceptor information per view class.
    Object context = builder.getMethod("build").invoke(builder.newInstance());
    assertEquals("{}", client.getFailures().toString());
    ClassValue<?> interceptorInformation = TestServer.field(context, "proxyInfoValue");
    Object greeter = interceptorInformation.get(Greeter.class);
    Object counter = interceptorInformation.get(Counter.class);

    // Unlike the first test, the event here names the interface itself.
    TestServer.reloaded(Greeter.class);

    // ClassValue.get computes a new value only after the cached one has been removed, so a
    // different object for Greeter shows its entry was dropped, and the same object for Counter
    // shows its entry was kept.
    assertNotSame(greeter, interceptorInformation.get(Greeter.class));
    assertSame(counter, interceptorInformation.get(Counter.class));
  }
}
