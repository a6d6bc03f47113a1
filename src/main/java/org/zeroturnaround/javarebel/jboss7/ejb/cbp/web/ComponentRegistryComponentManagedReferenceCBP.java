/*
 * Makes a managed component reference track reloads of its component's class and reinject the
 * component when asked. The constructor subscribes a listener to class events for the component
 * class hierarchy and registers the reference with JBoss7Reloader. Each event only raises a flag.
 * A later reinject call checks the flag, reinjects the component instance if it is set, and then
 * clears it.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp.web;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.JBoss7VersionUtil;
import org.zeroturnaround.javarebel.jboss7.ejb.JrServletReinjector;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

public class ComponentRegistryComponentManagedReferenceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss7-EJB" + "\")";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    JBoss7VersionUtil.importEjbPluginPackages(cp);
    cp.importPackage("org.apache.tomcat");
    cp.importPackage("org.apache.catalina.Context");
    cp.importPackage("org.jboss.as.web.deployment");
    cp.importPackage("org.jboss.as.ee.component");
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    ctClass.addInterface(cp.get(JrServletReinjector.class.getName()));
    // Volatile because class events and reinject calls may run on different threads.
    ctClass.addField(CtField.make("private volatile boolean __isChanged = false;", ctClass));
    // The object subscribed for class events is the wrapper returned by WeakUtil.weakCEL for this,
    // not this itself.
    ctClass.addField(CtField.make("private volatile ClassEventListener __listener = WeakUtil.weakCEL(this);", ctClass));

    // Only the first declared constructor receives the registration code. Registration happens
    // only when the instance field holds a BasicComponentInstance, and the deployment unit is read
    // by casting its component to JrDeploymentUnitHolder.
    CtConstructor constructor = ctClass.getDeclaredConstructors()[0];
    constructor.insertAfter("" +
        "if (instance instanceof BasicComponentInstance) {" +
        "  BasicComponentInstance bci = (BasicComponentInstance) instance;" +
        "  ReloaderFactory.getInstance().addHierarchyReloadListener(bci.getComponent().getComponentClass(), __listener);" +
        "  DeploymentUnit du = ((JrDeploymentUnitHolder) bci.getComponent()).getDeploymentUnit();" +
        JBoss7Reloader.class.getName() + ".registerServletInstance(du, this);" +
        "}");

    ctClass.addMethod(CtNewMethod.make(
        "public int priority() {" +
            "  return ClassEventListener.PRIORITY_DEFAULT;" +
            "}",
            ctClass));

    // Every event sets the flag, whatever its type or class.
    ctClass.addMethod(CtNewMethod.make(
        "public void onClassEvent(int eventType, Class clazz) {" +
            "  __isChanged = true;" +
            "}",
            ctClass));

    CtClass basicComponentInstanceClass = cp.get("org.jboss.as.ee.component.BasicComponentInstance");
    // Gives BasicComponentInstance an empty reinject so that the bci.reinject() call in the
    // generated source below compiles.
    basicComponentInstanceClass.addMethod(CtNewMethod.make("public void reinject() {}", basicComponentInstanceClass));
    // The flag is cleared only after bci.reinject() returns, so if reinjection throws, the flag
    // stays set and the next call tries again. Here the instance is cast without the instanceof
    // check used in the constructor.
    ctClass.addMethod(CtNewMethod.make(
        "public void reinject() {" +
            "  if(!__isChanged) {" +
            "    return;" +
            "  }" +
            "  BasicComponentInstance bci = (BasicComponentInstance) instance;" + 
            "  " + LOG + ".debug(\"reinjecting components to {}\", bci.getComponent());" +
            "  bci.reinject();" +
            "  __isChanged = false;" +
            "}",
            ctClass));
  }

}
