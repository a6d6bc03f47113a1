/*
 * Rewrites deploy so that, during a reload, an install call is skipped when the service registry
 * already holds the control point service named from that call's arguments.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp.deployer;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

public class EJBComponentSuspendDeploymentUnitProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(final ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.wildfly.extension.requestcontroller");

    CtMethod deploy = ctClass.getDeclaredMethod("deploy");
    deploy.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("install".equals(m.getMethodName())) {
          // $2 and $3 are the second and third arguments of install, and they build the looked-up
          // service name. Outside reload the call proceeds. During reload it proceeds only if no
          // such service is found, so an existing control point is left as it is.
          m.replace("{" + "  if (!" + JBoss7Reloader.class.getName()
              + ".isReload(deploymentUnit) || context.getServiceRegistry()"
              + ".getService(ControlPointService.serviceName($2, $3)) == null) {" + "    $_ = $proceed($$);  }" + "}");
        }
      }
    });
  }
}
