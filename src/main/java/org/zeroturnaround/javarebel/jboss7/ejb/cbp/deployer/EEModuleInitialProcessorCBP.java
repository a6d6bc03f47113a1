/*
 * Rewrites deploy so that each EEModuleDescription it constructs is bound to its deployment unit.
 * After the original constructor runs, the new object is cast to JrDeploymentUnitHolder and given
 * deploymentUnit, and it is then registered with the reloader as a state cleaner for that unit.
 * Every construction still proceeds; nothing is reused here.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp.deployer;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.JBoss7VersionUtil;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

public class EEModuleInitialProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(final ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    JBoss7VersionUtil.importEjbPluginPackages(cp);
    cp.importPackage("org.jboss.invocation");

    CtMethod deploy = ctClass.getDeclaredMethod("deploy");
    deploy.instrument(new ExprEditor() {
      public void edit(NewExpr e) throws CannotCompileException {
        if ("org.jboss.as.ee.component.EEModuleDescription".equals(e.getClassName())) {
          // The cast throws at run time if the constructed description does not implement
          // JrDeploymentUnitHolder.
          e.replace("$_ = $proceed($$);"
          // store the deployment unit on the new module description
              + "((JrDeploymentUnitHolder) $_).setDeploymentUnit(deploymentUnit);"
          // register the module description for state cleanup
              + JBoss7Reloader.class.getName() + ".registerStateCleaner(deploymentUnit, $_);");
        }
      }
    });
  }
}
