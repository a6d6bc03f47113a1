/*
 * Makes the patched deployment processor implement JrDeploymentUnitProcessorUtil by adding two
 * methods. invokeDeploy forwards to a DeploymentUnitProcessor. getAllDeploymentModules collects a
 * deployment's modules. Every instance registers itself with JBoss7Reloader when constructed.
 * deployComponent first hands the component's interceptor factories to
 * JBoss7Reloader.registerComponent. Its addService calls are then traced, and one chosen install
 * call is skipped when JBoss7Reloader.isReload reports a reload of the unit.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.JBoss7VersionUtil;
import org.zeroturnaround.javarebel.jboss7.ejb.JrDeploymentUnitProcessorUtil;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

public class ComponentInstallProcessorCBP extends JavassistClassBytecodeProcessor {
  /**
   * This is Java source text rather than a logger. It is spliced into injected code, so the logger
   * is looked up each time that code runs.
   */
  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss7-EJB" + "\")";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source use short names such as Set, Method, IdentityHashMap,
    // Module, DeploymentUnit and Interceptors.
    JBoss7VersionUtil.importEjbPluginPackages(cp);
    cp.importPackage("java.util");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("org.jboss.as.ee.component");
    cp.importPackage("org.jboss.msc.service");
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.jboss.modules");
    cp.importPackage("org.jboss.invocation");

    // The cast in the constructor hook below compiles only because the class now implements this
    // interface.
    ctClass.addInterface(cp.get(JrDeploymentUnitProcessorUtil.class.getName()));

    // The parameters are typed Object and cast inside, so callers need no compile-time access to
    // the deployment types.
    ctClass.addMethod(CtMethod.make(
        " public void invokeDeploy(Object deploymentUnitProcessor, Object phaseContext) throws java.lang.Exception {" +
        "  ((org.jboss.as.server.deployment.DeploymentUnitProcessor) deploymentUnitProcessor).deploy((org.jboss.as.server.deployment.DeploymentPhaseContext) phaseContext);" +
        "}", ctClass));

    // Climbs from any unit to its top unit, adds the top module, then adds the module of each
    // sub-deployment, skipping nulls. For a top unit with a module and two sub-deployments, one of
    // which has no module, the result holds 2 modules. If the top unit has no module, the set
    // comes back empty even when sub-deployments have modules.
    ctClass.addMethod(CtMethod.make(
        "      public Set getAllDeploymentModules(Object deploymentUnitObject) {" +
        "      DeploymentUnit deploymentUnit = (DeploymentUnit) deploymentUnitObject;" +
        "        Set deploymentModules = new HashSet();" +
        "        final DeploymentUnit topDeploymentUnit = DeploymentUtils.getTopDeploymentUnit(deploymentUnit);" +
        "        final Module toplevelModule = topDeploymentUnit.getAttachment(org.jboss.as.server.deployment.Attachments.MODULE);" +
        "        if (toplevelModule != null) {" +
        "            deploymentModules.add(toplevelModule);" +
        "            final List subDeployments = topDeploymentUnit.getAttachmentList(org.jboss.as.server.deployment.Attachments.SUB_DEPLOYMENTS);" +
        "            Iterator it = subDeployments.iterator();" +
        "            while (it.hasNext()) {" +
        "                DeploymentUnit subDeploymentUnit = (DeploymentUnit) it.next();" +
        "                final Module subDeploymentModule = subDeploymentUnit.getAttachment(org.jboss.as.server.deployment.Attachments.MODULE);" +
        "                if (subDeploymentModule != null) {" +
        "                    deploymentModules.add(subDeploymentModule);" +
        "                }" +
        "            }" +
        "        }" +
        "        return deploymentModules;" +
        "    }", ctClass));

    // Only the first constructor returned by getConstructors gets the hook. insertAfter runs it
    // once construction has finished.
    ctClass.getConstructors()[0].insertAfter(JBoss7Reloader.class.getName() + ".register((JrDeploymentUnitProcessorUtil) this);");

    CtMethod deployComponent = ctClass.getDeclaredMethod("deployComponent");

    // Builds an identity map from each component Method to a single chained interceptor factory.
    // Lookups therefore need the same Method instances. $1 is the first parameter of
    // deployComponent, supplying the deployment unit, and $2 is the second, supplying the
    // component's class and interceptor lists.
    deployComponent.insertBefore(new StringBuilder()
      .append("IdentityHashMap componentInterceptors = new IdentityHashMap();")
      .append("Iterator it = $2.getDefinedComponentMethods().iterator();")
      .append("while (it.hasNext()) {")
      .append("  Method method = (Method) it.next();")
      .append("  componentInterceptors.put(method, Interceptors.getChainedInterceptorFactory($2.getComponentInterceptors(method)));")
      .append("}")
      .append(JBoss7Reloader.class.getName()).append(".registerComponent($1.getDeploymentUnit(),")
      .append("                                                       $2.getComponentClass(),")
      .append("                                                       Interceptors.getChainedInterceptorFactory($2.getPostConstructInterceptors()),")
      .append("                                                       Interceptors.getChainedInterceptorFactory($2.getPreDestroyInterceptors()),")
      .append("                                                       componentInterceptors);")
      .toString());

    deployComponent.instrument(new ExprEditor() {
      // Counts install call sites in the order the editor visits them. Because the count is kept
      // across edit calls, this editor instance must be used only once.
      int num = 0;

      @Override
      public void edit(MethodCall m) throws CannotCompileException {

        // The replacement logs the first argument at trace level, then makes the original call and
        // keeps its result in $_.
        if ("addService".equals(m.getMethodName())) {
          m
              .replace("if(" + LOG + ".isTraceEnabled())" + LOG
                  + ".trace(\"deployComponent {} \", $1);"
                  + "$_ = $proceed($$);");

        } else if ("install".equals(m.getMethodName())) {
          // If deployComponent has fewer than six install calls, nothing is wrapped.
          if (num == 5) {// only the sixth install call is skipped on reload
            // deploymentUnit here names a local variable of deployComponent.
            m.replace("if(!" + JBoss7Reloader.class.getName() + ".isReload(deploymentUnit)){"
                + "  $_ = $proceed($$);"
                + "}");
          }
          num++;
        }
      }

    });
  }

}
