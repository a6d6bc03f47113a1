/*
 * Adds a wrapper method __callTimeout next to callTimeout and redirects the callTimeout calls made
 * inside run to that wrapper. Classes that lack the one-argument TimerImpl overload are returned
 * untouched.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Routes run() through a callTimeout wrapper that only rethrows
 * failures while the timer is still active.
 */
public class TimerTaskCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(final ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    CtMethod callTimeout = null;
    
    // accept only callTimeout(TimerImpl timer)
    try {
      callTimeout = JavassistUtil.getDeclaredMethodByDescriptor(ctClass, "callTimeout", "(Lorg/jboss/as/ejb3/timerservice/TimerImpl;)");
    } catch (NotFoundException e) {
      // Without that overload nothing is added, so run keeps calling callTimeout directly.
      return;
    }
    // The copy keeps the parameter list and return type, so $$ and $1 in the new body refer to the
    // TimerImpl argument.
    final CtMethod copyMethod = CtNewMethod.copy(callTimeout, "__callTimeout", ctClass, null);
    ctClass.addMethod(copyMethod);

    // Example: callTimeout throws while $1.isActive() returns false, so the exception is discarded
    // and run continues; if the timer is still active, the same exception is rethrown.
    copyMethod.setBody("{" +
        "  try {" +
        "    callTimeout($$);" + 
        "  }" + 
        "  catch (Exception e) {" + 
        "    if ($1.isActive())" + 
        "      throw e;" + 
        "  }" + 
        "}");

    ctClass.getDeclaredMethod("run").instrument(new ExprEditor() {
      @Override
      public void edit( MethodCall m) throws CannotCompileException {
        if ("callTimeout".equals(m.getMethodName())) {
          // Every callTimeout call in run is matched by name and sent to the wrapper with the same
          // arguments.
          m.replace("__callTimeout($$);");
        }
      }
    });
  }
}
