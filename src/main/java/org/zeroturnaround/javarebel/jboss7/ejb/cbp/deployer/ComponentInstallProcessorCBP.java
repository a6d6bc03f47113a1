/*
 * Rewrites a JBoss deployment processor class with Javassist so that the EJB components it
 * installs are reported to JBoss7Reloader. The class gains an interface and two generated helper
 * methods, and its constructor registers each new instance with the reloader. deployComponent is
 * wrapped so that it registers the component's interceptor factories first, records every service
 * name passed to addService, and then registers a state cleaner per recorded service for
 * reloadable component classes. processBindings gets the same cleaner registration for the value
 * each install call returns.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp.deployer;

import java.util.List;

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
   * Holds Java source text, not a logger: an expression spliced into generated code so the
   * "JBoss7-EJB" logger is fetched each time that code runs.
   */
  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss7-EJB" + "\")";
  
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the source strings below use short names such as DeploymentUnit, Set,
    // Method and ServiceName, which CtMethod.make and the insert calls could not compile
    // otherwise.
    JBoss7VersionUtil.importEjbPluginPackages(cp);
    
    cp.importPackage("java.util");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.jboss.as.ee.component");
    cp.importPackage("org.jboss.msc.service");
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.jboss.modules");
    cp.importPackage("org.jboss.invocation");
    
    ctClass.addInterface(cp.get(JrDeploymentUnitProcessorUtil.class.getName()));
    ctClass.addMethod(CtMethod.make(
        "public void invokeDeploy(Object deploymentUnitProcessor, Object phaseContext)" +
        " throws java.lang.Exception {" +
        "  ((org.jboss.as.server.deployment.DeploymentUnitProcessor) deploymentUnitProcessor)" +
        ".deploy((org.jboss.as.server.deployment.DeploymentPhaseContext) phaseContext);" +
        "}", ctClass));
    
    // Walks up to the top deployment unit, then adds its module and each subdeployment module that
    // is not null; if the top unit has no module, the set stays empty even when subdeployments
    // have modules.
    ctClass.addMethod(CtMethod.make(
        "public Set getAllDeploymentModules(Object deploymentUnitObject) {" +
        "  DeploymentUnit deploymentUnit = (DeploymentUnit) deploymentUnitObject;" +
        "  Set deploymentModules = new HashSet();" +
        "  final DeploymentUnit topDeploymentUnit = DeploymentUtils.getTopDeploymentUnit(deploymentUnit);" +
        "  final Module toplevelModule = topDeploymentUnit.getAttachment(org.jboss.as.server.deployment.Attachments.MODULE);" +
        "  if (toplevelModule != null) {" +
        "    deploymentModules.add(toplevelModule);" +
        "    final List subDeployments = topDeploymentUnit.getAttachmentList(org.jboss.as.server.deployment.Attachments.SUB_DEPLOYMENTS);" +
        "    Iterator it = subDeployments.iterator();" +
        "    while (it.hasNext()) {" +
        "      DeploymentUnit subDeploymentUnit = (DeploymentUnit) it.next();" +
        "      final Module subDeploymentModule = subDeploymentUnit.getAttachment(org.jboss.as.server.deployment.Attachments.MODULE);" +
        "      if (subDeploymentModule != null) {" +
        "        deploymentModules.add(subDeploymentModule);" +
        "      }" +
        "    }" +
        "  }" +
        "  return deploymentModules;" +
        "}", ctClass));
    
    // Only the first declared constructor is changed; insertAfter runs the call after the
    // constructor body, so the instance is fully built when it is registered.
    ctClass.getConstructors()[0].insertAfter(
        JBoss7Reloader.class.getName() + ".register((JrDeploymentUnitProcessorUtil) this);");
    
    // register the component with its interceptors and collect the names of the services it adds,
    // so state cleaners can be registered for them afterwards
    CtMethod deployComponent = ctClass.getDeclaredMethod("deployComponent");
    // Declared as a method local so that the code inserted before, the replaced addService calls
    // and the code inserted after all share one list.
    deployComponent.addLocalVariable("serv", cp.get(List.class.getName()));
    
    // $1 and $2 are the method's first two parameters; each defined method maps by identity to one
    // chained interceptor factory, and serv starts as a fresh list on every call.
    deployComponent.insertBefore(
        "IdentityHashMap componentInterceptors = new IdentityHashMap();" +
        "Iterator it = $2.getDefinedComponentMethods().iterator();" +
        "while (it.hasNext()) {" +
        "  Method method = (Method) it.next();" +
        "  componentInterceptors.put(method, Interceptors.getChainedInterceptorFactory($2.getComponentInterceptors(method)));" +
        "}" +
        JBoss7Reloader.class.getName() + ".registerComponent($1.getDeploymentUnit()," +
        "                                                       $2.getComponentClass()," +
        "                                                       Interceptors.getChainedInterceptorFactory($2.getPostConstructInterceptors())," +
        "                                                       Interceptors.getChainedInterceptorFactory($2.getPreDestroyInterceptors())," +
        "                                                       componentInterceptors);" +
        "serv = new ArrayList();" +
        "");
    
    deployComponent.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("addService".equals(m.getMethodName())) {
          // The name is recorded before the real call, and $_ = $proceed($$) keeps the original
          // call and passes its return value back to the caller unchanged.
          m.replace( // ServiceBuilder.addService
              "if(" + LOG + ".isTraceEnabled())" +
              "  " + LOG + ".trace(\"deployComponent {} {}\", $1, org.zeroturnaround.javarebel.integration.util.MiscUtil.identityToString($2));" +
              "serv.add($1);" +
              "$_ = $proceed($$);" +
              "");
        }
      }
    });
    
    // Code added with insertAfter runs only when deployComponent returns normally, so a thrown
    // exception leaves no cleaners registered; each recorded name is looked up again in the unit's
    // service registry.
    deployComponent.insertAfter(
        "if (ReloaderFactory.getInstance().isReloadableClass($2.getComponentClass())) {" +
        "  DeploymentUnit deploymentUnit = $1.getDeploymentUnit();" +
        "  for (int i = 0; i < serv.size(); i++) {" +
        "    " + JBoss7Reloader.class.getName() + ".registerStateCleaner(deploymentUnit, $2.getComponentClass(), deploymentUnit.getServiceRegistry().getService((ServiceName)serv.get(i)));" +
        "  }" +
        "}");
    
    
    // for reloadable components, register a state cleaner for each installed binding service
    ctClass.getDeclaredMethod("processBindings").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("install".equals(m.getMethodName())) {
          // configuration and phaseContext are resolved by name inside processBindings; the
          // cleaner is registered only after install has returned its result.
          m.replace("$_ = $proceed($$);" +
              "if (ReloaderFactory.getInstance().isReloadableClass(configuration.getComponentClass())) {" +
              "  " + JBoss7Reloader.class.getName() + ".registerStateCleaner(phaseContext.getDeploymentUnit(), configuration.getComponentClass(), $_);" +
              "}");
        }
      }
    });
  }
}
