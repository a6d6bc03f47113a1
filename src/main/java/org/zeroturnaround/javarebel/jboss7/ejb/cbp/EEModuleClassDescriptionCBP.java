package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.JrEEModuleClassDescription;

/**
 * Makes the class description a JrEEModuleClassDescription: the annotation information gathered for
 * its class can be dropped before the annotation processors gather it again
 * (AbstractEEAnnotationProcessorCBP).
 */
public class EEModuleClassDescriptionCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrEEModuleClassDescription.class.getName()));
    // Only the description of the named class drops anything.
    ctClass.addMethod(CtMethod.make(
        "public void removeAnnotationInformation(String injectionTargetClassName) {" +
        "  if (className.equals(injectionTargetClassName)) annotationInformation.clear();" +
        "}", ctClass));
  }
}
