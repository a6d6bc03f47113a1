/*
 * Checks two patched server behaviours. One is that the management thread dump writes "unknown"
 * for a stack frame that has no source file name. The other is that a lifecycle method that cannot
 * be invoked is named in the log. The first test parks a thread inside a dynamic proxy call and
 * converts its ThreadInfo with PlatformMBeanUtil. The second test builds the server's lifecycle
 * interceptor by reflection and hands it a managed reference of the wrong type.
 */
package org.zeroturnaround.javarebel.jboss7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

import org.jboss.as.ee.component.ComponentInstance;
import org.jboss.as.platform.mbean.PlatformMBeanUtil;
import org.jboss.dmr.ModelNode;
import org.jboss.invocation.Interceptor;
import org.jboss.invocation.InterceptorContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.zeroturnaround.javarebel.LoggerFactory;

import starter.ServerRunner;
import testapp.bank.Account;

/**
 * A stack frame without a file name is rendered with "unknown" in the management thread dump;
 * a lifecycle method that fails to be invoked is named in the log.
 */
@RunWith(ServerRunner.class)
public class TolerancePatchesTest {
  @Test
  public void frameWithoutFileNameIsRenderedAsUnknown() throws Exception {
    // inside signals that the thread has entered the handler. release keeps it there, so the proxy
    // frame is on the stack when it is captured.
    final CountDownLatch inside = new CountDownLatch(1);
    final CountDownLatch release = new CountDownLatch(1);
    // a proxy class has no source file: its frame has no file name
    final Runnable generated = Deployments.proxy(Runnable.class, new InvocationHandler() {
      public Object invoke(Object p, Method m, Object[] a) throws Exception {
        inside.countDown();
        release.await();
        return null;
      }
    });
    Thread thread = new Thread(generated);
    thread.start();
    // The dump is taken only after the thread is inside the proxy call.
    inside.await();
    // At most 20 frames are captured, which is enough to reach the proxy frame under Thread.run.
    ModelNode dump = PlatformMBeanUtil.getDetypedThreadInfo(ManagementFactory.getThreadMXBean().getThreadInfo(thread.getId(), 20), false);
    // The thread is released and joined only after the capture, so no thread is left waiting.
    release.countDown();
    thread.join();

    String fileName = null;
    // The last frame whose class name contains "$Proxy" sets fileName; if none matches, fileName
    // stays null and the assertion fails.
    for (ModelNode frame : dump.get("stack-trace").asList()) {
      if (frame.get("class-name").asString().contains("$Proxy")) {
        fileName = frame.get("file-name").asString();
      }
    }
    assertEquals("unknown", fileName);
  }

  @Test
  public void failingLifecycleMethodIsNamedInTheLog() throws Exception {
    // The interceptor class is loaded by name and built through its declared constructor.
    Constructor<?> interceptorOf = Class.forName("org.jboss.as.ee.component.ManagedReferenceLifecycleMethodInterceptor")
        .getDeclaredConstructor(Object.class, Method.class, boolean.class, boolean.class);
    interceptorOf.setAccessible(true);
    Method init = Account.class.getDeclaredMethod("init");
    // setAccessible lets the interceptor call init whatever its access.
    init.setAccessible(true);
    Interceptor postConstruct = (Interceptor) interceptorOf.newInstance("key", init, false, true);
    // the managed reference holds an instance of another class than the method's
    final Object reference = Deployments.proxy(Class.forName("org.jboss.as.naming.ManagedReference"), new InvocationHandler() {
      public Object invoke(Object p, Method m, Object[] a) {
        // Any other method of the reference answers null.
        return m.getName().equals("getInstance") ? "not an account" : null;
      }
    });
    InterceptorContext context = new InterceptorContext();
    // The component instance answers every call with the managed reference, whatever key the
    // interceptor asks for.
    context.putPrivateData(ComponentInstance.class, Deployments.proxy(ComponentInstance.class, new InvocationHandler() {
      public Object invoke(Object p, Method m, Object[] a) {
        return reference;
      }
    }));

    // Method.invoke with a receiver that is not an Account throws IllegalArgumentException; if
    // nothing is thrown, fail() ends the test.
    try {
      postConstruct.processInvocation(context);
      fail();
    } catch (IllegalArgumentException expected) {
      String log = LoggerFactory.getLoggedLines().toString();
      // The log names the receiver by its class name and '@', not by the string's own text.
      assertTrue(log, log.contains("[JBoss7-EJB] ERROR Problem when invoking init on java.lang.String@"));
    }
  }
}
