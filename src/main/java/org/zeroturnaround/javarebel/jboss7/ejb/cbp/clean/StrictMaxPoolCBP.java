/*
 * Turns the strict max pool into a class event listener that empties the pool on the next get
 * after any reload event. After get returns a component instance, the pool registers itself once,
 * through a weak wrapper, for reload events on that component's class hierarchy. A static set of
 * already registered pools prevents repeated registration.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp.clean;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.JBoss7VersionUtil;

public class StrictMaxPoolCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(final ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    JBoss7VersionUtil.importEjbPluginPackages(cp);
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.jboss.as.ee.component");

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    // Shared by all pools and synchronized for concurrent get calls; whether $0 is a member
    // decides if registration is still needed.
    ctClass.addField(CtField.make(
        "private static Set _listeners = Collections.synchronizedSet(WeakUtil.createWeakHashSet());", 
        ctClass));
    // Volatile, so a flag set by onClassEvent on one thread is seen by get on another thread.
    ctClass.addField(CtField.make(
        "private volatile boolean __dirty;", 
        ctClass));
    
    ctClass.addMethod(CtNewMethod.make(
        "public int priority() {" + 
        "  return ClassEventListener.PRIORITY_DEFAULT;" + 
        "}", 
        ctClass));
    
    // Any event type for any class in the hierarchy marks the pool dirty, and clearing is deferred
    // to the next get.
    ctClass.addMethod(CtNewMethod.make(
        "public void onClassEvent(int eventType, Class clazz) {" + 
        "  __dirty = true;" + 
        "}", 
        ctClass));

    // The inserted prologue clears all pooled instances under the pool lock before the original
    // body takes one.
    CtMethod get = ctClass.getDeclaredMethod("get");
    
    // clear the pool after a class reload
    get.insertBefore(
        "if (__dirty) {" + 
        "  synchronized (pool) {" + 
        "    pool.clear();" +
        "  }" +
        "  __dirty = false;" + 
        "}"
    );
    
    // Registration happens at most once per pool object while it stays in _listeners; a null
    // result or an object that is not a ComponentInstance registers nothing.
    get.insertAfter(
    "if ($_ != null && $_ instanceof ComponentInstance && !_listeners.contains($0)) {" + 
    "  ComponentInstance componentInstance = (ComponentInstance) $_;" + 
    "  Class clazz = componentInstance.getComponent().getComponentClass();" + 
    "  ReloaderFactory.getInstance().addHierarchyReloadListener(" +
    "      clazz, WeakUtil.weakCEL((org.zeroturnaround.javarebel.ClassEventListener) $0));" +
    "  _listeners.add($0);" +
    "}");
  }
}
