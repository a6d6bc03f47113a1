/*
 * Hooks the start method of the stateful session component create service. Right after its install
 * call, a state cleaner is registered with the reloader, but only for reloadable component
 * classes. Classes that do not declare start are left unchanged, and an info message is logged.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

public class StatefulSessionComponentCreateServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(final ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    // Lets the injected snippet refer to ReloaderFactory without its package name.
    cp.importPackage("org.zeroturnaround.javarebel");

    try {
      final CtMethod startMethod = ctClass.getDeclaredMethod("start");

      startMethod.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if ("install".equals(m.getMethodName())) {
            // $proceed runs the original install and stores its result in $_, which the snippet
            // passes on to registerStateCleaner along with the deployment unit value and the
            // component class.
            m.replace("$_ = $proceed($$);" +
              "if (ReloaderFactory.getInstance().isReloadableClass(getComponentClass())) {  " +
              JBoss7Reloader.class.getName() + ".registerStateCleaner(getDeploymentUnitInjector().getValue(), getComponentClass(), $_);}");
          }
        }
      });
    } catch (NotFoundException e) {
      LoggerFactory.getLogger("JBoss7-EJB").info("Older JBoss, StatefulSessionComponentCreateServiceCBP skipped");
    }
  }
}
