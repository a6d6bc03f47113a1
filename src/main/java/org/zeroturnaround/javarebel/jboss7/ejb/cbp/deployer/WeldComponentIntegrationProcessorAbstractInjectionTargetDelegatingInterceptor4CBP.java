package org.zeroturnaround.javarebel.jboss7.ejb.cbp.deployer;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * The preDestroy interceptor: an instance destroyed after its WeldComponentService was stopped,
 * as a reload does for the services of changed components, finds no injection target and is
 * left alone.
 */
public class WeldComponentIntegrationProcessorAbstractInjectionTargetDelegatingInterceptor4CBP extends JavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // WeldComponentService.stop sets the injection target to null.
        ctClass.getDeclaredMethod("run").insertBefore(
            "if (val$weldComponentService.getInjectionTarget() == null) {" +
            "  return;" +
            "}"
        );
    }

}
