/*
 * Makes the class implement JrServiceTargetImpl by adding a public jrGetServiceRegistry that
 * returns the class's own service registry.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp.service;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.JrServiceTargetImpl;

public class ServiceTargetImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("org.jboss.msc.service");
    ctClass.addInterface(cp.get(JrServiceTargetImpl.class.getName()));
    // The method body only delegates to getServiceRegistry, so compiling it requires the class to
    // already have that method.
    ctClass.addMethod(CtNewMethod.make(
        "public ServiceRegistry jrGetServiceRegistry() {" +
            "  return getServiceRegistry();" +
            "}",
            ctClass));
  }

}
