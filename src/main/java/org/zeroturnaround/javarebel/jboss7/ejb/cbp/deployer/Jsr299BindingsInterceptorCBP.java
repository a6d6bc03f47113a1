package org.zeroturnaround.javarebel.jboss7.ejb.cbp.deployer;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

/**
 * While an existing instance is re-injected, its post-construct chain runs again; the CDI
 * interceptors are then passed over, so they do not run twice and the instance's creational
 * context is not released.
 */
public class Jsr299BindingsInterceptorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Registered in patchBase, so only the reinject flag is read; it needs no EJB reloading.
    ctClass.getDeclaredMethod("processInvocation").insertBefore(
        "if (" + JBoss7Reloader.class.getName() + ".isReinjecting()) {" +
        "  return $1.proceed();" +
        "}");
  }
}
