/*
 * Lets a proxy factory reset its generation state before its proxy is rebuilt. The superclass gets
 * an empty `jrReinitialize` so the override's `super.jrReinitialize()` call compiles. The override
 * clears the method identifiers, sets the identifier count to 0, adds a public static `<clinit>`
 * to the current `classFile`, and clears `cachedMethods` only when that field is declared.
 */
package org.zeroturnaround.javarebel.jboss7.base.cbp.proxy;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * CBP for proxy factories.
 *
 * Enables regenerating the generated proxy on class reload.
 */
public class AbstractProxyFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.classfilewriter");

    CtClass superClass = ctClass.getSuperclass();

    // Without this stub, the `super.jrReinitialize()` call in the override below would not
    // compile.
    superClass.addMethod(CtNewMethod.make(
       "public void jrReinitialize() {}", superClass));

    // The clear call is spliced into the source only when the field exists; naming an undeclared
    // field would make compilation fail.
    boolean hasCachedMethods = false;
    try {
      // `getDeclaredField` throws `NotFoundException` when the field is absent, leaving the flag
      // false.
      ctClass.getDeclaredField("cachedMethods");
      hasCachedMethods = true;
    } catch (NotFoundException nfe) {}

    // Resets the identifier counter to 0 and adds a new public static <clinit> to
    // the fresh classFile.
    ctClass.addMethod(CtNewMethod.make(
       "public void jrReinitialize() {" +
         "  this.methodIdentifiers.clear();" +
         "  this.identifierCount = 0;" +
         "  this.staticConstructor = this.classFile.addMethod(AccessFlag.of(new int[] { AccessFlag.PUBLIC, AccessFlag.STATIC }), \"<clinit>\", \"V\", new String[0]);" +
         (hasCachedMethods ? "cachedMethods.clear();" : "") +
         "  super.jrReinitialize();}"
       , ctClass));
  }
}
