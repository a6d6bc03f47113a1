/*
 * Adds the JrEndpoint interface to the class being processed through Javassist. No methods are
 * added.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp.jaxws;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.JrEndpoint;

public class EndpointCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // cp.get looks up JrEndpoint in the pool by name and throws NotFoundException if the pool
    // cannot see that class.
    ctClass.addInterface(cp.get(JrEndpoint.class.getName()));
  }

}
