/*
 * In `getDetypedStackTraceElement`, each `getFileName` result that is null is replaced by the
 * string "unknown", and non-null file names are left as they are.
 */
package org.zeroturnaround.javarebel.jboss7.base.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class PlatformMBeanUtilCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("getDetypedStackTraceElement").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getFileName".equals(m.getMethodName())) {
          // `$_` holds the call's result. For example, a stack frame without source file
          // information yields null from `getFileName`, and "unknown" is used in its place.
          m.replace("$_ = $proceed($$); if ($_ == null) $_ = \"unknown\";");
        }
      }
    });
  }
}
