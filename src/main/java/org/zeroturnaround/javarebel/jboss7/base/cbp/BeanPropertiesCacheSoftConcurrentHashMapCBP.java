/*
 * Patches a cache class that declares clear so that, once clear is called with a class loader,
 * each put* call whose first argument is a Class from that loader returns null and stores nothing.
 * A weak identity map remembers cleared loaders without keeping them reachable, and comparisons
 * use identity rather than equals.
 */
package org.zeroturnaround.javarebel.jboss7.base.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class BeanPropertiesCacheSoftConcurrentHashMapCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    // importPackage also accepts a single fully qualified class name.
    cp.importPackage("org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap");

    // Without clear there is no hook to record loaders, so the class is left unchanged.
    if(JavassistUtil.hasDeclaredMethod(ctClass, "clear"))
    disableForClearedClassLoaders(ctClass);
  }

  // once a class loader has been cleared, put* calls for its classes are skipped
  private void disableForClearedClassLoaders(CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.addField(CtField.make(
      "private final Map clearedClassLoaders = new WeakIdentityHashMap();", ctClass));
    // Only the key matters; the null value is never read, and containsKey checks presence.
    ctClass.getDeclaredMethod("clear").insertAfter(
      "clearedClassLoaders.put($1, null);");
    for(CtMethod ctMethod : ctClass.getDeclaredMethods()) {
      if(ctMethod.getName().startsWith("put")) {
       // Treats the first parameter of every method whose name starts with put as a Class.
       ctMethod.insertBefore(
         "Object loader = ((Class) $1).getClassLoader();" +
         "if (clearedClassLoaders.containsKey(loader)) {" +
         "  return null;" +
         "}"); 
     }
    }
  }
}
