/*
 * Rewrites a web component instantiator class with Javassist so that it notices class reloads and
 * can refresh injections into its component instance. process first imports the packages used by
 * the generated source. It then adds the listener and reinjector interfaces and two volatile
 * fields, and hooks getInstance so that each BasicComponentInstance registers the listener for its
 * component class hierarchy and registers this instantiator with JBoss7Reloader. A class event
 * only sets a flag, and reinject acts once per change before clearing it.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp.web;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.JBoss7VersionUtil;
import org.zeroturnaround.javarebel.jboss7.ejb.JrServletReinjector;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

public class WebComponentInstantiator1CBP extends JavassistClassBytecodeProcessor {

    /**
     * LOG holds Java source text, not a logger; it is spliced into the generated reinject body so
     * the logger is looked up when that method runs.
     */
    private static final String LOG = LoggerFactory.class.getName() +
            ".getLogger(\"" + "JBoss7-EJB" + "\")";

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
      // These imports must come before the CtField.make and CtNewMethod.make calls below, whose
      // source uses short names such as WeakUtil and BasicComponentInstance.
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

      ctClass.addField(CtField.make("private volatile boolean __isChanged = false;", ctClass));
      // The listener is built once with WeakUtil.weakCEL and kept in a field, so every getInstance
      // call registers the same object.
      ctClass.addField(CtField.make("private volatile ClassEventListener __listener = " +
              "WeakUtil.weakCEL(this);", ctClass));

      CtMethod getInstance = ctClass.getDeclaredMethod("getInstance");
      // The code runs before the original getInstance body on every call. The cast to
      // JrDeploymentUnitHolder assumes the component implements that interface.
      getInstance.insertBefore("if (instance instanceof BasicComponentInstance) {" +
              "  BasicComponentInstance bci = (BasicComponentInstance) instance;" +
              "  ReloaderFactory.getInstance().addHierarchyReloadListener(" +
              "bci.getComponent().getComponentClass(), __listener);" +
              "  DeploymentUnit du = ((JrDeploymentUnitHolder) bci.getComponent()).getDeploymentUnit();" +
              JBoss7Reloader.class.getName() + ".registerServletInstance(du, this);" +
              "}");

      ctClass.addMethod(CtNewMethod.make("public int priority() {" +
              "  return ClassEventListener.PRIORITY_DEFAULT;" +
              "}", ctClass));
      // Event type and class are ignored, so any reload reported for the hierarchy marks the
      // instance for reinjection.
      ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {" +
              "  __isChanged = true;" +
              "}", ctClass));

      // Adds method reinject to BasicComponentInstance so that we can call it
      CtClass basicComponentInstanceClass = cp.get("org.jboss.as.ee.component.BasicComponentInstance");
      // The empty method is added to the BasicComponentInstance class from the same pool, so the
      // bci.reinject() call in the generated method below compiles.
      basicComponentInstanceClass
              .addMethod(CtNewMethod.make("public void reinject() {}",
                      basicComponentInstanceClass));

      // The flag is cleared only after bci.reinject() returns. If that call throws, the flag stays
      // true and the next reinject tries again.
      ctClass.addMethod(CtNewMethod.make("public void reinject() {" +
              "  if (!__isChanged) {" +
              "    return;" +
              "  }" +
              LOG + ".debug(\"reinjecting components to {}\", instance.getComponent());" +
              "  BasicComponentInstance bci = (BasicComponentInstance) instance;" +
              "  bci.reinject();" +
              "  __isChanged = false;" +
              "}", ctClass));
  }

}
