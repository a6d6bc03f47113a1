/*
 * Adds a guard at the start of installManagedBeanComponent. When a reload is in progress for the
 * third argument and the second argument already has a component named "managed-bean." plus the
 * first argument, the method returns without installing.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp.deployer;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

public class JSFManagedBeanProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod installManagedBeanComponent = ctClass.getDeclaredMethod("installManagedBeanComponent");
    // Example: for a first argument of "foo", the guard checks for "managed-bean.foo". Both
    // conditions must hold for the early return; otherwise the original body runs.
    installManagedBeanComponent.insertBefore("if (" + JBoss7Reloader.class.getName()
        + ".isReloadInProgress($3) && $2.hasComponent(\"managed-bean.\" + $1)) {" + "  return;" + "}");
  }
}
