/*
 * Makes a JBoss deployment processor class implement JrDeploymentUnitProcessorUtil and wires its
 * component install path into JBoss7Reloader. The added methods let the reloader run another
 * processor's deploy with that processor's identity pushed onto a stack, ask whether a subsystem
 * should run, and collect the modules of a deployment and all its subdeployments. The first
 * constructor registers the instance with the reloader. deployComponent is changed in three places
 * that share the local list serv: setup at the start, recording at each addService call, and
 * cleanup registration at the end. processBindings flags JrReRegister services and registers state
 * cleaners for the controllers it installs.
 */
package org.zeroturnaround.javarebel.jboss7.base.cbp;

import java.util.List;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.JBoss7VersionUtil;
import org.zeroturnaround.javarebel.jboss7.ejb.JrDeploymentUnitProcessorUtil;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;
import org.zeroturnaround.javarebel.jboss7.reloader.JaxrsReloader;

public class ComponentInstallProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final String LOG = LoggerFactory.class.getName()+".getLogger(\"" + "JBoss7-EJB" + "\")";
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports must all be in place before any CtMethod.make call below, because the injected
    // source uses simple names from these packages.
    JBoss7VersionUtil.importEjbPluginPackages(cp);
    
    cp.importPackage("java.util");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.util");
    cp.importPackage("org.jboss.as.ee.component");
    cp.importPackage("org.jboss.msc.service");
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.jboss.modules");
    cp.importPackage("org.jboss.invocation");
    cp.importPackage("org.jboss.as.ejb3.component");
    cp.importPackage("org.zeroturnaround.javarebel.jboss7.ejb");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addInterface(cp.get(JrDeploymentUnitProcessorUtil.class.getName()));
    
    // Popping inside finally keeps the reloader's id stack balanced even when deploy throws, so a
    // failed processor does not leave its id attached to later deployments.
    ctClass.addMethod(CtMethod.make("public void invokeDeploy(Object deploymentUnitProcessor, Object phaseContext) throws java.lang.Exception {" +
          "  " + JBoss7Reloader.class.getName() + ".pushDeploymentUnitProcessorId(MiscUtil.identityToString(deploymentUnitProcessor));" +
          "  try {" +
          "  ((org.jboss.as.server.deployment.DeploymentUnitProcessor) deploymentUnitProcessor).deploy((org.jboss.as.server.deployment.DeploymentPhaseContext) phaseContext);" +
          "  } finally {" +
          "  " + JBoss7Reloader.class.getName() + ".popDeploymentUnitProcessorId();" +
          "  }" +
          "}", ctClass));

	// If any of these members fails to compile, for example because the server lacks a class they
	// name, the catch block adds a shouldRun that always answers TRUE.
	try {    
	    // shouldRun() is looked up reflectively, as it may be missing; without it every subsystem runs
	    ctClass.addMethod(CtMethod.make("static private Method getShouldRun() {" +
	        "  try {" +
	        "    return ReflectionUtil.getDeclaredMethod(Class.forName(\"org.jboss.as.server.deployment.DeploymentUnitPhaseService\"), \"shouldRun\", new Class[] { DeploymentUnit.class, RegisteredDeploymentUnitProcessor.class });" +
	        "  } catch (Exception e) {" +
	        "    " + LOG + ".warn(\"Method lookup failed with \" + e, e);" +
	        "    return null;" +
	        "  }" +
	        "}", ctClass));
	    // The static initializer runs getShouldRun once, when the class is initialised; the field
	    // stays null if the lookup failed.
	    ctClass.addField(CtField.make("private static final Method jrShouldRun = getShouldRun();", ctClass));
	    // The registration is built from 0, null and the subsystem name, so the server's static
	    // shouldRun is asked only about that subsystem for this deployment unit. The answer is
	    // returned unchanged.
	    ctClass.addMethod(CtMethod.make("public Boolean shouldRun(String subsystemName, Object phaseContext) throws java.lang.Exception {" +
	          "  if (jrShouldRun == null)" + 
	          "    return Boolean.TRUE;" +
	          "  DeploymentPhaseContext dpc = (DeploymentPhaseContext)phaseContext;" +
	          "  RegisteredDeploymentUnitProcessor tester = new RegisteredDeploymentUnitProcessor(0, null, subsystemName);" +
	          "  return (Boolean)jrShouldRun.invoke(null, new Object[]{ dpc.getDeploymentUnit(), tester });" + 
	          "}", ctClass));
	} 
	catch (CannotCompileException e) {
	    // This fallback lets every subsystem run.
	    ctClass.addMethod(CtMethod.make("public Boolean shouldRun(String subsystemName, Object phaseContext) throws java.lang.Exception {" +
	          "  return Boolean.TRUE;" +
	          "}", ctClass));
	}
	
    
    // Starts from the top deployment unit, so any unit of an ear gives the same set. If the top
    // unit has no MODULE attachment, the set is empty even when subdeployments have modules;
    // subdeployments without a module are skipped.
    ctClass.addMethod(CtMethod.make("public Set getAllDeploymentModules(Object deploymentUnitObject) {" + 
        "  DeploymentUnit deploymentUnit = (DeploymentUnit) deploymentUnitObject;" +
        "  Set deploymentModules = new HashSet();" +
        "  final DeploymentUnit topDeploymentUnit = DeploymentUtils.getTopDeploymentUnit(deploymentUnit);" +
        "  final Module toplevelModule = topDeploymentUnit.getAttachment(org.jboss.as.server.deployment.Attachments.MODULE);" +
        "  if (toplevelModule != null) {  " +
        "    deploymentModules.add(toplevelModule);  " +
        "" +
        "    final List subDeployments = topDeploymentUnit.getAttachmentList(org.jboss.as.server.deployment.Attachments.SUB_DEPLOYMENTS);" +
        "" +
        "    Iterator it = subDeployments.iterator();" +
        "    while (it.hasNext()) {" +
        "      DeploymentUnit subDeploymentUnit = (DeploymentUnit) it.next();" +
        "" +
        "      final Module subDeploymentModule = subDeploymentUnit.getAttachment(org.jboss.as.server.deployment.Attachments.MODULE);" +
        "" +
        "      if (subDeploymentModule != null) {" +
        "        deploymentModules.add(subDeploymentModule);" +
        "      }" +
        "    }" +
        "  }" +
        "  return deploymentModules;" +
        "}", ctClass));
    
    // register this DUP in reloader
    ctClass.getConstructors()[0].insertAfter(JBoss7Reloader.class.getName() + ".register((JrDeploymentUnitProcessorUtil) this);");
    
    CtMethod deployComponent = ctClass.getDeclaredMethod("deployComponent");
    // serv is declared as a method-level local so that the prologue, the rewritten addService
    // calls and the epilogue all see the same list. The prologue assigns it before any addService
    // call can run.
    deployComponent.addLocalVariable("serv", cp.get(List.class.getName()));
    // $1 is the phase context and $2 the component configuration. Interceptor factories are keyed
    // by Method identity. The timeout map is built only for a JrEJBComponentDescription that
    // requires a timer service; otherwise it is passed as null. For example, a bean with a timeout
    // method and two schedule methods gets a map holding exactly those three methods. Registration
    // with the reloader happens before the JAX-RS reloader is notified.
    deployComponent.insertBefore("IdentityHashMap componentInterceptors = new IdentityHashMap();" +
           "Iterator it = $2.getDefinedComponentMethods().iterator();" +
           "while (it.hasNext()) {" +
           "  Method method = (Method) it.next();" +
           "  componentInterceptors.put(method, Interceptors.getChainedInterceptorFactory($2.getComponentInterceptors(method)));" +
           "}" +
           "IdentityHashMap timeoutInterceptors = null;" +
           "Object timerService = null;" +
           "if ($2.getComponentDescription() instanceof JrEJBComponentDescription) {" +
           "  JrEJBComponentDescription ejbComponentDescription = (JrEJBComponentDescription)$2.getComponentDescription();" +
           "  timerService = ejbComponentDescription.getJrTimerService();" +
           "  if (ejbComponentDescription.isTimerServiceRequired()) {" +
           "    timeoutInterceptors = new IdentityHashMap();" +
           "    it = $2.getDefinedComponentMethods().iterator();" +
           "    while (it.hasNext()) {" +
           "      Method method = (Method) it.next();" +
           "      if (((ejbComponentDescription.getTimeoutMethod() != null) &&" +
           "           (ejbComponentDescription.getTimeoutMethod().equals(method))) ||" +
           "          (ejbComponentDescription.getScheduleMethods().containsKey(method)))" +
           "        timeoutInterceptors.put(method, Interceptors.getChainedInterceptorFactory($2.getAroundTimeoutInterceptors(method)));" +
           "    }" +
           "  }" +
           "}" +
           JBoss7Reloader.class.getName() + ".registerComponent($1.getDeploymentUnit()," + 
                                                          " $2.getComponentName(), $2.getComponentClass(),"+
                                                          " Interceptors.getChainedInterceptorFactory($2.getPostConstructInterceptors())," +
                                                          " Interceptors.getChainedInterceptorFactory($2.getPreDestroyInterceptors())," +
                                                          " componentInterceptors," +
                                                          " timerService," +
                                                          " timeoutInterceptors" + 
           ");" +
           JaxrsReloader.class.getName() + ".onNewEjbComponent(" +
           "  $1.getDeploymentUnit()," +
           "  $2.getApplicationName()," +
           "  $2.getModuleName()," +
           "  $2.getComponentName()," +
           "  $2.getComponentClass()" +
           ");" +
           "serv = new ArrayList();");
    
    deployComponent.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // Every addService call in deployComponent records its first argument, the service name,
          // in serv before the original call proceeds. The isTraceEnabled guard avoids building
          // the identity string when tracing is off.
          if ("addService".equals(m.getMethodName())) {
            m.replace("if("+LOG +".isTraceEnabled()) " + 
                          " " + LOG+".trace(\"{line} {} {}\", $1, org.zeroturnaround.javarebel.integration.util.MiscUtil.identityToString($2));"+
                          "serv.add($1);" +                          
            		      "$_ = $proceed($$);");
          }
        }
      });
    
    // insertAfter code runs only when deployComponent returns normally, so a failing install
    // registers no cleaners. Each recorded name is looked up in the unit's service registry, and a
    // cleaner is registered for it only when the component class is reloadable.
    deployComponent.insertAfter("if (ReloaderFactory.getInstance().isReloadableClass($2.getComponentClass())) {" +
        "  DeploymentUnit deploymentUnit = $1.getDeploymentUnit();" +
        "  for (int i = 0; i < serv.size(); i++) {" + 
        "  " + JBoss7Reloader.class.getName() + ".registerStateCleaner(deploymentUnit, $2.getComponentClass(), deploymentUnit.getServiceRegistry().getService((ServiceName)serv.get(i)));" +
        "  }" +
        "}");
    
    // configuration and phaseContext in the injected code resolve by name to variables that
    // processBindings has in scope.
    ctClass.getDeclaredMethod("processBindings").instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // JrReRegister services are flagged with setRegister(true) before they are added.
          if ("addService".equals(m.getMethodName())) {
            m.replace("if ($2 instanceof JrReRegister) {" +
                "  ((JrReRegister)$2).setRegister(true);" +
                "}" + 
                "$_ = $proceed($$);");
          } else if ("install".equals(m.getMethodName())) {
            // The value returned by install, held in $_, is passed to registerStateCleaner only
            // after the original install has completed.
            m.replace("$_ = $proceed($$);" +
                "if (ReloaderFactory.getInstance().isReloadableClass(configuration.getComponentClass())) {" +
                "  " + JBoss7Reloader.class.getName() + ".registerStateCleaner(phaseContext.getDeploymentUnit(), configuration.getComponentClass(), $_);" +
                "}");
          }
        }
      });

  }

}
