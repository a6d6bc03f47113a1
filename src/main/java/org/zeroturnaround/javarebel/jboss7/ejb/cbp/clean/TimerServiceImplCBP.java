/*
 * Makes the timer service implement JrStateCleaner by adding a clean() method that calls
 * suspendTimers when the class declares it.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp.clean;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jboss7.ejb.JrStateCleaner;

/**
 * CBP for class 'org.jboss.as.ejb3.timerservice.TimerServiceImpl'.
 */
public class TimerServiceImplCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrStateCleaner.class.getName()));

    // The method check keeps the generated source compilable on classes without suspendTimers; on
    // those classes clean() gets an empty body.
    ctClass.addMethod(CtMethod.make("public void clean() {  " +
    		(JavassistUtil.hasDeclaredMethod(ctClass, "suspendTimers") ? "suspendTimers();" : "") +
		"}", ctClass));
  }
}
