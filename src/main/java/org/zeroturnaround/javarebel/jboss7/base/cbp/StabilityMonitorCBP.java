/*
 * Patches the server's StabilityMonitor class so it implements JrStabilityMonitor. It adds public
 * getters for its problems set, its failed set and its unstableServices count. The getters return
 * the fields themselves, so callers see the live sets and not copies. Importing java.util lets the
 * generated source use the short name Set.
 */
package org.zeroturnaround.javarebel.jboss7.base.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.reloader.service.JrStabilityMonitor;

public class StabilityMonitorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");

    ctClass.addInterface(cp.get(JrStabilityMonitor.class.getName()));

    ctClass.addMethod(
      CtMethod.make(
        "public Set getProblems() {" +
          "  return problems;" +
          "}",
        ctClass)
    );

    ctClass.addMethod(
      CtMethod.make(
        "public Set getFailed() {" +
          "  return failed;" +
          "}",
        ctClass)
    );

    ctClass.addMethod(
      CtMethod.make(
        "public int getUnstableServices() {" +
          "  return unstableServices;" +
          "}",
        ctClass)
    );
  }
}
