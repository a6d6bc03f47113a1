/*
 * Adds a toString that shows the three latches, and logs the transaction control's progress: the
 * end of operationFailed, calls made inside operationPrepared, and operationCompleted. Each
 * message concatenates this, so it prints the latch states through the added toString. The added
 * source reads signalled, response, preparedLatch, committedLatch and completeLatch, which the
 * processed class must declare.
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

public class ParallelBootTransactionControlCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final String JR_LOG = "LoggerFactory.getLogger(\"JBoss7-EJB\")";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    // Each latch is concatenated using its own toString, and a null latch prints as "null".
    ctClass.addMethod(CtNewMethod.make("public String toString() { " 
          + " return \"preparedLatch=\"+preparedLatch+\", committedLatch=\"+committedLatch"
          + "+\", completeLatch=\"+completeLatch; }", ctClass));

    CtMethod operationFailed = ctClass.getDeclaredMethod("operationFailed");
    // Runs after the body on normal return. It logs only if signalled is still false at that
    // point, and includes response in the message.
    operationFailed.insertAfter("if (!signalled) {"
              + JR_LOG + ".infoEcho(\"operationFailed on ParallelBootTransactionControl\" + this + \", \" +  response);"
              + "}");

    CtMethod operationPrepared = ctClass.getDeclaredMethod("operationPrepared");
    operationPrepared.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("countDown".equals(m.getMethodName())) {
          // Logged after countDown returns, so the message marks that the prepared signal has been
          // given.
          m.replace("$_ = $proceed($$);"
              + JR_LOG + ".infoEcho(\"operationPrepared called on ParallelBootTransactionControl \" + this );");
        } else if ("await".equals(m.getMethodName())) {
          // The "ended" line appears only once await returns. While await blocks, the "called"
          // line is the last one logged.
          m.replace("$_ = $proceed($$);"
              + JR_LOG + ".infoEcho(\"operationPrepared ended on ParallelBootTransactionControl \" + this );");
        } else if ("transactionInterrupted".equals(m.getMethodName())) {
          // Any transactionInterrupted call inside operationPrepared is followed by the ERROR
          // message.
          m.replace("$_ = $proceed($$);"
              + JR_LOG + ".infoEcho(\"operationPrepared ended with an ERROR on ParallelBootTransactionControl \" + this );");
        }
      }
    });

    CtMethod operationCompleted = ctClass.getDeclaredMethod("operationCompleted");
    // Logs the first argument of operationCompleted together with this.
    operationCompleted.insertAfter(JR_LOG + ".infoEcho(\"operationCompleted on ParallelBootTransactionControl \" + this + \", \" +  $1);");
  }
}
