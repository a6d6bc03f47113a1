/*
 * Makes inject return early, changing nothing, when the value it receives is the same object
 * already held by this.value.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class RetainingInjectorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The comparison uses identity, not equals, and a null this.value always falls through to the
    // original body.
    ctClass.getDeclaredMethod("inject").insertBefore(""
        + "if (this.value != null && value == this.value.getValue()) {"
        + "  return;"
        + "}");
  }
}
