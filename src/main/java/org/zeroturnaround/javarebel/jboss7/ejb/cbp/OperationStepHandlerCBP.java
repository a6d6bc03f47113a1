/*
 * Adds echo logging around calls inside execute. After each nested execute call it logs the first
 * argument's toString, and it logs before and after each await call. Messages go to the JBoss7-EJB
 * logger through LoggerFactory, which resolves via the org.zeroturnaround.javarebel package
 * import.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class OperationStepHandlerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * This is a source snippet, not a logger. It is pasted into the generated code and compiled
   * there.
   */
  private static final String JR_LOG = "LoggerFactory.getLogger(\"JBoss7-EJB\")";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    
    CtMethod execute = ctClass.getDeclaredMethod("execute");
    execute.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("execute".equals(m.getMethodName())) {
          // Logging comes after $proceed, so an execute call that throws produces no message. A
          // null first argument makes $1.toString() throw NullPointerException.
          m.replace("{"
              + "  $_ = $proceed($$);"
              + JR_LOG + ".infoEcho(\"Executing ParallelBootTask in getRuntimeStep \" + $1.toString());"
              + "}");
        } else if ("await".equals(m.getMethodName())) {
          // The first message prints before blocking. If await never returns, the "calling" line
          // is the last one logged.
          m.replace(
              JR_LOG + ".infoEcho(\"calling preparedLatch await in getRuntimeStep method \");"
              + "$_ = $proceed($$);"
              + JR_LOG + ".infoEcho(\"finished calling preparedLatch await in getRuntimeStep method \");"
              );
        }
      }
    });
  }
}
