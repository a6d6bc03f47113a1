/*
 * Registers a dependency reload listener when construct is given a ClassEventListener as its
 * second argument. The listener covers the reloadable class hierarchy of the first argument.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class EJBProxyInterceptorInformationCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // registeredListeners is synchronized, and add returns false for a class already present, so
    // each class is registered at most once however often construct runs.
    CBPs.process(cp, ctClass)
      .importPackage("org.zeroturnaround.javarebel")
      .importPackage("org.zeroturnaround.javarebel.integration.util")
      .importPackage("java.util")
      .addField("private static final Set registeredListeners = Collections.synchronizedSet(WeakUtil.createWeakHashSet());")
      .insertAfter("construct", 
          "if ($2 instanceof ClassEventListener && registeredListeners.add($1)) {" +
          "  Set allClasses = ReloaderUtil.getReloadableClassHierarchy($1);" +
          "  ReloaderFactory.getInstance().addDependencyReloadListener($1, (Class[])allClasses.toArray(new Class[0]), WeakUtil.weak((ClassEventListener) $2));" +
          "}"
      );
  }
  
}
