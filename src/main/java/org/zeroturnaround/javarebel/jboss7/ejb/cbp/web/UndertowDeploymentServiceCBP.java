/*
 * Instruments an Undertow deployment service so JBoss7Reloader learns about its web context and
 * deployment. The class is first made a JrDeploymentUnitHolder. A new field records the deployment
 * unit passed to setDeploymentUnit. Then startContext is edited so that the servlet context and
 * the deployment are registered once they exist.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp.web;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.base.JrDeploymentUnit;
import org.zeroturnaround.javarebel.jboss7.base.JrDeploymentUnitHolder;
import org.zeroturnaround.javarebel.jboss7.ejb.JBoss7VersionUtil;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

public class UndertowDeploymentServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    JBoss7VersionUtil.importEjbPluginPackages(pool);
    pool.importPackage("org.jboss.as.server.deployment");
    pool.importPackage("org.zeroturnaround.javarebel.jboss7.ejb.jaxws");
    pool.importPackage("io.undertow.servlet.api");
    JrDeploymentUnitHolder.IMPLEMENT.process(pool, loader, ctClass);

    ctClass.addField(CtField.make("private volatile DeploymentUnit deploymentUnit = null;", ctClass));
    // setDeploymentUnit must run before startContext, or the registration below receives null.
    ctClass.getDeclaredMethod("setDeploymentUnit").insertAfter("deploymentUnit = $1;");

    CtMethod startContext = ctClass.getDeclaredMethod("startContext");
    // Each deploy call inside startContext keeps its result. Right after it, the servlet context
    // of the deployed deployment is registered together with the unit returned by
    // getDeploymentUnit.
    startContext.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("deploy".equals(m.getMethodName())) {
          m.replace(
              "$_ = $proceed($$);" +
              JBoss7Reloader.class.getName() + ".registerWebContext(deploymentManager.getDeployment().getServletContext(), " +
              "getDeploymentUnit());");
        }
      }
    });
    // Runs only when startContext returns normally. The stored unit is cast to JrDeploymentUnit
    // for this call.
    startContext.insertAfter("" +
        JBoss7Reloader.class.getName() + ".registerDeployment(" +
            " (" + JrDeploymentUnit.class.getName() + ") deploymentUnit, " +
            " getDeployment());");
  }

}
