package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

/**
 * Deployment sub-resources of a subsystem (for example the EJB3 management resources) are registered
 * once per unit. When a processor registers one again during a reload, the resource already
 * registered under that address is kept and returned instead of failing as a duplicate, as
 * EjbManagementDeploymentUnitProcessorCBP does for the older API.
 */
public class DeploymentResourceSupportCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("registerDeploymentSubResource").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // register(Resource parent, PathElement element, Resource resource) is private static.
        if ("register".equals(m.getMethodName())) {
          m.replace("if (" + JBoss7Reloader.class.getName() + ".isReload(deploymentUnit) && $1.hasChild($2)) {" +
                    "  $_ = $1.getChild($2);" +
                    "} else {" +
                    "  $_ = $proceed($$);" +
                    "}");
        }
      }
    });
  }
}
