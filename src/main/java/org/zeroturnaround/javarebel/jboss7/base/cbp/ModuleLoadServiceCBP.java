/*
 * Ties a module to its deployment unit over the service lifecycle. After `start`, the deployment
 * unit is found through the start context's controller and stored on the module if the module
 * implements `JrModule`; before `stop` it is cleared. `findDeploymentUnit` resolves only
 * controllers that implement `JrServiceController` and returns null for any other. A null result
 * is logged as an error but still stored.
 */
package org.zeroturnaround.javarebel.jboss7.base.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.base.JrModule;
import org.zeroturnaround.javarebel.jboss7.ejb.JrServiceController;

public class ModuleLoadServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(final ClassPool cp, final ClassLoader cl, final CtClass ctClass) throws Exception {
    cp.importPackage("org.jboss.as.server.deployment.DeploymentUnit");
    cp.importPackage("org.jboss.as.server.deployment.RootDeploymentUnitService");
    cp.importPackage("org.jboss.msc.service.ServiceController");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage(JrModule.class.getName());

    // One static logger serves all instances. It uses the same logger name as the EJB security
    // view rewrite.
    ctClass.addField(CtField.make("private static final Logger jrLog = LoggerFactory.getLogger(\"JBoss7-EJB\");", ctClass));
    ctClass.addMethod(CtMethod.make(
        "private Object findDeploymentUnit(ServiceController ctl) {" +
        "  if (ctl instanceof " + JrServiceController.class.getName() + ") {" +
        "    return ((" + JrServiceController.class.getName() + ") ctl).getDeploymentUnit();" +
        "  }" +
        "  return null;" +
        "}", ctClass));

    // `$1` is the first parameter of `start`, and its controller is passed to
    // `findDeploymentUnit`. The lookup runs before the `JrModule` check, so it also happens for
    // modules that are not `JrModule`.
    ctClass.getDeclaredMethod("start").insertAfter(
        "Object deploymentUnit = findDeploymentUnit($1.getController());" +
        "if (module instanceof JrModule) {" +
        "  if (deploymentUnit == null) {" +
        "    jrLog.error(\"Failed to find deployment unit for ModuleLoadService\");" +
        "  }" +
        "  ((JrModule) this.module).setDeploymentUnit(deploymentUnit);" +
        "}");

    // The unit is cleared before the original `stop` body runs, so `getDeploymentUnit` returns
    // null from that point on.
    ctClass.getDeclaredMethod("stop").insertBefore(
        "if (module instanceof JrModule) {" +
        "  ((JrModule) this.module).setDeploymentUnit(null);" +
        "}");
  }

}
