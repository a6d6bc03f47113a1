/*
 * Rewrites the deploy method with Javassist so that repeated deploys of one deployment unit reuse
 * the EE application description and component registry already attached to that unit. Each
 * constructor call for those two types is replaced by a lookup of the matching attachment, and the
 * original constructor runs only when the lookup finds nothing. While the unit reloads, install
 * calls are skipped. Before any of this, deploy registers its unit and first argument with the
 * reloader.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp.deployer;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.JBoss7VersionUtil;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

/**
 * Ensures that app description and component registry are only added once
 * during EAR deploy.
 */
public class ComponentAggregationProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(final ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Short names in the replacement source, such as JrDeploymentUnitHolder and Attachments,
    // resolve only through the imports added to the pool here and on the next line.
    JBoss7VersionUtil.importEjbPluginPackages(cp);

    cp.importPackage("org.jboss.as.ee.component");

    CtMethod deploy = ctClass.getDeclaredMethod("deploy");
    deploy.instrument(new ExprEditor() {

      public void edit(NewExpr e) throws CannotCompileException {
        // The replacement reads deploymentUnit, so it compiles only where that name resolves
        // inside deploy. A freshly built description is cast to JrDeploymentUnitHolder, so the
        // runtime type must implement it or the cast throws.
        if ("org.jboss.as.ee.component.EEApplicationDescription".equals(e.getClassName())) {
          e.replace("EEApplicationDescription appDescr = (EEApplicationDescription) deploymentUnit"
              + ".getAttachment(Attachments.EE_APPLICATION_DESCRIPTION);" + "if (appDescr == null) {" + "  $_ = $proceed($$);"
              + "  ((JrDeploymentUnitHolder) $_).setDeploymentUnit(deploymentUnit);} else {" + "  $_ = appDescr;" + "}");
        } else if ("org.jboss.as.ee.component.ComponentRegistry".equals(e.getClassName())) {
          // Same pattern as above but without the holder step: a registry already attached to the
          // unit is returned as the expression's value, and a new one is built only on the first
          // deploy.
          e.replace("ComponentRegistry compReg = (ComponentRegistry) deploymentUnit"
              + ".getAttachment(Attachments.COMPONENT_REGISTRY);" + "if (compReg == null) {" + "  $_ = $proceed($$);} else {"
              + "  $_ = compReg;" + "}");
        }
      }

      public void edit(MethodCall m) throws CannotCompileException {
        if ("install".equals(m.getMethodName())) {
          // Matching is by method name only, so every call named install inside deploy gets this
          // guard. Calls that are not install are left as they are.
          m.replace("{" + "  if (!" + JBoss7Reloader.class.getName() + ".isReload(deploymentUnit)) " + "    $_ = $proceed($$);"
              + "}");
        }
      }
    });
    // $1 is deploy's first parameter. The inserted call runs at method entry, before any of the
    // rewritten expressions.
    deploy.insertBefore(JBoss7Reloader.class.getName() + ".register($1.getDeploymentUnit(), $1);");
  }
}
