package org.zeroturnaround.javarebel.jboss7.ejb.cbp.web;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

/**
 * During a reload, a web class whose component the module already has is not described and
 * registered again.
 */
public class WebComponentProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod deploy = ctClass.getDeclaredMethod("deploy");
    deploy.addLocalVariable("jrSkip", CtClass.booleanType);
    deploy.insertBefore("jrSkip = false;");

    deploy.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("addComponent".equals(m.getMethodName())) {
          // During a reload getComponentDescriptions returns only the re-added components, so every
          // web class gets a new description. One the module already has is dropped here;
          // hasComponent is false for components of changed classes, which are registered again.
          m.replace("jrSkip = " + JBoss7Reloader.class.getName() + ".isReloadInProgress(deploymentUnit) && $0.hasComponent($1.getComponentName());" +
              "if (!jrSkip) {" +
              "  $_ = $proceed($$);" +
              "}");
        } else if ("addToAttachmentList".equals(m.getMethodName()) || "put".equals(m.getMethodName())) {
          // The call that follows addComponent: the start service name on Undertow, the
          // instantiator on JBoss Web. It is skipped with its component, then the flag is reset.
          m.replace("if (!jrSkip) {" +
              "  $_ = $proceed($$);" +
              "}" +
              "jrSkip = false;");
        }
      }
    });
  }
}
