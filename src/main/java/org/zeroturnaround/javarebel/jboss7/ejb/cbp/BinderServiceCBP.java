package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.JrReRegister;

/**
 * Makes the binder service a JrReRegister. The flag is false until a processor sets it before adding
 * the service, and ServiceRegistrationImplCBP reads it when a service of the same name is installed
 * again.
 */
public class BinderServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrReRegister.class.getName()));
    ctClass.addField(CtField.make("private volatile boolean jrRegister = false;", ctClass));
    ctClass.addMethod(CtMethod.make(
        "public void setRegister(boolean b) {" +
        "  jrRegister = b;" +
        "}", ctClass));
    ctClass.addMethod(CtMethod.make(
        "public boolean shouldRegister() {" +
        "  return jrRegister;" +
        "}", ctClass));
  }
}
