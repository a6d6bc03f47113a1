/*
 * Turns the patched class into a ClassEventListener. The first time classIndex returns for a given
 * module class, the instance is subscribed to reload events for that class. On an event it blocks
 * reload listeners through the priority it reports and refreshes the class-loader metadata of its
 * module when that module is a JrModule. It also receives the JrDeploymentUnitHolder contract from
 * the shared processor.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.JBoss7VersionUtil;
import org.zeroturnaround.javarebel.jboss7.ejb.contracts.JrDeploymentUnitHolder;

public class DeploymentClassIndexCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    JBoss7VersionUtil.importEjbPluginPackages(cp);
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.jboss.as.server.deployment.reflect");

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // Delegates to the shared processor so this class also gets the deployment-unit holder
    // methods.
    JrDeploymentUnitHolder.IMPLEMENT.process(cp, cl, ctClass);

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    // One set is shared by all instances and records which module classes already have a listener.
    // It is a synchronized wrapper around a weak hash set.
    ctClass.addField(CtField.make(
        "private static Set _listeners = Collections.synchronizedSet(WeakUtil.createWeakHashSet());", ctClass));

    // Reports PRIORITY_CORE plus 9999. onClassEvent passes this same value to
    // blockReloadListeners.
    ctClass
        .addMethod(CtNewMethod
            .make(
                "public int priority() {" +
                    "  return ClassEventListener.PRIORITY_CORE + 9999;" +
                    "}", ctClass));

    // Ignores eventType and clazz. module is a field of the patched class, and when it is not a
    // JrModule only the blocking call happens.
    ctClass
        .addMethod(CtNewMethod
            .make(
                "public void onClassEvent(int eventType, Class clazz) {" +
                    "  ReloaderFactory.getInstance().blockReloadListeners(priority());" +
                    "  if (module instanceof JrModule) {" +
                    "    JrModule jrModule = (JrModule) module;" +
                    "    jrModule.refreshClassLoaderMetadata();" +
                    "  }" +
                    "}", ctClass));

    CtMethod classIndex = ctClass.getDeclaredMethod("classIndex");
    // Here $_ is the value returned by classIndex and $0 is this. A second classIndex call for the
    // same module class finds it in _listeners and registers nothing more.
    classIndex
        .insertAfter(
            "Class clazz = $_.getModuleClass();" +
                "if (!_listeners.contains(clazz)) {" +
                "  ReloaderFactory.getInstance().addClassReloadListener(" +
                "      clazz, WeakUtil.weakCEL((" + ClassEventListener.class.getName() + ") $0));" +
                "  _listeners.add(clazz);" +
                "}");
  }

}
