/*
 * Patches an interceptor class so its processInvocation first gets the deployment unit of the
 * invocation's component and, while JBoss7Reloader reports a reload in progress for that unit,
 * logs and returns $1.proceed() without running the original body.
 */
package org.zeroturnaround.javarebel.jboss7.base.cbp.weld;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.base.JrDeploymentUnitHolder;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

public class WeldInjectionContextInterceptorCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source use the short names DeploymentUnit, Component and
    // LoggerFactory when Javassist compiles it.
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.jboss.as.ee.component");
    cp.importPackage("org.zeroturnaround.javarebel");

    // skip the Weld interceptor while an EJB reload is in progress
    CtMethod m = ctClass.getDeclaredMethod("processInvocation");
    // $1 is the first parameter of processInvocation, and the cast requires that its private data
    // under Component.class implement JrDeploymentUnitHolder.
    m.insertBefore(
        "{" +
            "  DeploymentUnit du = ((" + JrDeploymentUnitHolder.class.getName() + ")$1.getPrivateData(Component.class)).getDeploymentUnit();" +
            "  if (" + JBoss7Reloader.class.getName() + ".isReloadInProgress(du)) {" +
            "    LoggerFactory.getLogger(\"" + "JBoss7-EJB" + "\").info(\"Skip WeldInjectionContextInterceptor for {}\", $1.getPrivateData(Component.class));" +
            "    return $1.proceed();" +
            "  }" +
            "}");
  }

}
