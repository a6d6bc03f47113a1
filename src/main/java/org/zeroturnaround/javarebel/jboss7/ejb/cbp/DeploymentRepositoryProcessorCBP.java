/*
 * Keeps a single ModuleDeployment per deployment unit across repeated deploys. The first instance
 * built is stored under a new attachment key. Later deploys merge their EJB deployment information
 * into that stored instance instead of returning a new one. An empty cleanup() is added to
 * ModuleDeployment so the injected code can call it.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class DeploymentRepositoryProcessorCBP extends JavassistClassBytecodeProcessor {
  /**
   * Java source text for a logger lookup, spliced into the injected code below.
   */
  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss7-EJB" + "-DeploymentRepositoryProcessorCBP\")";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.jboss.as.ejb3.deployment");
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("java.util");

    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // A static key, created when the patched class initializes, under which the first
    // ModuleDeployment of a unit is kept.
    ctClass.addField(CtField.make("public static final AttachmentKey JR_MODULE_DEPLOYMENT = AttachmentKey.create(ModuleDeployment.class);", ctClass));

    CtClass moduleDeploymentClass = cp.get("org.jboss.as.ejb3.deployment.ModuleDeployment");
    // This must be added before deploy is instrumented, because the replacement source calls
    // oldDepl.cleanup() and would not compile without it. The body is empty.
    moduleDeploymentClass.addMethod(CtMethod.make("public void cleanup() {}", moduleDeploymentClass));

    CtMethod deploy = ctClass.getDeclaredMethod("deploy");

    deploy.instrument(new ExprEditor() {

      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        if ("org.jboss.as.ejb3.deployment.ModuleDeployment".equals(e.getClassName())) {
          // On a later deploy, each entry of the local deploymentInformationMap is put into the
          // stored getEjbs() map. Matching names are overwritten and other old entries stay. For
          // example, old {A, B} merged with new {B', C} gives {A, B', C}. cleanup() is called, and
          // the stored object is then returned in place of the new one.
          e.replace("ModuleDeployment oldDepl = (ModuleDeployment) deploymentUnit.getAttachment(JR_MODULE_DEPLOYMENT);"
              + "if (oldDepl == null) {"
              + "  $_ = $proceed($$);"
              + "  deploymentUnit.putAttachment(JR_MODULE_DEPLOYMENT, $_);"
              + "} else {"
              + "  Iterator it = deploymentInformationMap.keySet().iterator();"
              + "  while (it.hasNext()) {"
              + "    String key = (String) it.next();"
              + "    EjbDeploymentInformation value = (EjbDeploymentInformation) deploymentInformationMap.get(key);"
              + "    oldDepl.getEjbs().put(key, value);"
              + "  }"
              + "  oldDepl.cleanup();"
              + "  $_ = oldDepl;"
              + "  if (" + LOG + ".isTraceEnabled())" + LOG + ".trace(\"replaced ModuleDeployment\");"
              + "}");
        }
      }

    });


  }

}
