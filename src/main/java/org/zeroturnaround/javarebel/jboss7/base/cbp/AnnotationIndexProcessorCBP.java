/*
 * Rewrites the deploy method of the annotation-index step so each indexed resource root is tied to
 * its deployment unit. On entry, the unit comes from the first argument's getDeploymentUnit() and
 * is kept in the local _du. Every indexResourceRoot call inside deploy then goes through a
 * replacement body. That body first attaches the unit to the root argument and registers the
 * root's directory URL with JaxrsReloader under the unit and its name. Only after these steps does
 * it make the original call.
 */
package org.zeroturnaround.javarebel.jboss7.base.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.base.JrDeploymentUnitHolder;
import org.zeroturnaround.javarebel.jboss7.reloader.JaxrsReloader;

public class AnnotationIndexProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
        cp.importPackage(JrDeploymentUnitHolder.class.getName());

        CtMethod deploy = ctClass.getDeclaredMethod("deploy");
        // The local must be declared before insertBefore and the instrumented code can refer to
        // _du.
        deploy.addLocalVariable("_du", cp.get("org.jboss.as.server.deployment.DeploymentUnit"));
        deploy.insertBefore("{ _du = $1.getDeploymentUnit(); }");
        deploy.instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall m) throws CannotCompileException {
                if ("indexResourceRoot".equals(m.getMethodName())) {
                    // The cast succeeds only if the root argument's class implements
                    // JrDeploymentUnitHolder at run time. The original call's result is kept
                    // through $_ = $proceed($$).
                    m.replace("{ " +
                        " ((JrDeploymentUnitHolder) $1).setDeploymentUnit(_du);" +
                        "  " + JaxrsReloader.class.getName() + ".registerResourceRoot(_du, _du.getName(), $1.getRoot().asDirectoryURL());" +
                        "  $_ = $proceed($$); }");
                }
            }
        });
    }
}
