/*
 * Rewrites deploy so that each deployment unit keeps one ModuleDeployment across repeated deploys.
 * The first construction stores the new object under a static attachment key that is added to the
 * processor class. Later constructions return the stored object instead, after copying the entries
 * of the local deploymentInformationMap into its EJB map. During reload, the stored object also
 * gets cleanup and setReloaded calls, which are hooks added to ModuleDeployment. The result of
 * each install call is registered with the reloader as a state cleaner for the unit.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp.deployer;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

/**
 * Keeps a single ModuleDeployment per deployment unit and merges new EJB
 * deployment information into it.
 */
public class DeploymentRepositoryProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * A source-code fragment rather than a logger: this expression text is spliced into the
   * generated code and evaluated there each time it traces.
   */
  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss7-EJB"
      + "-DeploymentRepositoryProcessorCBP\")";

  public void process(final ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.jboss.as.ejb3.deployment");
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.jboss.msc.service");
    cp.importPackage("org.zeroturnaround.javarebel.jboss7.ejb");

    // Being static, the key is shared by every deploy call on this class, and the replacement
    // refers to it by simple name.
    CtField field = CtField.make(
        "public static final AttachmentKey JR_MODULE_DEPLOYMENT = AttachmentKey.create(ModuleDeployment.class);", ctClass);
    ctClass.addField(field);

    CtClass moduleDeploymentClass = cp.get("org.jboss.as.ejb3.deployment.ModuleDeployment");
    // Both added methods have empty bodies, so the calls made to them in the replacement compile
    // and, with these bodies, do nothing.
    moduleDeploymentClass.addMethod(CtMethod.make("public void cleanup() {}", moduleDeploymentClass));
    moduleDeploymentClass.addMethod(CtMethod.make("public void setReloaded() {}", moduleDeploymentClass));

    CtMethod deploy = ctClass.getDeclaredMethod("deploy");
    deploy.instrument(new ExprEditor() {
      public void edit(NewExpr e) throws CannotCompileException {
        if ("org.jboss.as.ejb3.deployment.ModuleDeployment".equals(e.getClassName())) {
          // Example: on the first deploy the attachment is null, so a new object is built and
          // attached. On a later deploy with the map {"A" to x}, the code puts A into the old
          // object's EJB map, overwriting any earlier A and keeping keys that are absent from the
          // new map. If the unit is reloading, the map size of 1 triggers cleanup, and then
          // setReloaded runs. An empty map during reload triggers only setReloaded.
          e.replace("ModuleDeployment oldDepl = (ModuleDeployment) deploymentUnit.getAttachment(JR_MODULE_DEPLOYMENT);"
              + "if (oldDepl == null) {" + "  $_ = $proceed($$);" + "  deploymentUnit.putAttachment(JR_MODULE_DEPLOYMENT, $_);"
              + "} else {"
              // merge the new EJB deployment information into the existing ModuleDeployment
              + "  Iterator it = deploymentInformationMap.keySet().iterator();"
              + "  while (it.hasNext()) {"
              + "    String key = (String) it.next();"
              + "    EjbDeploymentInformation value = (EjbDeploymentInformation) deploymentInformationMap.get(key);"
              + "    oldDepl.getEjbs().put(key, value);"
              + "  }"
              + "  if ("
              + JBoss7Reloader.class.getName()
              + ".isReload(deploymentUnit)) {"
              + "    if (deploymentInformationMap.size() > 0)"
              + "      oldDepl.cleanup();"
              + "    oldDepl.setReloaded();"
              + "  }"
              + "  $_ = oldDepl;  "
              + LOG + ".trace(\"replaced ModuleDeployment {}\", MiscUtil.identityToString(oldDepl));" + "}");
        }
      }

      public void edit(MethodCall m) throws CannotCompileException {
        if ("install".equals(m.getMethodName())) {
          // The original install still runs first. Its return value, $_, is what gets registered,
          // together with the unit taken from phaseContext.
          m.replace("$_ = $proceed($$);" + JBoss7Reloader.class.getName()
              + ".registerStateCleaner(phaseContext.getDeploymentUnit(), $_);");
        }
      }
    });
  }
}
