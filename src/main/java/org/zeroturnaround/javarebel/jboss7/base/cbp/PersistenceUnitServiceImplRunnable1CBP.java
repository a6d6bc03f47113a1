/*
 * Rewrites `run` so that the second `setTempClassLoaderFactory` call, counted in the order the
 * editor visits calls, is removed, and every other call to it is kept.
 */
package org.zeroturnaround.javarebel.jboss7.base.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class PersistenceUnitServiceImplRunnable1CBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("run").instrument(new ExprEditor() {
      // Counts matching calls as the editor visits them. A new editor is created on each `process`
      // call, so the count starts at zero for every class processed.
      int amount = 0;
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("setTempClassLoaderFactory".equals(m.getMethodName())) {
          // The first call is seen with `amount` at 0 and kept. The second is seen at 1 and
          // replaced by an empty statement, which removes it.
          if (amount == 1) {
            // drop the second setTempClassLoaderFactory call
            m.replace("");
          }
          amount ++;
        }
      }
    });
  }
}
