/*
 * Rewrites deploy so that, while a unit reloads, an add call whose first argument is a
 * ResourceRoot proceeds only if that root reports itself reloadable. First, an isReloadable method
 * is compiled onto ResourceRoot so that the replacement source can call it.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp.deployer;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

/**
 * During reload, only reloadable resource roots are added to the composite index.
 */
public class CompositeIndexProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.jboss.as.server.deployment.module");

    // give ResourceRoot an isReloadable method that the replacement code below relies on
    CtClass stub = cp.get("org.jboss.as.server.deployment.module.ResourceRoot");
    // As compiled here, the method returns true for every ResourceRoot.
    stub.addMethod(CtNewMethod.make("public boolean isReloadable() { return true; }", stub));

    CtMethod deploy = ctClass.getDeclaredMethod("deploy");
    deploy.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("add".equals(m.getMethodName())) {
          // The call is matched by name alone, so any add in deploy is wrapped, and $1 is its
          // first argument. In a normal deploy the call always proceeds. During reload, a
          // non-ResourceRoot argument proceeds, and a ResourceRoot proceeds only when isReloadable
          // returns true.
          m.replace("if (!" + JBoss7Reloader.class.getName() + ".isReload(deploymentUnit) || "
              + "!($1 instanceof ResourceRoot) || ((ResourceRoot)$1).isReloadable()) { " + " $_ = $proceed($$);" + "}");
        }
      }
    });
  }
}
