/*
 * Patches the server's ViewConfiguration class so its configuration can be rebuilt. jrAddConf
 * records each configurator call together with its phase context and view description. reload()
 * clears the interceptor collections and replays every recorded call. While reload runs, it enters
 * a per-instance key in MonitorUtil and switches the client post-construct and pre-destroy
 * containers into reloading mode. The four interceptor adders check that key and return early, so
 * replayed configurators do not add those interceptors a second time.
 */
package org.zeroturnaround.javarebel.jboss7.base.cbp;

import java.util.Arrays;
import java.util.List;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jboss7.ejb.JrViewConfiguration;

/**
 * Records the configurators applied to a ViewConfiguration and replays them on reload.
 */
public class ViewConfigurationCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // These imports let the generated source use short names such as List, ViewConfigurator,
    // DeploymentPhaseContext, Logger, MiscUtil and MonitorUtil.
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.as.ee.component");
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // holds the recorded configurator, phase context and view description triples
    ctClass.addField(CtField.make("private final List __confs = Collections.synchronizedList(new ArrayList());", ctClass));

    // Method to record a configuration call for replay on reload
    ctClass.addMethod(CtNewMethod.make(
      "public void jrAddConf(ViewConfigurator configurator, DeploymentPhaseContext dpc, ViewDescription view) {" +
        "  Object[] arr = new Object[3];" +
        "  arr[0] = configurator;" +
        "  arr[1] = dpc;" +
        "  arr[2] = view;" +
        "  __confs.add(arr);" +
        "}",
      ctClass));

    ctClass.addInterface(cp.get(JrViewConfiguration.class.getName()));

    // The early-return check uses the same MiscUtil.identityToString(this) key that reload enters
    // and exits, so the two must stay in step.
    shortCircuitMethodsDuringReconfiguration(ctClass);

    // reload first reloads the view class hierarchy, then clears the view and client interceptors.
    // It iterates over a copy of __confs, so records added during the replay do not disturb the
    // loop. A configurator that throws is logged and the rest still run. The finally block always
    // exits the monitor key and both reloading modes, even if something escapes the loop.
    ctClass.addMethod(CtNewMethod.make(
      "public void reload() {" +
        "  Logger log = LoggerFactory.getLogger(\"JBoss\");" +
        "  if (log.isEnabled())" +
        "    log.log(\"Refresh view configuration '\" + MiscUtil.identityToString(viewClass) + \"'.\");" +
        "  ReloaderUtil.checkAndReload(ClassReflectionUtil.getClassHierarchy(viewClass));" +
        "  viewInterceptors.clear();" +
        "  clientInterceptors.clear();" +
        // put the ordered containers into reloading mode
        "  org.zeroturnaround.javarebel.jboss7.base.JrOrderedItemContainer jrPostConstructInterceptors = (org.zeroturnaround.javarebel.jboss7.base.JrOrderedItemContainer) clientPostConstructInterceptors;" +
        "  org.zeroturnaround.javarebel.jboss7.base.JrOrderedItemContainer jrPreDestroyInterceptors = (org.zeroturnaround.javarebel.jboss7.base.JrOrderedItemContainer) clientPreDestroyInterceptors;" +
        "  jrPostConstructInterceptors.jrEnterReloading();" +
        "  jrPreDestroyInterceptors.jrEnterReloading();" +
        "  String key = MiscUtil.identityToString(this);" +
        "  MonitorUtil.enter(key);" +
        "  try {" +
        // reinit
        "    for (Iterator i = new ArrayList(__confs).iterator(); i.hasNext();) {" +
        "      Object[] arr = (Object[]) i.next();" +
        "      ViewConfigurator configurator = (ViewConfigurator) arr[0];" +
        "      DeploymentPhaseContext dpc = (DeploymentPhaseContext) arr[1];" +
        "      ViewDescription view = (ViewDescription) arr[2];" +
        "      try {" +
        "        configurator.configure(dpc, componentConfiguration, view, this);" +
        "      } catch(Exception e) {" +
        "        log.error(\"can't reconfigure\", e);" +
        "      }" +
        "    }" +
        "  } finally {" +
        "    MonitorUtil.exit(key);" +
        "    jrPostConstructInterceptors.jrExitReloading();" +
        "    jrPreDestroyInterceptors.jrExitReloading();" +
        "  }" +
        "}",
      ctClass));
  }

  /**
   * Makes the post-construct and pre-destroy interceptor adders return immediately while
   * the configuration is being replayed in reload().
   */
  private void shortCircuitMethodsDuringReconfiguration(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // These are the four adders whose calls are skipped during replay. The trailing comma is
    // allowed in an array initializer and adds no element.
    List<String> methodNames = Arrays.asList(new String[] {
      "addViewPostConstructInterceptor",
      "addClientPostConstructInterceptor",
      "addViewPreDestroyInterceptor",
      "addClientPreDestroyInterceptor",
    });

    // Each adder is patched on its own, so one that is missing does not stop the others from being
    // patched.
    for (String methodName : methodNames) {
      shortCircutMethodDuringReconfiguration(ctClass, methodName);
    }
  }

  private void shortCircutMethodDuringReconfiguration(CtClass ctClass, String methodName)
      throws CannotCompileException, NotFoundException {
    // The guard lets the patch work on server classes that lack some adders. A name the class does
    // not declare is skipped silently.
    if (JavassistUtil.hasDeclaredMethod(ctClass, methodName)) {
      // The inserted block returns before the original body whenever MonitorUtil reports this
      // instance's key as active, which is true only between reload's enter and exit. The bare
      // return compiles only because these adders return void.
      ctClass.getDeclaredMethod(methodName).insertBefore("{" +
        "  String key = MiscUtil.identityToString(this);" +
        "  if (MonitorUtil.isActive(key))" +
        "    return;" +
      "}");
    }
  }

}
