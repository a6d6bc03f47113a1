/*
 * Rewrites a service task class so that each call to dependentStarted inside it happens only when
 * the enclosing controller, cast to JrServiceController, approves through jrShouldStartDependency.
 * The check runs inside the class's run method if it declares one, and otherwise inside every
 * declared inform overload.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp.service;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jboss7.ejb.JBoss7VersionUtil;

public class ServiceControllerImplDependentStartedTaskCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    JBoss7VersionUtil.importEjbPluginPackages(cp);
    ExprEditor dependentStartedEditor = new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("dependentStarted".equals(m.getMethodName())) {
          // $0 is the target of the intercepted call and $proceed($$) repeats the original call
          // with its original arguments, so a false check simply skips that dependentStarted call.
          m.replace(
              "if (((JrServiceController)this$0).jrShouldStartDependency($0)) {" +
                  "  $_ = $proceed($$);" +
                  "}");
        }
      }
    };
    if (JavassistUtil.hasDeclaredMethod(ctClass, "run")) {
      ctClass.getDeclaredMethod("run").instrument(dependentStartedEditor);
    }
    else { // no run method, instrument the inform methods instead
      // Covers every declared inform overload, whatever its parameters.
      for (CtMethod method : ctClass.getDeclaredMethods("inform")) {
        method.instrument(dependentStartedEditor);
      }
    }
  }

}
