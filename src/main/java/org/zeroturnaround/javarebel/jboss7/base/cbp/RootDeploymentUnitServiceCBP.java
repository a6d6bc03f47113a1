/*
 * Patches the server's root deployment unit service class with Javassist when it is loaded. The
 * class is made to implement JrDeploymentUnitService and gains a private createListener() method,
 * whose body depends on which server classes exist. A call is then appended to
 * createAndInitializeDeploymentUnit that passes the new unit and a fresh listener to
 * JBoss7Reloader.onUnitStarting. The caching policy keys the cached bytecode on the same two
 * probed classes, so a cached result always matches the branch that was chosen.
 */
package org.zeroturnaround.javarebel.jboss7.base.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jboss7.base.JrDeploymentUnitService;
import org.zeroturnaround.javarebel.jboss7.ejb.JBoss7VersionUtil;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.service.ServiceWaitListenerCBP;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

public class RootDeploymentUnitServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source strings below use short type names, including names
    // from the EJB plugin packages added by the first call.
    JBoss7VersionUtil.importEjbPluginPackages(cp);
    cp.importPackage("org.jboss.as.controller");
    cp.importPackage("org.jboss.msc.service");

    // enable to infer which phase stages are complete
    ctClass.addInterface(cp.get(JrDeploymentUnitService.class.getName()));

    // add createListener() matching the service classes available in this server
    createServiceInstallListener(cp, ctClass);

    // createListener was added just above, which has to happen first: the inserted source calls it
    // and is compiled immediately. In insertAfter, $_ is the value returned by the method, the new
    // deployment unit, and it is cast to JrDeploymentUnit.
    CtMethod ctMethod = ctClass.getDeclaredMethod("createAndInitializeDeploymentUnit");
    ctMethod.insertAfter("" +
      JBoss7Reloader.class.getName() + ".onUnitStarting((JrDeploymentUnit) $_, createListener());");
  }

  /**
   * The branches are checked in order: StabilityMonitor first, then the nested
   * ServiceWaitListener, and otherwise a no-op listener with a warning. Exactly one createListener
   * is added on every path, so the call inserted in process always compiles.
   */
  private void createServiceInstallListener(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    if (JavassistUtil.hasClass(cp, "org.jboss.msc.service.StabilityMonitor")) {
      ctClass.addMethod(CtMethod.make("private ServiceInstallListener createListener() {" +
          "  JrStabilityMonitor monitor = (JrStabilityMonitor) new org.jboss.msc.service.StabilityMonitor();" +
          "  return new Wildfly8ServiceInstallListener(monitor);" +
          "}",
        ctClass));
    } else if (JavassistUtil.hasClass(cp, "org.jboss.as.controller.AbstractRuntimeOnlyHandler$ServiceWaitListener")) {
      // The nested listener class is passed to makePublic before the generated body constructs it
      // with new.
      ServiceWaitListenerCBP.makePublic(cp.get("org.jboss.as.controller.AbstractRuntimeOnlyHandler$ServiceWaitListener"));
      ctClass.addMethod(CtMethod.make("private ServiceInstallListener createListener() {" +
          "  ServiceAwait serviceAwait = (ServiceAwait) new org.jboss.as.controller.AbstractRuntimeOnlyHandler$ServiceWaitListener();" +
          "  return new Jboss7ServiceInstallListener(serviceAwait);" +
          "}",
        ctClass));
      } else {
      LoggerFactory.getLogger("JBoss7-EJB").warn("ServiceInstallListener not supported");
      ctClass.addMethod(CtMethod.make("private ServiceInstallListener createListener() {" +
          "  return new NopServiceInstallListener();" +
          "}",
        ctClass));
    }
  }
  
  /**
   * Whether each probed class is present decides which createListener body is generated, so the
   * cache is keyed on both.
   */
  protected CachingPolicy getCachingPolicy(ClassPool cp) {
    return CachingPolicy.keyOnClasses(cp, new String[] {
      "org.jboss.msc.service.StabilityMonitor",
      "org.jboss.as.controller.AbstractRuntimeOnlyHandler$ServiceWaitListener"
    });
  }
}
