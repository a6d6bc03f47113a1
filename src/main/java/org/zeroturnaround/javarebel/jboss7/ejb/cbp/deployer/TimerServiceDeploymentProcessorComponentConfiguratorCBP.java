/*
 * Rewrites configure so that timer objects made for a component are registered with the reloader
 * as state cleaners for the deployment unit. This happens only when the reloader deems the
 * component class reloadable. Each install call registers its result, and each setTimerService
 * call registers its first argument. In both cases the original call runs first.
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

public class TimerServiceDeploymentProcessorComponentConfiguratorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // This import lets the replacement write ReloaderFactory without its package.
    cp.importPackage("org.zeroturnaround.javarebel");

    CtMethod configure = ctClass.getDeclaredMethod("configure");
    configure.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("install".equals(m.getMethodName())) {
          // $_ is the value returned by install. For a component class that is not reloadable, the
          // call runs with no registration.
          m.replace("$_ = $proceed($$);"
              + "if (ReloaderFactory.getInstance().isReloadableClass(configuration.getComponentClass())) {  "
              + JBoss7Reloader.class.getName() + ".registerStateCleaner(context.getDeploymentUnit(), configuration"
              + ".getComponentClass(), $_);" + "}");
        } else if ("setTimerService".equals(m.getMethodName())) {
          // Here the object registered is $1, the argument passed to setTimerService, rather than
          // the call's return value.
          m.replace("$_ = $proceed($$);"
              + "if (ReloaderFactory.getInstance().isReloadableClass(configuration.getComponentClass())) {  "
              + JBoss7Reloader.class.getName() + ".registerStateCleaner(context.getDeploymentUnit(), configuration"
              + ".getComponentClass(), $1);" + "}");
        }
      }
    });
  }
}
