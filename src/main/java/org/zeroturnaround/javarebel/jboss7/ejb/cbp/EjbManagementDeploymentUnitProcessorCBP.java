package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.JBoss7VersionUtil;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

public class EjbManagementDeploymentUnitProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final String LOG_EJB = LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss7-EJB" + "\")";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    JBoss7VersionUtil.importEjbPluginPackages(cp);

    // The counter lives in the editor, so it counts createDeploymentSubModel calls in order within
    // installManagementResource.
    ctClass.getDeclaredMethod("installManagementResource").instrument(new ExprEditor() {
      int num;

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("createDeploymentSubModel".equals(m.getMethodName())) {
          // During a reload that call proceeds only when its third argument is null. Otherwise it
          // logs a warning and yields null, so its result must tolerate null.
          if(num == 1) {
            // only the second createDeploymentSubModel call is guarded
            m.replace(
              "if($3 == null || !" + JBoss7Reloader.class.getName() + ".isReload(deploymentUnit)) {"+
              "  $_ = $proceed($$);" +
              "} else{  " + LOG_EJB + ".warn(\"JR-3816 : skipping registration of {}\", $2); $_ = null;}");
          }
          // The counter is incremented after the check, so num is 1 exactly on the second call.
          num++;
        }
      }
    });
  }
}
