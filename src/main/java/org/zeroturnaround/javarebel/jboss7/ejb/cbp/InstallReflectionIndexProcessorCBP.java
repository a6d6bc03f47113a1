/*
 * Rewrites the deploy method of the processed class so that each DeploymentClassIndex it
 * constructs is handed the deployment unit in scope. The EJB plugin packages are imported into the
 * class pool first, because the injected source names its cast type without a package.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.JBoss7VersionUtil;

public class InstallReflectionIndexProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // This import runs before instrument because the replacement source below names
    // JrDeploymentUnitHolder unqualified, and Javassist resolves such names against the pool's
    // imports when it compiles.
    JBoss7VersionUtil.importEjbPluginPackages(cp);

    CtMethod deploy = ctClass.getDeclaredMethod("deploy");
    deploy.instrument(new ExprEditor() {

      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        if ("org.jboss.as.server.deployment.reflect.DeploymentClassIndex".equals(e.getClassName())) {
          // $proceed($$) builds the index exactly as before. The cast requires the created object
          // to implement JrDeploymentUnitHolder, and deploymentUnit must be a name visible at that
          // point inside deploy.
          e.replace("$_ = $proceed($$);" +
                    "((JrDeploymentUnitHolder) $_).setDeploymentUnit(deploymentUnit);");

        }
      }
    });
  }
}
