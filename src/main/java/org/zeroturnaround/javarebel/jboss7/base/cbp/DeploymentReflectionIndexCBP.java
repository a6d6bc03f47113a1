/*
 * Turns the deployment reflection index into a class reload listener and cleaner using Javassist.
 * Constructors that call super register a weak listener. A class event removes that class's entry
 * from the classes map, jrClean empties the map, and getClassIndex reloads its class argument
 * before indexing. jrGetDeclaredMethods returns one shared Method instance per equal method across
 * calls. A static ClassIndex factory is added only where ClassIndex exists.
 */
package org.zeroturnaround.javarebel.jboss7.base.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.generic.Cleaner;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.base.JrDeploymentReflectionIndex;

public class DeploymentReflectionIndexCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.jboss.as.server.deployment.reflect");
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    ctClass.addInterface(cp.get(JrDeploymentReflectionIndex.class.getName()));
    ctClass.addInterface(cp.get(Cleaner.class.getName()));

    // Constructors that delegate with this(...) are skipped, so an instance built through a
    // delegating constructor registers only once, in the super-calling one.
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor c = constructors[i];
      // only hook the registering code into constructors that call super
      if (c.callsSuper())
        c.insertAfter("ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(this));");
    }

    // remove class stuff on clear
    ctClass.addMethod(CtNewMethod.make(
      "public void jrClean() {" +
      "  classes.clear();" +
      "}",
      ctClass));

    // raise listener priority
    ctClass.addMethod(CtNewMethod.make(
      "public int priority() {" +
      "  return 1000;" +
      "}",
      ctClass));

    // remove referenced class
    ctClass.addMethod(CtNewMethod.make(
      "public void onClassEvent(int eventType, Class clazz) {" +
      "  classes.remove(clazz);" +
      "}",
      ctClass));

    // reload the class before it is indexed
    ctClass.getDeclaredMethod("getClassIndex").insertBefore(
      "{" +
      "  ReloaderFactory.getInstance().checkAndReload($1);" +
      "}");

    // Keyed by Method.equals, so the first instance seen for a given declaring class, name,
    // parameter and return type is the one kept.
    ctClass.addField(CtField.make(
      "private final Map knownMethods = Collections.synchronizedMap(new HashMap());",
      ctClass));

    // Example: on the first call, both of a class's two methods are stored and returned. A later
    // call gets fresh copies from getDeclaredMethods, finds the stored equal keys, and returns the
    // first-call instances instead.
    ctClass.addMethod(CtNewMethod.make(
      "public Method[] jrGetDeclaredMethods(Class clazz) {" +
      "  Method[] declaredMethods = clazz.getDeclaredMethods();" +
      "  Method[] result = new Method[declaredMethods.length];" +
      "  for (int i = 0; i < declaredMethods.length; i++) {" +
      "    result[i] = (Method) knownMethods.get(declaredMethods[i]);" +
      "    if (result[i] == null) {" +
      "      knownMethods.put(declaredMethods[i], declaredMethods[i]);" +
      "      result[i] = declaredMethods[i];" +
      "    }" +
      "  }" +
      "  return result;" +
      "}",
      ctClass));

    // cp.get only probes for ClassIndex. Its NotFoundException skips adding the factory.
    try {
      cp.get("org.jboss.as.server.deployment.reflect.ClassIndex");
      // factory for a ClassIndex backed by a fresh reflection index
      ctClass.addMethod(CtNewMethod.make(
        "public static ClassIndex getJrClassIndex(Class clazz) {" +
        "  return new ClassIndex(clazz, DeploymentReflectionIndex.create());" +
        "}",
        ctClass));
    } catch (NotFoundException e) {
      // ClassIndex not available
    }
  }

  /**
   * The cache key is whether ClassIndex can be found, the one condition that changes the generated
   * code.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnClasses(cp,
      new String[] {"org.jboss.as.server.deployment.reflect.ClassIndex"});
  }
}
