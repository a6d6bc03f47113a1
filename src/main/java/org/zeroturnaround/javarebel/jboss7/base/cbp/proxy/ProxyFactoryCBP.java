package org.zeroturnaround.javarebel.jboss7.base.cbp.proxy;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * CBP for the concrete proxy factory (EJB and component views).
 *
 * Overrides the jrReloadable() that AbstractClassFactoryCBP adds, so the proxies it generates are
 * defined as reloadable classes and regenerated when their superclass or interfaces change.
 */
public class ProxyFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addMethod(CtNewMethod.make(
       "public boolean jrReloadable() {" +
       "  return true;}", ctClass));
  }
}
