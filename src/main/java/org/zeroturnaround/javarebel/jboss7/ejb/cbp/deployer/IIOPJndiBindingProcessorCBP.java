package org.zeroturnaround.javarebel.jboss7.ejb.cbp.deployer;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

/**
 * During a reload, a bindService(serviceTarget, contextServiceName, module) call in deploy is
 * skipped when the ORB binding of that context already exists, so the re-run binds ORB and
 * HandleDelegate only into new contexts. Outside a reload every call runs.
 */
public class IIOPJndiBindingProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("deploy").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("bindService".equals(m.getMethodName())) {
          m.replace(
              "if (!" + JBoss7Reloader.class.getName() + ".isReload(deploymentUnit)" +
              "    || phaseContext.getServiceRegistry().getService($2.append(new String[] {\"ORB\"})) == null) {" +
              "  $proceed($$);" +
              "}");
        }
      }
    });
  }
}
