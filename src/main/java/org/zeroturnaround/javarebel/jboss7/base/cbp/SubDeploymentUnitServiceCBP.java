/*
 * Makes the sub-deployment unit service class implement JrDeploymentUnitService, as the root
 * service does. No methods are added or changed.
 */
package org.zeroturnaround.javarebel.jboss7.base.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.base.JrDeploymentUnitService;

public class SubDeploymentUnitServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // enable to infer which phase stages are complete
    ctClass.addInterface(cp.get(JrDeploymentUnitService.class.getName()));
  }
}
