/*
 * Rewrites the deploy method of the patched class so that a later deploy of the same deployment
 * unit reuses the EEApplicationDescription already attached to that unit instead of building a new
 * one. A newly built description is given its unit through JrDeploymentUnitHolder. Deploy also
 * registers its argument's unit with JBoss7Reloader before anything else runs.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.JBoss7VersionUtil;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

public class ComponentAggregationProcessorCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    JBoss7VersionUtil.importEjbPluginPackages(cp);

    // Lets the injected source write EEApplicationDescription and Attachments without their
    // package names.
    cp.importPackage("org.jboss.as.ee.component");

    CtMethod deploy = ctClass.getDeclaredMethod("deploy");

    deploy.instrument(new ExprEditor() {

      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        if ("org.jboss.as.ee.component.EEApplicationDescription".equals(e.getClassName())) {
          // The original constructor runs through $proceed($$) only when the unit has nothing
          // under EE_APPLICATION_DESCRIPTION. Otherwise the attached instance becomes the value of
          // the new expression. The source refers to deploymentUnit, which is a local of deploy.
          e.replace("EEApplicationDescription appDescr = (EEApplicationDescription) deploymentUnit.getAttachment(Attachments.EE_APPLICATION_DESCRIPTION);"
              + "if (appDescr == null) {"
              + "  $_ = $proceed($$);"
              + "((JrDeploymentUnitHolder) $_).setDeploymentUnit(deploymentUnit);"
              + "} else {"
              + "  $_ = appDescr;"
              + "}");
        }
      }

    });

    // $1 is the first parameter of deploy, and its getDeploymentUnit() supplies the unit being
    // registered. insertBefore places this call ahead of the rewritten construction.
    deploy.insertBefore(JBoss7Reloader.class.getName() + ".register($1.getDeploymentUnit(), $1);");

  }

}
