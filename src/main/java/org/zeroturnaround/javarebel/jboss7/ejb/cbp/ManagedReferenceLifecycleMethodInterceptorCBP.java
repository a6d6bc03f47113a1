/*
 * Routes every call named invoke in processInvocation through an added jrInvoke method. jrInvoke
 * calls Method.invoke unchanged, but it logs an IllegalArgumentException with the method name and
 * the target's identity string before rethrowing it. Other exceptions pass through without
 * logging.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ManagedReferenceLifecycleMethodInterceptorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.reflect");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    
    // jrInvoke is added before instrumenting because the replacement source calls it by name.
    // MiscUtil resolves through the integration util package imported above.
    ctClass.addMethod(CtMethod.make(""
        + "public Object jrInvoke(Method method, Object target, Object[] args) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {"
        + "  try {"
        + "    return $1.invoke($2,$3);"
        + "  } catch (IllegalArgumentException e) {"
        + "    " + LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss7-EJB" + "\")"
        + ".error(\"Problem when invoking \" + $1.getName() + \" on \" + MiscUtil.identityToString($2), e);" +
        "    throw e;" +
        "  }" +
        "}", ctClass));
    
    CtMethod processInvocation = ctClass.getDeclaredMethod("processInvocation");
    processInvocation.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // The match is by method name only. $0 is the call's receiver, passed to jrInvoke as the
        // Method, and $1 and $2 become the target and the argument array.
        if ("invoke".equals(m.getMethodName())) {
          m.replace("$_ = jrInvoke($0, $1, $2);");
        }
      }
    });
  }
}
