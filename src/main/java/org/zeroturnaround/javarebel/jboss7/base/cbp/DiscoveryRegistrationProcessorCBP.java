/*
 * Wraps each install call in deploy so that it runs only when
 * JBoss7Reloader.isReload(deploymentUnit) is false. During a reload the call is skipped and its
 * result is left at the default value.
 */
package org.zeroturnaround.javarebel.jboss7.base.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

public class DiscoveryRegistrationProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("deploy").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Matches on the method name alone, so every install call in deploy is wrapped, whatever
        // its receiver; deploymentUnit must resolve by name within deploy.
        if ("install".equals(m.getMethodName())) {
          m.replace("if (!" + JBoss7Reloader.class.getName() + ".isReload(deploymentUnit)) {" +
                    "  $_ = $proceed($$);" +
                    "}");
        }
      }
    });

  }
}
