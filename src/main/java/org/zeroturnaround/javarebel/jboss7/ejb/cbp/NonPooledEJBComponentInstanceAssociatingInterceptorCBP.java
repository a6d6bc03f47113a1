/*
 * Wraps each createInstance call in processInvocation between MonitorUtil.enter and
 * MonitorUtil.exit. The key is derived from the identity of the object the call is made on.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class NonPooledEJBComponentInstanceAssociatingInterceptorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    
    CtMethod processInvocation = ctClass.getDeclaredMethod("processInvocation");
    processInvocation.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // The key is "once-" plus MiscUtil.identityToString of the receiver, so calls on different
        // receivers use different keys. exit sits in finally, so it runs even when createInstance
        // throws.
        if ("createInstance".equals(m.getMethodName())) {
          m.replace("String key = \"once-\"+MiscUtil.identityToString($0);" +
          		"try {" +
          		"  MonitorUtil.enter(key);" +
          		"  $_ = $proceed($$);" +
          		"} finally {" +
          		"  MonitorUtil.exit(key);" +
          		"}");
        }
      }
    });
  }
}
