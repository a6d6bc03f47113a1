/*
 * Rewrites the processed class's configure method so that each call to ViewConfigurator.configure
 * is followed by a call to jrAddConf on the ViewConfiguration argument. It passes along the
 * configurator, the deployment phase context and the view description. An empty jrAddConf is first
 * added to ViewConfiguration in the pool so that the injected call compiles.
 */
package org.zeroturnaround.javarebel.jboss7.base.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class DefaultFirstConfiguratorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.jboss.as.ee.component");
    cp.importPackage("org.jboss.as.server.deployment");

    CtClass vClass = cp.get("org.jboss.as.ee.component.ViewConfiguration");
    vClass.addMethod(CtNewMethod.make("public void jrAddConf(ViewConfigurator configurator, DeploymentPhaseContext dpc, ViewDescription view) {" +
                                      "}", vClass));

    CtMethod configure = ctClass.getDeclaredMethod("configure");
    configure.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Only configure calls whose declaring class is ViewConfigurator match; $0 is the
        // configurator and $4 its fourth argument, which must be a ViewConfiguration for jrAddConf
        // to resolve, while $2 is not passed on.
        if ("configure".equals(m.getMethodName()) && "org.jboss.as.ee.component.ViewConfigurator".equals(m.getClassName())) {
          // The original call runs first and keeps its result in $_, so jrAddConf sees the
          // configuration after the configurator has applied itself.
          m.replace("{" +
                    "  $_ = $proceed($$);" +
                    "  $4.jrAddConf($0, $1, $3);" +
                    "}");
        }
      }
    });
  }
}
