package org.zeroturnaround.javarebel.jboss7.base.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Test runs only: a scrape of the metrics no longer races deployments that add or remove their
 * metric suppliers, since collect and the two supplier methods lock the collector like
 * addMetricFamilySamples already does.
 */
public class PrometheusCollectorCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod[] methods = ctClass.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      String name = methods[i].getName();
      if ("collect".equals(name) || "addMetricFamilySampleSupplier".equals(name) || "removeMetricFamilySampleSupplier".equals(name)) {
        methods[i].setModifiers(methods[i].getModifiers() | Modifier.SYNCHRONIZED);
      }
    }
  }
}
