/*
 * Adds logging to the boot step handler and wraps its execute method in an error-reporting shell.
 * Nested execute and await calls and the entry to getRuntimeStep are instrumented first. Then
 * execute is copied to __execute and its body is replaced with a call to that copy that logs and
 * rethrows failures. This order matters: the copy carries the logging edits, and the body is
 * replaced only after copying.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ParallelBootOperationStepHandlerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Pasted as source into the generated code, where it resolves through the
   * org.zeroturnaround.javarebel import.
   */
  private static final String JR_LOG = "LoggerFactory.getLogger(\"JBoss7-EJB\")";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    // This import lets OperationFailedException in the new execute body resolve by its simple
    // name.
    cp.importPackage("org.jboss.as.controller");

    CtMethod execute = ctClass.getDeclaredMethod("execute");
    execute.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("execute".equals(m.getMethodName())) {
          m.replace("{"
              + "$_ = $proceed($$);"
              + JR_LOG + ".infoEcho(\"Executing ParallelBootTask \" + $1.toString());"
              + "}");
        } else if ("await".equals(m.getMethodName())) {
          m.replace(
              JR_LOG + ".infoEcho(\"calling preparedLatch await in execute method\");"
              + "$_ = $proceed($$);"
              + JR_LOG + ".infoEcho(\"finished calling preparedLatch await in execute method \");");
        }
      }
    });

    CtMethod getRuntimeStep = ctClass.getDeclaredMethod("getRuntimeStep");
    // Logs the first argument on entry. A null first argument would throw before the original body
    // runs.
    getRuntimeStep.insertBefore(JR_LOG + ".infoEcho($1.toString());");

    // CtNewMethod.copy takes the body as it stands now, including the edits above. null means no
    // class-name mapping is applied.
    CtMethod copy = CtNewMethod.copy(execute, "__" + execute.getName(), ctClass, null);
    ctClass.addMethod(copy);
    // start is cleared on normal return and in each catch, and finally logs a fresh
    // RuntimeException only while it is still set. A NullPointerException is logged under the
    // Runtime message and rethrown unchanged. An Error reaches the Throwable branch and is
    // rethrown wrapped in RuntimeException.
    execute.setBody("{ "
        + "  boolean start = true;"
        + "  try {"
        + "    __" + execute.getName() + "($$);"
        + "    start = false;"
        + "  } catch(RuntimeException e) {"
        + "    " + JR_LOG + ".error(\"We got a problem at Runtime: \" + $0, e);"
        + "    start = false;"
        + "    throw e;"
        + "  } catch(OperationFailedException oe) {"
        + "    " + JR_LOG + ".error(\"We got a problem at Operation: \" + $0, oe);"
        + "    start = false;"
        + "    throw oe;"
        + "  } catch(Throwable t) {"
        + "    " + JR_LOG + ".error(\"We got a problem at Throwable: \" + $0, t);"
        + "    start = false;"
        + "    throw new RuntimeException(t);"
        + "  } finally {"
        + "    if (start)"
        + "      " + JR_LOG + ".error(\"We got a problem at: \" + $0, new RuntimeException());"
        + "  }"
        + "}");
  }
}
