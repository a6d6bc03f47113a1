package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

/**
 * The cache dependency installer and the marshalling configuration service are installed once per
 * unit; when deploy runs again after the unit was deployed, both installs are skipped.
 */
public class CacheDependenciesProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("deploy").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // unit is deploy's local for the deployment unit
        if ("install".equals(m.getMethodName())) {
          m.replace("if (!" + JBoss7Reloader.class.getName() + ".isReload(unit)) {" +
                    "  $_ = $proceed($$);" +
                    "}");
        }
      }
    });
  }
}
