/*
 * Makes a class factory listen for class events and rebuild the class it generated. `process` adds
 * the `ClassEventListener` interface, a `jrReinitialize` hook that does nothing and a
 * `jrReloadable` flag that returns false. It then rewrites the `define(...)` calls inside the
 * `defineClass` methods. When `jrReloadable()` is true, the generated bytes are defined as
 * reloadable and the factory is registered for reloads of the class's hierarchy. On a class event,
 * `onClassEvent` rebuilds a fresh class file and redefines the class in the same loader.
 */
package org.zeroturnaround.javarebel.jboss7.base.cbp.proxy;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

/**
 * CBP for class factories that generate proxy classes.
 *
 * 1. Defines generated classes as reloadable when the factory allows it.
 * 2. Gets notified on class reload and regenerates proxies.
 */
public class AbstractClassFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.jboss.classfilewriter");
    cp.importPackage("org.jboss.modules.Module");
    cp.importPackage("org.jboss.modules.ModuleClassLoader");
    cp.importPackage(JBoss7Reloader.class.getName());
    // The interface is what lets `WeakUtil.weakCEL(this)` in the rewritten define calls pass the
    // factory as a listener.
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    // The hook runs inside `onClassEvent` before `buildClassDefinition`. The proxy and subclass
    // factory processors add overrides that reset their own state and then call
    // `super.jrReinitialize()`.
    ctClass.addMethod(CtMethod.make(
       "public void jrReinitialize() {}", ctClass));
    // While this returns false, every rewritten define call falls through to the original
    // `$proceed` call and no reload listener is registered.
    ctClass.addMethod(CtMethod.make(
       "public boolean jrReloadable() {" +
       "  return false;}", ctClass));

    ctClass.addMethod(CtMethod.make(
      "public int priority() {" +
      "  return 0;}", ctClass));

    // The method returns at once until a class has been generated. The new `ClassFile` must exist
    // before `jrReinitialize()` runs, because the proxy override adds a `<clinit>` to
    // `this.classFile`. The class gets the same name and superclass and an empty interface list.
    // `reinitOnReload` is called before the new bytes are defined, and `checkAndReload` after.
    // `classFile` is set back to null at the end.
    ctClass.addMethod(CtMethod.make(
      "public void onClassEvent(int eventType, Class klass) {" +
      "  if (!classGenerated)" +
      "    return;" +
      "  LoggerFactory.getLogger(\"JBoss7-EJB\").trace(\"Redefining proxy for \" + klass);" +
      "  classGenerated = false;" + 
      "  this.classFile = new ClassFile(className, superClass.getName(), new String[0]);" +
      "  jrReinitialize();" +
      "  ReloaderFactory.getInstance().reinitOnReload(generatedClass);" +
      "  buildClassDefinition();" +
      "  byte[] bytes = this.classFile.toBytecode();" +
      "  IntegrationFactory.getInstance().defineReloadableClass(this.classLoader, this.className, bytes, this.protectionDomain);" +
      "  ReloaderFactory.getInstance().checkAndReload(generatedClass);" +
      "  this.classFile = null;}", ctClass));

    // The no-argument `defineClass` must exist; if it is missing, `getDeclaredMethod` throws
    // `NotFoundException` out of `process`.
    replaceDefineClass(ctClass.getDeclaredMethod("defineClass", new CtClass[0]));
    try {
      // Not every class factory declares defineClass(ClassLoader)
      replaceDefineClass(ctClass.getDeclaredMethod("defineClass", cp.get(new String[] {ClassLoader.class.getName()})));
    } catch (NotFoundException e) {
      // This method is not defined, so just ignore it
    }
  }

  /**
   * Only calls named `define` with one of the two signatures below are replaced; every other call
   * in the method is left as it is.
   */
  private void replaceDefineClass(CtMethod method) throws CannotCompileException {
    method.instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall call) throws CannotCompileException {
        // `$0` is the object `define` is called on, `$1` the ClassLoader and `$2` the
        // ProtectionDomain. The first form names the class with `this.className` and passes a null
        // domain. The second takes the name from `$0.getName()`, so "a/b/C" becomes "a.b.C". A
        // null result runs the original call. Otherwise the listener is registered on the
        // hierarchy `getClassHierarchy` reports, minus the class itself.
        if ("define".equals(call.getMethodName()) && "(Ljava/lang/ClassLoader;)Ljava/lang/Class;".equals(call.getSignature())) {
          // Classes created via define() method
          call.replace(
            "{ " +
              "Class result = null; " +
              "if (jrReloadable()) { " +
              "  result = IntegrationFactory.getInstance().defineReloadableClass($1, this.className, $0.toBytecode(), null); " +
              "} " +
              "if (result == null) { " +
              "  result = $proceed($$); " +
              "} else { " +
              "  java.util.Set classes = ClassReflectionUtil.getClassHierarchy(result); " +
              "  classes.remove(result); " +
              "  Class[] dependencies = (Class[]) classes.toArray(new Class[0]); " +
              "  ReloaderFactory.getInstance().addDependencyReloadListener(result, dependencies, WeakUtil.weakCEL(this)); " +
              "} " +
              "$_ = result; " +
            "}");
        } else if (("define".equals(call.getMethodName())) && ("(Ljava/lang/ClassLoader;Ljava/security/ProtectionDomain;)Ljava/lang/Class;".equals(call.getSignature()))){
          // Classes created via define(protection domain) method
          call.replace(
            "{ " +
              "Class result = null; " +
              "if (jrReloadable()) { " +
              "  result = IntegrationFactory.getInstance().defineReloadableClass($1, $0.getName().replace('/', '.'), $0.toBytecode(), $2); " +
              "} " +
              "if (result == null) { " +
              "  result = $proceed($$); " +
              "} else { " +
              "  java.util.Set classes = ClassReflectionUtil.getClassHierarchy(result); " +
              "  classes.remove(result); " +
              "  Class[] dependencies = (Class[]) classes.toArray(new Class[0]); " +
              "  ReloaderFactory.getInstance().addDependencyReloadListener(result, dependencies, WeakUtil.weakCEL(this)); " +
              "} " +
              "$_ = result; " +
            "}");
        }
      }
    });
  }
}
