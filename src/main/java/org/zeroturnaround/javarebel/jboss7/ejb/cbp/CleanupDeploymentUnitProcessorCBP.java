/*
 * Rewrites the processed class's deploy method with Javassist. Each removeAttachment call inside
 * deploy is replaced: the attachment is read rather than removed, and if it is a Cleaner its
 * jrClean method runs. Unless the pool is detected as JBoss 7.0.0, deploy also enables EJB
 * reloading for the deployment unit when it returns.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.JBoss7VersionUtil;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

public class CleanupDeploymentUnitProcessorCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the injected source below refer to Cleaner without its package.
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");

    CtMethod deploy = ctClass.getDeclaredMethod("deploy");
    deploy.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("removeAttachment".equals(m.getMethodName())) {
          // Setting $_ to null makes the replaced call yield null. $0 is the call's target and $1
          // its key, so the attachment stays attached instead of being removed.
          m.replace("$_ = null;" +
              "Object o = $0.getAttachment($1);" +
              "if (o != null && o instanceof Cleaner) {" +
              "  ((Cleaner)o).jrClean();" +
              "}");
        }
      }
    });
    if (!JBoss7VersionUtil.isJboss700(cp)) {
        // insertAfter code runs only when deploy returns normally. $1 is deploy's first parameter,
        // whose deployment unit is handed to the reloader.
        deploy.insertAfter(JBoss7Reloader.class.getName() + ".enableEjbReloading($1.getDeploymentUnit());");
    }
  }
}
