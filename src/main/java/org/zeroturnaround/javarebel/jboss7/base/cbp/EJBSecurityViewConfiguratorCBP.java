/*
 * Rewrites the `configure` method of the processed class so that its work is skipped while a
 * deployment unit is being reloaded, or while a monitor keyed on the view configuration's identity
 * string is active. The rewrite depends on `Jboss7Plugin.SECURITY_RELOADING_ENABLED`. When the
 * flag is set, only the `install` calls inside `configure` are suppressed. Otherwise the whole
 * method returns early and logs a trace message. The caching policy is keyed on the same flag, so
 * the cached bytecode matches the chosen branch.
 */
package org.zeroturnaround.javarebel.jboss7.base.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.Jboss7Plugin;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

public class EJBSecurityViewConfiguratorCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    if (Jboss7Plugin.SECURITY_RELOADING_ENABLED) {
      // Each call named `install` inside `configure` is wrapped. The original call runs through
      // `$_ = $proceed($$)` only when neither condition holds, and the rest of `configure` still
      // runs.
      ctClass.getDeclaredMethod("configure").instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if ("install".equals(m.getMethodName())) {
            m.replace("{" +
                      "  if (!" + JBoss7Reloader.class.getName() + ".isReload(context.getDeploymentUnit())" +
                      " && !MonitorUtil.isActive(MiscUtil.identityToString(viewConfiguration))" +
                      ")" +
                      "    $_ = $proceed($$);" +
                      "}");
          }
        }
      });
    } else {
      // The inserted code refers to `context` and `viewConfiguration` as names in scope inside
      // `configure`, and `$3` is its third parameter, which appears only in the trace message.
      ctClass.getDeclaredMethod("configure").insertBefore("{" +
          "  if (" + JBoss7Reloader.class.getName() + ".isReload(context.getDeploymentUnit())" +
          " || MonitorUtil.isActive(MiscUtil.identityToString(viewConfiguration))) {" +
          "    LoggerFactory.getLogger(\"JBoss7-EJB\").trace(\"Skipping EJBSecurityViewConfigurator.configure for {}\", $3);" +
          "    return;" +
          "  }" +
          "}");
    }
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp) {
    // Bytecode transformed under one flag value is not reused when the flag differs, because the
    // two branches produce different code.
    return CachingPolicy.keyOnFlags(Jboss7Plugin.SECURITY_RELOADING_ENABLED);
  }
}
