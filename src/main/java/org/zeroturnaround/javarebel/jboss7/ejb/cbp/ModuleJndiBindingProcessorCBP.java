/*
 * Wraps addJndiBinding so that exceptions are logged rather than propagated, and traces each
 * binding name. In deploy, the first addJndiBinding call site runs only when
 * JBoss7Reloader.isReload reports that the unit is not being reloaded.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

public class ModuleJndiBindingProcessorCBP extends JavassistClassBytecodeProcessor {
  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss7-EJB" + "\")";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
     // Set only when the four-parameter addJndiBinding exists. This decides how many arguments the
     // delegating call passes.
     boolean wildfly8 = false;
     CtMethod addJndiBinding = null;
     try {
       addJndiBinding = ctClass.getDeclaredMethod("addJndiBinding",
        new CtClass[] {cp.get("org.jboss.as.ee.component.EEModuleConfiguration"),
                       cp.get("org.jboss.as.ee.component.BindingConfiguration"),
                       cp.get("org.jboss.as.server.deployment.DeploymentPhaseContext"),
                       cp.get("java.util.List") });

       wildfly8 = true;
     } catch (NotFoundException ex) {
       // The fallback looks the method up by name alone, for classes without the four-parameter
       // signature.
       addJndiBinding = ctClass.getDeclaredMethod("addJndiBinding");

     }
    // The original body is copied to __addJndiBinding before setBody replaces it, so the original
    // logic stays callable.
    ctClass.addMethod(CtNewMethod.copy(addJndiBinding, "__addJndiBinding", ctClass, null));
    // Delegates with four or seven arguments to match the signature found. Any Exception is caught
    // and logged at error level, so callers never see it.
    addJndiBinding.setBody(
        "try {" +
          "  if(" + LOG + ".isTraceEnabled())" + LOG + ".trace(\"registering JNDI component: \" + $2.getName());" +
           (wildfly8 ? "__addJndiBinding($1, $2, $3, $4);" : "__addJndiBinding($1, $2, $3, $4, $5, $6, $7);") +
        "} catch(Exception e) {" +
          LOG + ".error(\"can't register JNDI component\", e);" +
        "}");

    CtMethod deploy = ctClass.getDeclaredMethod("deploy");

    deploy.instrument(new ExprEditor() {
      // Only the first addJndiBinding call site visited in deploy is wrapped, and later call sites
      // are left unchanged.
      boolean fisrst = true;

      @Override
      public void edit(MethodCall m) throws CannotCompileException {

        if (fisrst && "addJndiBinding".equals(m.getMethodName())) {
          m.replace(
              "if(!" + JBoss7Reloader.class.getName() + ".isReload(deploymentUnit)) {" +
              "   $_ = $proceed($$);" +
              "}");

          fisrst = false;
        }
      }
    });

  }

}
