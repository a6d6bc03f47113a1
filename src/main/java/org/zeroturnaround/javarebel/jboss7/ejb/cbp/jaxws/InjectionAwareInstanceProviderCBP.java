/*
 * Makes the processed class implement CachingEndpointInstanceProvider and adds invalidate(String),
 * which removes a class name's entry from the class's existing cache field.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp.jaxws;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.CachingEndpointInstanceProvider;

public class InjectionAwareInstanceProviderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(CachingEndpointInstanceProvider.class.getName()));

    // This body compiles only if the target class already has a field named cache that accepts
    // remove with a String. Otherwise CtMethod.make throws CannotCompileException.
    ctClass.addMethod(CtMethod.make(// language=JAVA
      "public void invalidate(String className) {" +
      "  cache.remove(className);" +
      "}",
      ctClass));
  }

}
