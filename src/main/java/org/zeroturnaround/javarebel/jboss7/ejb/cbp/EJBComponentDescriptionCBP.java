/*
 * Adds getJrTimerService, which delegates to getTimerService, and makes sure
 * isTimerServiceRequired exists. When it is missing, it is added as a bridge to
 * isTimerServiceApplicable. Then JrEJBComponentDescription is declared on the class.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.JrEJBComponentDescription;

public class EJBComponentDescriptionCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addMethod(CtNewMethod.make("public Object getJrTimerService() {" +
      "  return getTimerService();" +
      "}", ctClass));
    try {
      // getMethod also finds inherited methods, so the bridge is added only when no class in the
      // hierarchy has the method.
      ctClass.getMethod("isTimerServiceRequired", "()Z");
    } catch(NotFoundException e) {
      ctClass.addMethod(CtNewMethod.make("public boolean isTimerServiceRequired() {" +
        "  return isTimerServiceApplicable();" +
        "}", ctClass));
    }
    
    ctClass.addInterface(cp.get(JrEJBComponentDescription.class.getName()));
  }

}
