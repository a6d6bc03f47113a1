package org.zeroturnaround.javarebel.jboss7.base.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * A service that a reload stops without its start having produced a value does not hand null to
 * its destroyer.
 */
public class FunctionalServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // start sets value, stop destroys it and sets it back to null.
    ctClass.getDeclaredMethod("stop").insertBefore("if (value == null) return;");
  }
}
