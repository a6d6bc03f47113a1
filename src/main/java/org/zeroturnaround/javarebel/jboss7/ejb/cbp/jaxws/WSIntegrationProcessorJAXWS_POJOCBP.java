/*
 * Patches processAnnotation of a JAX-WS POJO integration processor with two rules for reloads. A
 * class the module already has and that is not changed stops counting as a JAX-WS endpoint. A
 * JAXWSDeployment contains check that finds a match is reported as false and logged at info level.
 * It also adds isChangedComponent to EEModuleDescription, which as generated returns true for
 * every name, so the first rule currently never flips the result.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp.jaxws;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WSIntegrationProcessorJAXWS_POJOCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel.jboss7.reloader");
    // This import lets the injected code resolve LoggerFactory by its short name.
    cp.importPackage("org.zeroturnaround.javarebel");

    CtClass eeModuleDescription = cp.get("org.jboss.as.ee.component.EEModuleDescription");
    eeModuleDescription.addMethod(CtNewMethod.make(// language=JAVA
      "public boolean isChangedComponent(String name) { return true; }",
      eeModuleDescription));

    ctClass.getDeclaredMethod("processAnnotation").instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // $1 is the first argument of isJaxwsEndpoint. The code requires locals named unit and
        // moduleDescription. There is no fallback variant, so a compile failure propagates out of
        // process.
        if ("isJaxwsEndpoint".equals(m.getMethodName())) {
          m.replace(// language=JAVA
            "$_ = $proceed($$);" +
            "if ($_ && JBoss7Reloader.isReloadInProgress(unit) && moduleDescription.hasComponent($1.getClassName()) && !moduleDescription.isChangedComponent($1.getClassName())) {" +
            "  $_ = false;" +
            "}");
        } else if ("contains".equals(m.getMethodName()) && m.getClassName().contains("JAXWSDeployment")) {
          // m.getClassName() is the declared class of the called method, and any class whose name
          // contains JAXWSDeployment matches. Forcing false makes processAnnotation treat a URL
          // mapping that already exists from the earlier deployment as free.
          m.replace(// language=JAVA
            "$_ = $proceed($$);" +
            "if ($_ && JBoss7Reloader.isReloadInProgress(unit)) {" +
            "  LoggerFactory.getLogger(\"JBoss7\").info(\"Mapping reloading in WSIntegrationProcessorJAXWS_POJO caused URL collision, we'll hide it. \" + $1);" +
            "  $_ = false;" +
            "}");
        }
      }

    });
  }

}
