package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

/**
 * For deployment processors that bind into a naming context through a private bindServices(...,
 * ServiceName contextServiceName). During a reload a call is skipped when the first binder service
 * it installs in that context already exists, so the re-run binds only into new contexts. Outside
 * a reload every call runs.
 */
public class DeploymentUnitProcessorBindServicesFilterCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Name of the first binding each processor's bindServices adds to the context.
   */
  private static final Map<String, String> BINDINGS = new HashMap<String, String>();
  static {
    BINDINGS.put("org.jboss.as.ee.beanvalidation.BeanValidationFactoryDeployer", "ValidatorFactory");
    BINDINGS.put("org.jboss.as.ee.naming.InApplicationClientBindingProcessor", "InAppClientContainer");
    BINDINGS.put("org.jboss.as.ee.naming.InstanceNameBindingProcessor", "InstanceName");
  }

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    final String binding = BINDINGS.get(ctClass.getName());
    CtMethod[] methods = ctClass.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      // the callers have the locals deploymentUnit and phaseContext
      methods[i].instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("bindServices".equals(m.getMethodName())) {
            int contextServiceNameIndex;
            try {
              contextServiceNameIndex = m.getMethod().getParameterTypes().length;
            } catch (NotFoundException e) {
              throw new CannotCompileException(e);
            }
            m.replace(
                "if (!" + JBoss7Reloader.class.getName() + ".isReload(deploymentUnit)" +
                "    || phaseContext.getServiceRegistry().getService($" + contextServiceNameIndex + ".append(new String[] {\"" + binding + "\"})) == null) {" +
                "  $proceed($$);" +
                "}");
          }
        }
      });
    }
  }
}
