/*
 * Reworks the module description so that during a reload only re-added components are processed
 * again. While a reload is active, addComponent skips a fixed set of framework classes and drops
 * cached interceptor and injection data for the component class. It then replaces the component's
 * entries in componentsByName and componentsByClassName and records it in changedComponents, which
 * getComponentDescriptions returns in place of the full set. The description also acts as a class
 * event listener, collecting reloaded class names in changedClasses for hasComponent. clean()
 * resets changedComponents and cleanedClassDescrSet between reloads.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jboss7.base.JrDeploymentUnitHolder;
import org.zeroturnaround.javarebel.jboss7.ejb.JrStateCleaner;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

public class EEModuleDescriptionCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.as.ee.component");
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    JrDeploymentUnitHolder.IMPLEMENT.process(cp, cl, ctClass);
    ctClass.addInterface(cp.get(JrStateCleaner.class.getName()));
    // Component name to description for every component re-added in the current reload; read by
    // getComponentDescriptions, isChangedComponent and hasComponent.
    ctClass.addField(CtField.make(
        "private final Map changedComponents = new HashMap();",
        ctClass));
    // Class names whose class description was already removed in this reload, so each is removed
    // at most once.
    ctClass.addField(CtField.make(
        "private final Set cleanedClassDescrSet = new HashSet();",
        ctClass));
    // Names of classes reported by onClassEvent; clean() leaves this set as it is.
    ctClass.addField(CtField.make(
        "private final Set changedClasses = new HashSet();",
        ctClass));
    // startupBeansCount is reset only when this class declares that field.
    ctClass.addMethod(CtMethod.make(
        "public void clean() {" +
            "  changedComponents.clear();" +
            "  cleanedClassDescrSet.clear();" +
            "  " + (JavassistUtil.hasDeclaredField(ctClass, "startupBeansCount") ? "startupBeansCount = 0;" : "") + 
        "}", ctClass));
    CtMethod addComponent = ctClass.getDeclaredMethod("addComponent");
    // During a reload this body always returns, so the original addComponent never runs. Example:
    // class X has components A and B in its list; re-adding A counts 1 of 2 changed, so X stays in
    // changedClasses. Re-adding B counts 2 of 2 and removes X. A component whose class has no list
    // yet gets a new one-element list.
    addComponent.insertBefore(
        "if (" + JBoss7Reloader.class.getName() + ".isReload(getDeploymentUnit())) {" +
            "  String componentName = $1.getComponentName();" +
            "  String componentClassName = $1.getComponentClassName();" +
            "if (componentClassName.equals(\"javax.servlet.jsp.jstl.tlv.ScriptFreeTLV\")" +
            "  || componentClassName.equals(\"com.sun.faces.config.ConfigureListener\")" +
            "  || componentClassName.equals(\"javax.faces.webapp.FacetTag\")" +
            "  || componentClassName.equals(\"org.apache.catalina.servlets.DefaultServlet\")" +
            "  || componentClassName.equals(\"javax.servlet.jsp.jstl.tlv.PermittedTaglibsTLV\")) {" +
            "  return;" +
            "}" + 
            "  interceptorClassOverrides.remove(componentClassName);" +
            "  resourceInjections.remove(componentClassName);" +
            "  " + (JavassistUtil.hasDeclaredField(ctClass, "interceptorEnvironment") ? "interceptorEnvironment.remove(componentClassName);" : "") +
            "  componentsByName.put(componentName, $1);" +
            "  changedComponents.put(componentName, $1);" +
            "  List list = componentsByClassName.get(componentClassName);" +
            "  if (list == null) {" + 
            "    componentsByClassName.put(componentClassName, list = new ArrayList(1));" +
            "    list.add($1);" +
            "  } else {" + 
            "    int count = 0;" + 
            "    for (int i = 0; i < list.size(); i++) {" + 
            "      ComponentDescription cd = (ComponentDescription)list.get(i);" + 
            "      String listComponentName = cd.getComponentName();" + 
            "      if (changedComponents.containsKey(listComponentName))" + 
            "        count++;" + 
            "      if (componentName.equals(listComponentName)) {" + 
            "        list.set(i, $1);" + 
            "      }" + 
            "    }" + 
            "    if (count == list.size())" + 
            "      changedClasses.remove(componentClassName);" + 
            "  }" + 
            "  return;" + 
            "}");
    CtMethod getComponentDescriptions = ctClass.getDeclaredMethod("getComponentDescriptions");
    // Outside a reload the original method runs and returns every component.
    getComponentDescriptions.insertBefore(
        "if (" + JBoss7Reloader.class.getName() + ".isReload(getDeploymentUnit())) { " +
            " return changedComponents.values(); " +
        "}");
    // Uses isReloadInProgress rather than isReload. The first call for a class name in a reload
    // removes its cached description so the original body creates a fresh one, and later calls
    // reuse that. A null argument is left to the original code.
    ctClass.getDeclaredMethod("addOrGetLocalClassDescription").insertBefore(
        "if ($1 != null && " + JBoss7Reloader.class.getName() + ".isReloadInProgress(getDeploymentUnit()) && !cleanedClassDescrSet.contains($1)) {" +
          "  cleanedClassDescrSet.add($1);" +
          "  classDescriptions.remove($1);" +
        "}");
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    // Built from this by WeakUtil.weakCEL and read by EEModuleConfiguration's patched constructor.
    ctClass.addField(CtField.make(
        "final ClassEventListener jrWeakCel = org.zeroturnaround.javarebel.integration.util.WeakUtil.weakCEL(this);",
        ctClass));
    ctClass.addMethod(CtNewMethod.make( 
        "public int priority() {" + 
            "  return 0;" + 
        "}", ctClass));
    // eventType is ignored: every event adds the class name.
    ctClass.addMethod(CtNewMethod.make(
        "public void onClassEvent(int eventType, Class clazz) {" + 
            "  changedClasses.add(clazz.getName());" + 
        "}", ctClass));
    // True only for components re-added since the last clean().
    ctClass.addMethod(CtNewMethod.make(
        "public boolean isChangedComponent(String name) {" + 
            "  return changedComponents.containsKey(name);" + 
        "}", ctClass));

    // a component of a changed class only counts once it has been re-registered
    ctClass.getDeclaredMethod("hasComponent").insertAfter(
        "if ($_) {" + 
            "  $_ = !changedClasses.contains(getComponentByName($1).getComponentClassName()) || changedComponents.containsKey($1);" + 
        "}");
  }
}
