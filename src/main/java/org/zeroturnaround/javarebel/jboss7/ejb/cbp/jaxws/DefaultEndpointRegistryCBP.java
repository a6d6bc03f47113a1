package org.zeroturnaround.javarebel.jboss7.ejb.cbp.jaxws;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Disables the duplicate check in register, so an endpoint registered again replaces the entry
 * under its name, and unregistering a name that is not there does nothing.
 */
public class DefaultEndpointRegistryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("register").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("isRegistered".equals(m.getMethodName())) {
          m.replace("$_ = false;");
        }
      }
    });
    ctClass.getDeclaredMethod("unregister").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("isRegistered".equals(m.getMethodName())) {
          m.replace("$_ = $proceed($$);" +
              "if (!$_) {" +
              "  return;" +
              "}");
        }
      }
    });
  }
}
