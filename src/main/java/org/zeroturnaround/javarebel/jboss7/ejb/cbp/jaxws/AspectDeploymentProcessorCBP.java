package org.zeroturnaround.javarebel.jboss7.ejb.cbp.jaxws;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.reloader.JaxwsReloader;

/**
 * Registers JAXWS deployment info with the reloader before a deployment aspect is started;
 * the aspect is only started when the registration allows it or it is an endpoint handler/service aspect.
 */
public class AspectDeploymentProcessorCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("deploy").instrument(new ExprEditor() {
      @Override
      public void edit(final MethodCall m) throws CannotCompileException {
        if ("start".equals(m.getMethodName())) {
          // $0 is the aspect and $1 the deployment. The aspect is always started when its class
          // name ends with one of the two names; otherwise it starts only when registerDeployment
          // returns true, and the call yields the default value.
          m.replace("if (" + JaxwsReloader.class.getName() + ".registerDeployment(phaseContext.getDeploymentUnit(), $1.getSimpleName(), $1.getService().getEndpoints())"
              + "    || $0.getClass().getName().endsWith(\"EndpointHandlerDeploymentAspect\")"
              + "    || $0.getClass().getName().endsWith(\"EndpointServiceDeploymentAspect\")) {"
              + "  $_ = $proceed($$);"
              + "}");
        }
      }
    });
  }
}
