/*
 * Rewrites the loaded class's processInvocation method so that each call to a method named discard
 * inside it is removed, while the rest of the invocation path runs as before.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class StatefulComponentInstanceInterceptorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(final ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    // getDeclaredMethod throws NotFoundException when processInvocation is not declared, and
    // process passes that exception on.
    CtMethod processInvocation = ctClass.getDeclaredMethod("processInvocation");
    
    processInvocation.instrument(new ExprEditor() {
      @Override
      public void edit( MethodCall m) throws CannotCompileException {
        // Matching is by name only, so every discard call in processInvocation is dropped,
        // whatever its receiver or overload.
        if ("discard".equals(m.getMethodName())) {
          m.replace("");
        }
      }
    });
  }
  
}
