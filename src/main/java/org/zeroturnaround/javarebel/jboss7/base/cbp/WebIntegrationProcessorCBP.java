/*
 * Rewrites a web integration deployment processor so that, for Weld deployments, an extra listener
 * class is added to the web metadata's listener list and registered as a component. Classes
 * without a WELD_INITIAL_LISTENER field are left unchanged. Whether the target declares
 * registerAsComponent and createDependency decides which registration call is injected and whether
 * a second hook on isWeldDeployment is added.
 */
package org.zeroturnaround.javarebel.jboss7.base.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class WebIntegrationProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * The class is referenced only as a string literal inside injected source, so it is not loaded
   * here.
   */
  private static final String LISTENER_CLASS = "org.jboss.weld.JBossWeld2JRebelRegistrationHook";

  @Override
  public void process(final ClassPool cp, final ClassLoader classLoader, final CtClass ctClass) throws Exception {
    cp.importPackage("org.jboss.metadata.web.spec");
    cp.importPackage("org.jboss.metadata.web.jboss");

    cp.importPackage("org.jboss.as.weld.util");
    cp.importPackage("org.jboss.as.ee.weld");
    cp.importPackage("org.jboss.as.web.common");

    cp.importPackage("java.util");

    if (!JavassistUtil.hasDeclaredField(ctClass, "WELD_INITIAL_LISTENER")) {
      return;
    }

    // isWildFly8 is true only when registerAsComponent is declared and createDependency is not.
    // For example, a class with both methods gets only the isPartOfWeldDeployment hook.
    final boolean hasRegisterMethod = JavassistUtil.hasDeclaredMethod(ctClass, "registerAsComponent");
    final boolean isWildFly8 = hasRegisterMethod && !JavassistUtil.hasDeclaredMethod(ctClass, "createDependency");

    final CtMethod deploy = ctClass.getDeclaredMethod("deploy");
    deploy.instrument(new ExprEditor() {

      public void edit(MethodCall m) throws CannotCompileException {
        // The original boolean result is kept. Only when it is true is the listener added,
        // creating and setting the list first if it is null. The inherited four-argument
        // registerAsComponent is used if declared, otherwise the two-argument Utils one.
        if (m.getMethodName().equals("isPartOfWeldDeployment")) {
          m.replace("$_ = $proceed($$);if ($_) {"
            + "  ListenerMetaData meta = new ListenerMetaData();"
            + "  meta.setListenerClass(\"" + LISTENER_CLASS + "\");"
            + "  List listeners = webMetaData.getListeners();"
            + "  if (listeners == null) {"
            + "    listeners = new ArrayList();"
            + "    webMetaData.setListeners(listeners);"
            + "  }"
            + "  listeners.add(meta);"
            + "  "
            + (hasRegisterMethod ? "       registerAsComponent(\"" + LISTENER_CLASS + "\", module, deploymentUnit, applicationClasses);  "
                                 : "Utils.registerAsComponent(\"" + LISTENER_CLASS + "\", deploymentUnit);")
            + "}");
        } else if (isWildFly8 && m.getMethodName().equals("isWeldDeployment")) {
          // This covers the case where isWeldDeployment returned false but the unit is still part
          // of a Weld deployment. The merged metadata is read from the WarMetaData attachment
          // here, and module and applicationClasses must be in scope at the call.
          m.replace("$_ = $proceed($$);"
              + "if (!$_ && WeldDeploymentMarker.isPartOfWeldDeployment(deploymentUnit)) {"
                + "  WarMetaData warMetaData = (WarMetaData)deploymentUnit.getAttachment(WarMetaData.ATTACHMENT_KEY);"
                + "  JBossWebMetaData webMetaData = warMetaData.getMergedJBossWebMetaData();"
                + "  ListenerMetaData meta = new ListenerMetaData();"
                + "  meta.setListenerClass(\"" + LISTENER_CLASS + "\");"
                + "  List listeners = webMetaData.getListeners();"
                + "  if (listeners == null) {"
                + "    listeners = new ArrayList();"
                + "    webMetaData.setListeners(listeners);"
                + "  }"
                + "  listeners.add(meta);"
                + "  registerAsComponent(\"" + LISTENER_CLASS + "\", module, deploymentUnit, applicationClasses);"
              + "}");
        }
      }
    });

  }
}
