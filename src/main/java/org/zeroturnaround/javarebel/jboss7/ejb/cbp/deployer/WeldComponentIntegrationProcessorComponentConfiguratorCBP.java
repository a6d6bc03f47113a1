package org.zeroturnaround.javarebel.jboss7.ejb.cbp.deployer;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * The configurator is what calls addWeldIntegration, so it sets the jrDeploymentUnit thread-local
 * that WeldComponentIntegrationProcessorCBP adds and its install hooks read.
 */
public class WeldComponentIntegrationProcessorComponentConfiguratorCBP extends CacheAwareJavassistClassBytecodeProcessor {
    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        String processor = "org.jboss.as.weld.deployment.processors.WeldComponentIntegrationProcessor";

        // The field is added by WeldComponentIntegrationProcessorCBP. If the pool's copy of the outer
        // class lacks it, a stub lets the code below compile.
        CtClass processorClass = cp.get(processor);
        if (!JavassistUtil.hasDeclaredField(processorClass, "jrDeploymentUnit")) {
            processorClass.addField(CtField.make("public static final ThreadLocal jrDeploymentUnit = null;", processorClass));
        }

        // Set before addWeldIntegration runs, for the unit of the phase context in hand.
        ctClass.getDeclaredMethod("configure").insertBefore(
                processor + ".jrDeploymentUnit.set(new java.lang.ref.WeakReference($1.getDeploymentUnit()));");
    }
}
