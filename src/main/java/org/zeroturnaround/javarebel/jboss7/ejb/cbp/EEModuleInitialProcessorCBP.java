/*
 * Each EEModuleDescription constructed in deploy is given its deployment unit and registered with
 * JBoss7Reloader as a state cleaner for that unit.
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

public class EEModuleInitialProcessorCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    JBoss7VersionUtil.importEjbPluginPackages(cp);
    cp.importPackage("org.jboss.invocation");

    CtMethod deploy = ctClass.getDeclaredMethod("deploy");

    deploy.instrument(new ExprEditor() {

      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        if ("org.jboss.as.ee.component.EEModuleDescription".equals(e.getClassName())) {
          // The new object is cast to both JrDeploymentUnitHolder and JrStateCleaner. If
          // EEModuleDescription did not implement both, deploy would throw ClassCastException.
          // deploymentUnit is a local of deploy.
          e.replace("$_ = $proceed($$);"
              + "((JrDeploymentUnitHolder) $_).setDeploymentUnit(deploymentUnit);" +
              JBoss7Reloader.class.getName() + ".registerStateCleaner(deploymentUnit, (JrStateCleaner) $_);");
        }
      }

    });

  }

}
