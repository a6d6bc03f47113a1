package org.zeroturnaround.javarebel.jboss7.ejb.cbp.web;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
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
    // A re-run loads the initializers again into the attached ScisMetaData; only the instances of
    // the first run (those the servlet context started with) are kept, with the classes found now.
    CtMethod deploy = ctClass.getDeclaredMethod("deploy");
    deploy.addLocalVariable("jrFirstScis", cp.get("java.util.Set"));
    deploy.insertBefore(
        scis + " jrOld = (" + scis + ") $1.getDeploymentUnit().getAttachment(" + scis + ".ATTACHMENT_KEY);" +
        "jrFirstScis = jrOld != null && jrOld.getScis() != null ? new java.util.HashSet(jrOld.getScis()) : null;");
    // insertAfter also runs after the early return for units that are not a WAR, where no
    // ScisMetaData is attached. The handles types map is handed over live; deploy fills it in place.
    deploy.insertAfter(
        "DeploymentUnit jrUnit = $1.getDeploymentUnit();" +
        scis + " jrScis = (" + scis + ") jrUnit.getAttachment(" + scis + ".ATTACHMENT_KEY);" +
        "if (jrScis != null && jrFirstScis != null) {" +
        "  jrScis.getScis().retainAll(jrFirstScis);" +
        "  jrScis.getHandlesTypes().keySet().retainAll(jrFirstScis);" +
        "}" +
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
