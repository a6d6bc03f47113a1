package org.zeroturnaround.javarebel.jboss7.base.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * JBoss AS 7.0 keeps the method table of a module class in EEModuleClassConfiguration, where later
 * versions keep it in ClassIndex. As ClassIndexCBP does there, the configuration becomes a class
 * event listener that drops its cached method table whenever a class in its module class hierarchy
 * is reloaded.
 */
public class EEModuleClassConfigurationCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    // register the configuration as a reload listener for the module class hierarchy
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      if (constructors[i].callsSuper()) {
        constructors[i].insertAfter(
            "ReloaderFactory.getInstance().addHierarchyReloadListener(this.moduleClass, WeakUtil.weakCEL(this));");
      }
    }

    ctClass.addMethod(CtNewMethod.make("public int priority() {" +
                                         "  return 0;" +
                                       "}", ctClass));
    // getClassMethods rebuilds the table when classMethods is null.
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {" +
                                         "  this.classMethods = null;" +
                                       "}", ctClass));
  }
}
