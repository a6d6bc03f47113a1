/*
 * Lets a subclass factory regenerate its subclass by adding a `jrReinitialize` that empties
 * `overriddenMethods` and `interfaces` before calling `super.jrReinitialize()`. The superclass
 * gets an empty version first so that super call compiles.
 */
package org.zeroturnaround.javarebel.jboss7.base.cbp.proxy;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AbstractSubclassFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    // Clears the overridden methods and interfaces so the subclass can be regenerated
    CtClass superClass = ctClass.getSuperclass();
    // Without this stub, the `super.jrReinitialize()` call added to `ctClass` below would not
    // compile.
    superClass.addMethod(CtNewMethod.make(
       "public void jrReinitialize() {}", superClass));

    ctClass.addMethod(CtNewMethod.make(
       "public void jrReinitialize() {" +
         "  overriddenMethods.clear();" +
         "  interfaces.clear();" +
         "  super.jrReinitialize();}"
       , ctClass));
  }
}
