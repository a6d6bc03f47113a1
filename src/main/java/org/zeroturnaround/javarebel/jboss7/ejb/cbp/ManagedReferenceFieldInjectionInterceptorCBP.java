/*
 * Adds a guard to processInvocation that skips a field injection when a reinjection or reload is
 * under way and the field already holds a non-null value. The deployment unit is taken from the
 * invocation context's private data for Component, cast to JrDeploymentUnitHolder, and passed to
 * JBoss7Reloader.isReloadInProgress. Two shapes of the interceptor are handled. When the class
 * declares a targetReference field, the guard is inserted at the method start. Otherwise the guard
 * wraps the getReference call.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.base.JrDeploymentUnitHolder;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

public class ManagedReferenceFieldInjectionInterceptorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.reflect");
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.jboss.as.ee.component");
    
    CtMethod processInvocation = ctClass.getDeclaredMethod("processInvocation");

    // wildfly8 becomes true exactly when getDeclaredField throws NotFoundException for
    // targetReference. That result picks which form of the guard is generated.
    boolean wildfly8 = false;
    try {
      ctClass.getDeclaredField("targetReference");
    } catch (NotFoundException e) {
      wildfly8 = true;
    }
    
    if (wildfly8) {
      processInvocation.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          // The guard runs just before getReference, so an early return means no reference is
          // obtained. It reads the field from target and context, which must be names visible in
          // processInvocation.
          if ("getReference".equals(m.getMethodName())) {
            m.replace(
                  "DeploymentUnit deploymentUnit = ((" + JrDeploymentUnitHolder.class.getName() + ") context.getPrivateData(Component.class)).getDeploymentUnit();"
                  + "if (" + JBoss7Reloader.class.getName() + ".isReinjecting() || " + JBoss7Reloader.class.getName() + ".isReloadInProgress(deploymentUnit)) { "
                  + " Object existingInjection = field.get(target); " 
                  + " if (!field.getType().isPrimitive() && existingInjection != null) {"
                  + "   return context.proceed();"
                  + " }"
                  + "}" 
                  + "$_ = $proceed($$);");
          }
        }
      });
    } else {
      // Here the target instance comes from targetReference, and $1 is the invocation context.
      // Primitive fields are never skipped: field.get boxes a primitive, so it is never null, and
      // its value cannot show whether an injection already happened.
      processInvocation.insertBefore(
        "DeploymentUnit deploymentUnit = ((" + JrDeploymentUnitHolder.class.getName() + ") $1.getPrivateData(Component.class)).getDeploymentUnit();"
        +"if (" + JBoss7Reloader.class.getName() + ".isReinjecting() || " + JBoss7Reloader.class.getName() + ".isReloadInProgress(deploymentUnit)) { "
        + " Object jrTarget = ((org.jboss.as.naming.ManagedReference) targetReference.get()).getInstance(); "
        + " Object existingInjection = field.get(jrTarget); "
        + " if (!field.getType().isPrimitive() && existingInjection != null) {"
        + "   return context.proceed();"
        + " }"
        + "}");
    }
  }
}
