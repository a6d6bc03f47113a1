/*
 * Makes the EJB plugin packages importable in the class pool, then looks up
 * processDeploymentDescriptor on the processed class; javassist's getDeclaredMethod throws when
 * that method is absent, failing the processing.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.JBoss7VersionUtil;

public class AbstractDeploymentUnitProcessorCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    JBoss7VersionUtil.importEjbPluginPackages(cp);
    ctClass.getDeclaredMethod("processDeploymentDescriptor");
  }
}
