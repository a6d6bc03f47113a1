package org.zeroturnaround.javarebel.jboss7.ejb.cbp.jaxws;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

/**
 * During a reload, the component description of an endpoint or handler that the module already
 * has is kept instead of being removed and created again.
 */
public class AbstractIntegrationProcessorJAXWSCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.jboss.as.ee.component");

    // createComponentDescription(unit, componentName, componentClassName, dependsOnEndpointClassName)
    // serves every subclass. hasComponent is false for components of changed classes, which are
    // created again as before.
    ctClass.getDeclaredMethod("createComponentDescription").insertBefore(
        "EEModuleDescription jrModule = (EEModuleDescription) $1.getAttachment(org.jboss.as.ee.component.Attachments.EE_MODULE_DESCRIPTION);" +
        "if (" + JBoss7Reloader.class.getName() + ".isReloadInProgress($1) && jrModule != null && jrModule.hasComponent($2)) {" +
        "  return jrModule.getComponentByName($2);" +
        "}");
  }
}
