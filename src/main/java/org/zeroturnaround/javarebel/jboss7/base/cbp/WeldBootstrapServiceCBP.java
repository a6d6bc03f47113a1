package org.zeroturnaround.javarebel.jboss7.base.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

/**
 * During a reload of the deployment, a bean archive id the container was not started with gives
 * the root archive's bean manager instead of an IllegalArgumentException.
 */
public class WeldBootstrapServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("getBeanManager", new CtClass[] { cp.get(String.class.getName()) }).instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Components re-described during a reload may carry an id that is not in the archive map
        // built at boot. The unit is found through the deployment module's class loader.
        if ("get".equals(m.getMethodName()) && "java.util.Map".equals(m.getClassName())) {
          m.replace("$_ = $proceed($$);" +
              "if ($_ == null && " + JBoss7Reloader.class.getName() + ".isReloadInProgress(" +
              JBoss7Reloader.class.getName() + ".getDeploymentUnit(deployment.getModule().getClassLoader()))) {" +
              "  $_ = rootBeanDeploymentArchive;" +
              "}");
        }
      }
    });
  }
}
