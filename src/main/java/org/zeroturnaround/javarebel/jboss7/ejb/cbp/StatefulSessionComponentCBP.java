/*
 * Patches a stateful session component class so that its start-up method returns early once a
 * cache exists, and its teardown method does nothing, so the existing cache is kept.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class StatefulSessionComponentCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(final ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {

    // disable recreating factory when component is started
    if (JavassistUtil.hasDeclaredField(ctClass, "cacheFactory")) {
      // Uses start when the class declares it and otherwise assumes init; if neither is declared,
      // getDeclaredMethod throws and process fails.
      final String methodName = JavassistUtil.hasDeclaredMethod(ctClass, "start") ? "start" : "init";
      final CtMethod method = ctClass.getDeclaredMethod(methodName);
      method.insertBefore("if (cache != null) {  return;}");
    }

    // When stop is absent, done is emptied instead, so one teardown method is neutralised.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "stop")) {
      ctClass.getDeclaredMethod("stop").setBody("{}");
    } else {
      ctClass.getDeclaredMethod("done").setBody("{}");
    }
  }
}
