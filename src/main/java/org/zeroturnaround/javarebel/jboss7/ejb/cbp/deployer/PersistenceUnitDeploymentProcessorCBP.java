/*
 * Rewrites two methods so that a reload finds nothing to set up again. In addPuService, each
 * getPersistenceUnits call yields a new empty ArrayList while the unit reloads, so the caller sees
 * no units. In handleWarDeployment, getMergedJBossWebMetaData yields null while reloading. Outside
 * reload, both calls proceed unchanged.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp.deployer;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

/**
 * On reload, persistence units and merged web metadata are hidden so persistence units aren't set up again.
 */
public class PersistenceUnitDeploymentProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(final ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // This import lets the replacement write ArrayList without its package.
    cp.importPackage("java.util");

    CtMethod addPuService = ctClass.getDeclaredMethod("addPuService");
    addPuService.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getPersistenceUnits".equals(m.getMethodName())) {
          // A fresh list is created on each reload call, so no list instance is shared between
          // calls. The replacement relies on deploymentUnit resolving inside addPuService.
          m.replace("{" + "  if (!" + JBoss7Reloader.class.getName() + ".isReload(deploymentUnit)) "
              + "    $_ = $proceed($$);" + "  else " + "    $_ = new ArrayList();" + "}");
        }
      }
    });

    CtMethod handleWarDeployment = ctClass.getDeclaredMethod("handleWarDeployment");
    handleWarDeployment.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getMergedJBossWebMetaData".equals(m.getMethodName())) {
          // As above, the replacement needs deploymentUnit to resolve, here inside
          // handleWarDeployment. The call's value becomes null only during reload.
          m.replace("{" + "  if (!" + JBoss7Reloader.class.getName() + ".isReload(deploymentUnit)) "
              + "    $_ = $proceed($$);" + "  else " + "    $_ = null;" + "}");
        }
      }
    });
  }
}
