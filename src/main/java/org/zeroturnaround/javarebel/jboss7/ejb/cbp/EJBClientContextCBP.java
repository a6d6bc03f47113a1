/*
 * Makes the client context a class event listener that removes the reloaded class's entry from
 * proxyInfoValue, so the stored proxy information for that class is dropped. Classes without that
 * field are left unpatched.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class EJBClientContextCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // skipIfNoField comes before the other steps, so the onClassEvent body, which names
    // proxyInfoValue, is only compiled when the field exists.
    CBPs.process(cp, ctClass)
      .importPackage("org.zeroturnaround.javarebel")
      .skipIfNoField("proxyInfoValue")
      .addInterface(ClassEventListener.class)
      .addMethod("public int priority() {" +
        "  return ClassEventListener.PRIORITY_DEFAULT;" +
        "}")
      .addMethod("public void onClassEvent(int eventType, Class klass) {" +
        "  proxyInfoValue.remove(klass);" +
        "}");
  }

}
