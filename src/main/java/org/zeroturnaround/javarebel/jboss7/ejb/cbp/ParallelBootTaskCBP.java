/*
 * Gives the task a controllingThread field that records the thread which constructed it. Also adds
 * a toString showing the subsystem, that thread's name and the transaction control, plus log lines
 * at the start and end of run.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ParallelBootTaskCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final String JR_LOG = "LoggerFactory.getLogger(\"JBoss7-EJB\")";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    // The final field is added and assigned after the leaf constructors only when it is not
    // already declared. This avoids adding a duplicate field.
    if (!JavassistUtil.hasDeclaredField(ctClass, "controllingThread")) {
      ctClass.addField(CtField.make("private final Thread controllingThread;", ctClass));
      CBPs.process(cp, ctClass).insertAfterLeafCtors("controllingThread = Thread.currentThread();");
    }

    // toString calls controllingThread.getName(), so it depends on the field having been set.
    // subsystemName and transactionControl must be fields of the processed class.
    ctClass.addMethod(CtNewMethod.make(""
        + "public String toString() { "
        + "  return \"subsystemName=\"+subsystemName+\", controllingThread=\"+controllingThread.getName()"
        + "+\" transactionControl=\"+transactionControl;"
        + " }", ctClass));

    ctClass.getDeclaredMethod("run").insertBefore(JR_LOG + ".infoEcho(\"Started running of \" + this);");
    // Javassist's insertAfter without the finally flag runs only on normal return, so a run that
    // throws logs no "Ended" line.
    ctClass.getDeclaredMethod("run").insertAfter(JR_LOG + ".infoEcho(\"Ended running of \" + this);");
  }
}
