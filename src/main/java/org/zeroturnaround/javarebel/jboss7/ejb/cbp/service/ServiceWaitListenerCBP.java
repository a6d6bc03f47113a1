/*
 * Turns the listener class into a public ServiceAwait implementation. It adds jrWaitFor, which
 * blocks until a given ServiceController reports UP or a timeout passes. The org.jboss packages
 * are imported first so the short names in the generated source resolve.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp.service;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.JBoss7VersionUtil;
import org.zeroturnaround.javarebel.jboss7.reloader.service.ServiceAwait;

/**
 * Makes the package private listener class public and lets it wait for a service to come up.
 */
public class ServiceWaitListenerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    JBoss7VersionUtil.importEjbPluginPackages(cp);
    cp.importPackage("org.jboss.as.controller");
    cp.importPackage("org.jboss.msc.service");
    // Access is widened before the interface and method are added.
    makePublic(ctClass);
    ctClass.addInterface(cp.get(ServiceAwait.class.getName()));
    // Adds a fresh listener to the controller, then polls its state until it is UP or 3000 ms have
    // passed. Each pass waits at most 100 ms on the listener's monitor, so a notify on it ends the
    // wait early. For example, if the service comes up at 250 ms, the method returns after about
    // three waits. On timeout it throws IllegalStateException with the service name and its last
    // state. The finally block removes the listener on every exit path.
    ctClass.addMethod(CtMethod.make(
        "public void jrWaitFor(Object controllerObj) throws Exception {" +
            "  ServiceController controller = (ServiceController) controllerObj;" +
            "  ServiceListener listener = new AbstractRuntimeOnlyHandler$ServiceWaitListener();" +
            "  try {" +
            "    controller.addListener(listener);" +
            "    long deadline = System.currentTimeMillis() + 3000;" +
            "    while (System.currentTimeMillis() < deadline) {" +
            "      if (controller.getState() == ServiceController.State.UP) {" +
            "        return;" +
            "      }" +
            "      synchronized (listener) {" +
            "        listener.wait(100L);" +
            "      }" +
            "    }" +
            "    throw new IllegalStateException(controller.getName().getCanonicalName() + \" failed to start: \" + controller.getState());" +
            "  } finally {" +
            "    controller.removeListener(listener);" +
            "  }" +
            "}",
            ctClass));
  }

  /**
   * Sets only the public bit on the class and on each declared constructor and keeps their other
   * modifiers. Methods and fields keep their access.
   */
  public static void makePublic(final CtClass ctClass) {
    ctClass.setModifiers(Modifier.setPublic(ctClass.getModifiers()));
    for (CtConstructor ctConstructor : ctClass.getDeclaredConstructors()) {
      ctConstructor.setModifiers(Modifier.setPublic(ctConstructor.getModifiers()));
    }
  }

}
