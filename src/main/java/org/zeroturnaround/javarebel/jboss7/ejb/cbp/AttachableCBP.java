package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.JrAttachable;

/**
 * Only tags the Attachable interface with JrAttachable; the removeAttachment(Object) body comes from
 * SimpleAttachableCBP, the class every attachable of the server extends.
 */
public class AttachableCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrAttachable.class.getName()));
  }
}
