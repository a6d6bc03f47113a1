/*
 * Rewrites the interceptor class at load time so that its processInvocation first checks whether
 * the invoked component's deployment unit is being reloaded. If it is, the call is logged and
 * passed straight on. The deployment unit is read from the component kept in the invocation's
 * private data, which must implement the holder interface.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp.deployer;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.base.JrDeploymentUnitHolder;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

/**
 * <p>
 * While a reload of the component's deployment unit is in progress, skips
 * this interceptor's own work and passes the invocation on.
 * </p>
 */
public class WeldComponentIntegrationProcessorAbstractInjectionTargetDelegatingInterceptorCBP extends JavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // The imports let the inserted source use the short names DeploymentUnit and Component, or
        // Javassist could not compile it.
        cp.importPackage("org.jboss.as.server.deployment");
        cp.importPackage("org.jboss.as.ee.component");

        CtMethod processInvocation = ctClass.getDeclaredMethod("processInvocation");
        // $1 is the method's first argument; returning its proceed() result skips the original
        // body entirely.
        processInvocation.insertBefore(
            "DeploymentUnit deploymentUnit = ((" + JrDeploymentUnitHolder.class.getName() + ")$1.getPrivateData(Component.class)).getDeploymentUnit();" +
            "if (" + JBoss7Reloader.class.getName() + ".isReloadInProgress(deploymentUnit)) {" +
            "  " + LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss7-EJB" + "\").info(\"Skip postConstruct for {}\", $1.getPrivateData(Component.class));" +
            "  return $1.proceed();" +
            "}"
        );
    }

}
