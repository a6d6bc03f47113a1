/*
 * Inside add, each contains call is replaced by the constant false, so the real contains method
 * never runs there and any branch guarded by its result takes the not-present path.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp.clean;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Disables the contains check in ServiceBasedNamingStore.add
 */
public class ServiceBasedNamingStoreCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    // Looking up by name alone picks one declared add method; any other overloads keep their
    // contains check.
    CtMethod add = ctClass.getDeclaredMethod("add");

    add.instrument(new ExprEditor() {
      @Override
      public void edit( MethodCall m) throws CannotCompileException {
        if ("contains".equals(m.getMethodName())) {
          // disable check
          m.replace(" $_ = false;");
        }
      }
    });
  }
}
