/*
 * Edits a web-services deployment step so that, on a reload, it starts without the deployment
 * attachment left from the previous run.
 */
package org.zeroturnaround.javarebel.jboss7.base.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

public class WSModelDeploymentProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.jboss.as.webservices.util");

    // The check runs before internalDeploy's own body. It removes WSAttachmentKeys.DEPLOYMENT_KEY
    // only when JBoss7Reloader reports a reload for the unit, so first deployments are left
    // unchanged.
    ctClass.getDeclaredMethod("internalDeploy").insertBefore("if (" + JBoss7Reloader.class.getName() + ".isReload($1.getDeploymentUnit())) {"
        + "  $1.getDeploymentUnit().removeAttachment(WSAttachmentKeys.DEPLOYMENT_KEY);"
        + "}");
  }
}
