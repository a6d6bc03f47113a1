package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.JBoss7VersionUtil;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

/**
 * During a reload, a class description drops the annotation information of the earlier run before
 * the first annotation processor adds the new one, so annotations removed from a class do not stay.
 * The annotation processors (EE, EJB, timer service) all add to the same class descriptions, so
 * each description is cleared only once; the set shared by them holds the descriptions already
 * cleared. EEModuleDescriptionCBP hands out a new class description on the first lookup of each
 * reload, so this is once per reload.
 */
public class AbstractEEAnnotationProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    JBoss7VersionUtil.importEjbPluginPackages(cp);
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addField(CtField.make(
        "private static final java.util.Set jrCleanedDescriptions = java.util.Collections.synchronizedSet(WeakUtil.createWeakIdentityHashSet());",
        ctClass));
    ctClass.getDeclaredMethod("deploy").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // $0 is the EEModuleClassDescription the information is added to.
        if ("addAnnotationInformation".equals(m.getMethodName())) {
          m.replace(
              "if (" + JBoss7Reloader.class.getName() + ".isReloadInProgress(deploymentUnit) && jrCleanedDescriptions.add($0)) {" +
              "  ((JrEEModuleClassDescription) $0).removeAnnotationInformation($0.getClassName());" +
              "}" +
              "$_ = $proceed($$);");
        }
      }
    });
  }
}
