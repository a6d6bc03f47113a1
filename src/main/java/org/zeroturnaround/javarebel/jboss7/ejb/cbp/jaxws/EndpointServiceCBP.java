/*
 * Rewrites an endpoint service class so that restarting or reinstalling endpoints works during
 * redeploys. A generated jrMbeanServer getter is chosen by which MBean server field the class
 * declares. The start snippet uses it to unregister the endpoint's MBeans before the original
 * start runs. install returns early for components untouched by an ongoing reload. Otherwise it
 * registers a state cleaner for the service it installs when the bean class is reloadable.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp.jaxws;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

/**
 * Prevents registering same MBeans twice; adds state cleaner.
 */
public class EndpointServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("javax.management");
    cp.importPackage("org.jboss.msc.value");
    cp.importPackage("org.jboss.ws.api.monitoring");
    cp.importPackage("org.jboss.ws.common");
    cp.importPackage("org.jboss.ws.common.management");
    cp.importPackage("org.jboss.wsf.spi.deployment");
    cp.importPackage(ReloaderFactory.class.getName());

    // The start snippet calls jrMbeanServer, so the getter has to be added first or that snippet
    // would not compile.
    addMbeanServerGetter(ctClass);
    unregisterMbeansOnStart(ctClass);

    CtMethod install = ctClass.getDeclaredMethod("install");
    // $2 is install's endpoint argument and $3 its unit. The early return skips the whole original
    // install, including the state cleaner registration added below.
    install.insertBefore("if (" + JBoss7Reloader.class.getName() + ".isReloadInProgress($3) && !" + JBoss7Reloader.class.getName() + ".isComponentChanged($3, $2.getTargetBeanName())) {" +
        "  return;" +
        "}");

    // Matches calls by method name only, so every call named install inside install is wrapped
    // regardless of its owner or arguments. $_ = $proceed($$) keeps the original result, which is
    // then passed to registerStateCleaner.
    install.instrument(
        new ExprEditor() {
          @Override
          public void edit(MethodCall m) throws CannotCompileException {
            if ("install".equals(m.getMethodName())) {
              m.replace("$_ = $proceed($$);" +
                  "if (ReloaderFactory.getInstance().isReloadableClass(endpoint.getTargetBeanClass())) {" +
                  "  " + JBoss7Reloader.class.getName() + ".registerStateCleaner(unit, endpoint.getTargetBeanClass(), $_);" +
                  "}");
            }
          }
        });
  }

  private void unregisterMbeansOnStart(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // A null server skips all unregistration. One try covers the loop, so the first JMException,
    // such as for a name that was never registered, ends it and leaves the remaining record
    // processor names untouched. Each record processor's name is the endpoint name plus
    // ",recordProcessor=" and the processor name, e.g. "a:b=c" and "p" give
    // "a:b=c,recordProcessor=p".
    ctClass.getDeclaredMethod("start").insertBefore(
        "MBeanServer mbeanServer = jrMbeanServer();" +
        "if (mbeanServer != null) {" +
        "  try {" +
        "    mbeanServer.unregisterMBean(endpoint.getName());" +
        "    for (Iterator it = endpoint.getRecordProcessors().iterator(); it.hasNext(); ) {" +
        "      mbeanServer.unregisterMBean(ObjectNameFactory.create(" +
        "        endpoint.getName() + \",recordProcessor=\" + ((RecordProcessor) it.next()).getName()));" +
        "    }" +
        "  }" +
        "  catch (JMException ignored) {}" +
        "}");
  }

  /**
   * Checks for serverConfigService first, then mBeanServerValue. The last branch assumes
   * serverConfigServiceValue without checking that it exists.
   */
  private void addMbeanServerGetter(CtClass ctClass) throws CannotCompileException {
    if (JavassistUtil.hasDeclaredField(ctClass, "serverConfigService")) {
      ctClass.addMethod(CtMethod.make("private MBeanServer jrMbeanServer() {" +
          "  return ((AbstractServerConfig)this.serverConfigService.get()).getMbeanServer();" +
          "}", ctClass));
    }
    else if (JavassistUtil.hasDeclaredField(ctClass, "mBeanServerValue")) {
      ctClass.addMethod(CtMethod.make("private MBeanServer jrMbeanServer() {" +
          "  return mBeanServerValue.getValue();" +
          "}", ctClass));
    }
    else {
      ctClass.addMethod(CtMethod.make("private MBeanServer jrMbeanServer() {" +
          "  return ((AbstractServerConfig)this.serverConfigServiceValue.getValue()).getMbeanServer();" +
          "}", ctClass));
    }
  }
}
