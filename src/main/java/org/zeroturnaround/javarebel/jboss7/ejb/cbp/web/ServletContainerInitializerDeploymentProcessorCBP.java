package org.zeroturnaround.javarebel.jboss7.ejb.cbp.web;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.JBoss7VersionUtil;

/**
 * Hands the initializers and their handled types of a web deployment to its DeployedApplication,
 * and asks for a rerun of the initializers when deploy runs again during a reload.
 */
public class ServletContainerInitializerDeploymentProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    JBoss7VersionUtil.importEjbPluginPackages(cp);
    cp.importPackage("org.jboss.as.server.deployment");

    // ScisMetaData sits in the processor's own package, for Undertow and for JBoss Web alike.
    String scis = ctClass.getPackageName() + ".ScisMetaData";
    // insertAfter also runs after the early return for units that are not a WAR, where no
    // ScisMetaData is attached. The handles types map is handed over live; deploy fills it in place.
    ctClass.getDeclaredMethod("deploy").insertAfter(
        "DeploymentUnit jrUnit = $1.getDeploymentUnit();" +
        scis + " jrScis = (" + scis + ") jrUnit.getAttachment(" + scis + ".ATTACHMENT_KEY);" +
        "if (jrScis != null && jrScis.getHandlesTypes() != null) {" +
        "  DeployedApplication jrApp = JBoss7Reloader.getApplication(jrUnit);" +
        "  if (jrApp != null) {" +
        "    jrApp.setRebelServletContainerInitializers(jrScis.getHandlesTypes());" +
        "    if (jrApp.isReloadInProgress()) {" +
        "      jrApp.notifyRerunServletContainerInitializers();" +
        "    }" +
        "  }" +
        "}");
  }
}
