package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.JBoss7VersionUtil;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

/**
 * Tells the reloader each time a phase service of a deployment unit stops, the counterpart of the
 * onUnitStarting call in RootDeploymentUnitServiceCBP. The reloader undeploys the application when
 * the top unit's CLEANUP phase stops. The processors of the phases are registered with the reloader
 * by DeployerChainAddHandlerCBP, not here.
 */
public class DeploymentUnitPhaseServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    JBoss7VersionUtil.importEjbPluginPackages(cp);

    // Runs after the processors of this phase have been undeployed.
    ctClass.getDeclaredMethod("stop").insertAfter(
        JBoss7Reloader.class.getName() + ".onUnitStopped((JrDeploymentUnit) deploymentUnit, phase.name());");
  }
}
