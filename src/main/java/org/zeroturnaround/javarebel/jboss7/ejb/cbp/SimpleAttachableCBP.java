/*
 * Adds a public removeAttachment method that removes a key from attachments and returns whatever
 * that remove call returns.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class SimpleAttachableCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // attachments must be a field of the processed class with a remove(Object) method. For a Map,
    // a missing key yields null.
    ctClass.addMethod(CtMethod.make(""
        + "public Object removeAttachment(Object key) {"
        + "  return attachments.remove(key);"
        + "}", ctClass));
  }
}
