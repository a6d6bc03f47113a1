/*
 * Patches the EJB component so that reload-time values from the reloader can replace the
 * component's own. getTimeoutInterceptors returns the reloader's interceptor map when there is
 * one. init(), or start() when init() is absent, first reloads txAttrs from the component's create
 * service and swaps in a timer service supplied by the reloader. If the needed method or field is
 * not found, txAttrs is only made writable and given a setJrTxAttrs setter.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jboss7.base.JrDeploymentUnitHolder;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

public class EJBComponentCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Holds source text rather than a logger: it is pasted into the injected snippets, so the logger
   * is fetched each time the snippet runs.
   */
  private static final String LOG_EJB = LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss7-EJB" + "\")";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    ctClass.addInterface(cp.get(JrDeploymentUnitHolder.class.getName()));

    // A null map from the reloader falls through to the original body.
    ctClass.getDeclaredMethod("getTimeoutInterceptors").insertBefore(
      "Map newinterceptorFactoryMap = (Map) " + JBoss7Reloader.class.getName() + ".getEjbTimeoutInterceptors(getDeploymentUnit(), getComponentName(), getComponentClass());" +
        "if (newinterceptorFactoryMap != null) {" +
        "  if(" + LOG_EJB + ".isTraceEnabled())" +
        "    " + LOG_EJB + ".trace(\"redefined timeout interceptors {}\", MiscUtil.identityToString(getComponentClass()));" +
        "  return newinterceptorFactoryMap;" +
        "}");
    cp.importPackage("org.jboss.as.ejb3.component");
    try {
      // prefer init(), fall back to start()
      CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, "init");
      // JavassistUtil.getDeclaredMethod yields null when init() is missing, whereas
      // ctClass.getDeclaredMethod throws NotFoundException and sends control to the catch block.
      if (m == null) {
        m = ctClass.getDeclaredMethod("start");
      }
      // The snippet is wrapped in braces so its locals stay in their own scope. A null or empty
      // txAttrs from the create service becomes Collections.emptyMap(), so txAttrs is never left
      // null. timerService changes only when the reloader returns a non-null timer.
      m.insertBefore(
          "{" +
              "  EJBComponentCreateService createService = (EJBComponentCreateService) currentServiceContainer().getRequiredService(getCreateServiceName()).getService();" +
              "  txAttrs = createService.getTxAttrs();" +
              "   if (txAttrs == null || txAttrs.isEmpty()) {" +
              "    txAttrs = Collections.emptyMap();" +
              "  }" +
              "  Object timer = " + JBoss7Reloader.class.getName() + ".getEjbTimerService(getDeploymentUnit(), getComponentName(), getComponentClass());" +
              "  if (timer != null) {" +
              "    if(" + LOG_EJB + ".isTraceEnabled())" +
              "      " + LOG_EJB + ".trace(\"redefined timer service {}\", MiscUtil.identityToString(getComponentClass()));" +
              "    timerService = (javax.ejb.TimerService)timer;" +
              "  }" +
              "}");
      // txAttrs and timerService are assigned in the inserted code outside a constructor, so they
      // cannot stay final.
      ctClass.getDeclaredField("txAttrs").setModifiers(ctClass.getDeclaredField("txAttrs").getModifiers() & (~Modifier.FINAL));
      ctClass.getDeclaredField("timerService").setModifiers(ctClass.getDeclaredField("timerService").getModifiers() & (~Modifier.FINAL));
    } catch (NotFoundException e) {
      // no start(): make txAttrs writable and expose a setter for it
      ctClass.getDeclaredField("txAttrs").setModifiers(ctClass.getDeclaredField("txAttrs").getModifiers() & (~Modifier.FINAL));
      // In this branch nothing is injected into a lifecycle method, so the setter is how txAttrs
      // gets replaced.
      ctClass.addMethod(CtNewMethod.make("public void setJrTxAttrs(Map txAttrs) {" +
          "  this.txAttrs = txAttrs;" +
          "}", ctClass));
    }

  }
}
