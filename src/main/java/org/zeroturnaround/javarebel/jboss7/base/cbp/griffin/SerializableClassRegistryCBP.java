/*
 * Rewrites a serializable class registry at load time so that each instance registers itself as a
 * class reload listener and drops cached class data on every class event. `process` first adds a
 * marker field, so a second pass over the same class stops before changing anything else. It then
 * adds the `ClassEventListener` interface, hooks the constructors, and adds `priority()` and
 * `onClassEvent()`. What `onClassEvent` clears depends on which field the class declares: `cache`,
 * `classValue`, or neither.
 */
package org.zeroturnaround.javarebel.jboss7.base.cbp.griffin;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.bytecode.DuplicateMemberException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * Makes the serializable class registry a class reload listener that drops its cached class data on reload.
 */
public class SerializableClassRegistryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    // Importing the class name lets the injected constructor code call `WeakUtil.weakCEL` without
    // qualification.
    cp.importPackage(WeakUtil.class.getName());

    // Marker field; if it already exists the class has been processed before
    try {
      ctClass.addField(new CtField(CtClass.booleanType, "__processed", ctClass));
    } catch (DuplicateMemberException dme) {
      // Returning here leaves the class as the earlier pass made it, so the interface, listener
      // registration and methods are never added twice.
      return;
    }

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    CtConstructor[] ctors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < ctors.length; i++) {
      CtConstructor c = ctors[i];
      // Constructors that delegate through `this(...)` are skipped, so a chained construction
      // registers the instance once, not once per constructor.
      if (c.callsSuper()) {
        c.insertAfter("ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL($0));");
      }
    }

    ctClass.addMethod(CtNewMethod
        .make("public int priority() { return 0;}", ctClass));

    String methodBody;
    // The checks run in order, so `cache` wins when both fields exist. With `cache` the whole
    // cache is cleared, with `classValue` only the event's class entry is removed, and otherwise
    // `release` gets the event class's loader.
    if (JavassistUtil.hasDeclaredField(ctClass, "cache")) {
      methodBody = "cache.clear();";
    } else if (JavassistUtil.hasDeclaredField(ctClass, "classValue")) {
      methodBody = "classValue.remove(clazz);";
    } else {
      methodBody = "release(clazz.getClassLoader());";
    }
    ctClass.addMethod(CtNewMethod
        .make("public void onClassEvent(int eventType, Class clazz) { " + " " + methodBody + "}", ctClass));

  }
}
