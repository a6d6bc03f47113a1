/*
 * Checks how view proxies from jboss-invocation are handled. A proxy for testapp.Greeter is
 * defined in a deployment module's loader through ProxyFactory, then reload events are fired first
 * for the bean class and then for the interface. Only the interface event may yield new bytecode
 * for the proxy. That bytecode is parsed with Javassist to check its interfaces and its greet
 * method.
 */
package org.zeroturnaround.javarebel.jboss7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jboss.invocation.proxy.ProxyConfiguration;
import org.jboss.invocation.proxy.ProxyFactory;
import org.jboss.modules.Module;
import org.junit.Test;
import org.zeroturnaround.bundled.javassist.bytecode.ClassFile;
import org.zeroturnaround.bundled.javassist.bytecode.MethodInfo;
import org.junit.runner.RunWith;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;

import starter.ServerRunner;

/** A view proxy class is defined reloadable and generated again when its interface is reloaded. */
@RunWith(ServerRunner.class)
public class ProxyRegenerationTest {
  @Test
  public void proxyIsRegeneratedWhenItsInterfaceChanges() throws Exception {
    Module module = Deployments.module("proxies.jar");
    final ClassLoader cl = module.getClassLoader();
    Class<?> greeter = cl.loadClass("testapp.Greeter");
    // The proxy extends Object, takes Greeter as its one extra interface and is named with the
    // $$$view suffix; defineClass puts it into the module's loader.
    ProxyFactory<Object> factory = new ProxyFactory<Object>(new ProxyConfiguration<Object>()
        .setProxyName("testapp.Greeter$$$view").setClassLoader(cl).setSuperClass(Object.class).addAdditionalInterface(greeter));
    Class<?> proxyClass = factory.defineClass();

    // The proxy doesn't implement the bean class, so a reload of GreeterBean must leave no
    // reloaded bytecode for it.
    ReloaderFactory.getInstance().fireClassEvent(ClassEventListener.EVENT_RELOADED, cl.loadClass("testapp.GreeterBean"));
    assertNull(IntegrationFactory.getInstance().getReloadedBytecode(proxyClass));

    ReloaderFactory.getInstance().fireClassEvent(ClassEventListener.EVENT_RELOADED, greeter);
    // the new version is a whole proxy of the interface again, its methods generated once
    ClassFile regenerated = new ClassFile(new DataInputStream(new ByteArrayInputStream(
        IntegrationFactory.getInstance().getReloadedBytecode(proxyClass))));
    assertEquals("[testapp.Greeter]", Arrays.toString(regenerated.getInterfaces()));
    // Collects the descriptor of every method named greet, so a repeated method would show up as a
    // second entry.
    List<String> greets = new ArrayList<String>();
    for (Object m : regenerated.getMethods()) {
      if (((MethodInfo) m).getName().equals("greet")) {
        greets.add(((MethodInfo) m).getDescriptor());
      }
    }
    assertEquals("[(Ljava/lang/String;)Ljava/lang/String;]", greets.toString());
    // The patching loader must have recorded no failures during either event.
    assertEquals("{}", ServerRunner.loader().getFailures().toString());
  }
}
