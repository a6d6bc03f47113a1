/*
 * Rewrites a JBoss AS component create-service class so that a running component keeps its
 * interceptor chain across class reloads and, when EJB reloading is on, reuses an earlier
 * component instance instead of starting a new one. processBase always runs. It adds a reload()
 * method that rebuilds the per-method interceptor factories from a ComponentConfiguration, which
 * it either recreates or remembers from the constructor. processEjb runs only when the plugin flag
 * is set. It records each started component in a static registry keyed by deployment unit,
 * component class and service name, and start() consults that registry first. getCachingPolicy
 * keys the cached bytecode on the same two conditions that choose between these variants.
 */
package org.zeroturnaround.javarebel.jboss7.base.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.Jboss7Plugin;
import org.zeroturnaround.javarebel.jboss7.base.JrDeploymentUnitHolder;
import org.zeroturnaround.javarebel.jboss7.ejb.JBoss7VersionUtil;
import org.zeroturnaround.javarebel.util.ConstantFrameworkVersion;
import org.zeroturnaround.javarebel.util.VersionStats;

public class BasicComponentCreateServiceCBP extends
    CacheAwareJavassistClassBytecodeProcessor {
  /**
   * Java source text, not a logger: it is pasted into the injected code and evaluates there to
   * LoggerFactory.getLogger("JBoss7-EJB-BasicComponentCreateServiceCBP").
   */
  private static final String LOG = LoggerFactory.class.getName()
      + ".getLogger(\"" + "JBoss7-EJB" + "-"
      + BasicComponentCreateServiceCBP.class.getSimpleName() + "\")";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    processBase(cp, ctClass);
    // EJB tracking depends on code added by processBase, so processBase must run first.
    if(Jboss7Plugin.EJB_RELOADING_ENABLED) {
      processEjb(cp, cl, ctClass);
    }
  }

  /**
   * Adds reload() plus the fields and helpers it needs, picking variants by which JBoss methods
   * and classes compile.
   */
  private void processBase(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Imports let the source strings below use short names; they apply to every later compile
    // against this pool.
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.jboss.invocation");
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.jboss.as.server.deployment.reflect");
    cp.importPackage("org.jboss.as.ee.component");
    cp.importPackage("org.jboss.as.ee.naming");
    cp.importPackage("org.jboss.msc.service");
    cp.importPackage("org.jboss.modules");

    // Holds the interceptor map captured in the constructor; stays null for components that are
    // not reloadable, and reload() then leaves the configuration untouched.
    ctClass.addField(CtField.make("private Map __jrComponentInterceptors = null;", ctClass));
    
    CtClass cc = cp.get("org.jboss.as.ee.component.ComponentConfiguration");

    // Stubs on ComponentConfiguration that the constructor and reload() code call; they must exist
    // before that code is compiled.
    cc.addMethod(CtNewMethod.make(
      "public void jrSetComponentInterceptors(Map componentInterceptors) {}", cc));
    cc.addMethod(CtNewMethod.make(
      "public Map jrGetComponentInterceptors() {" +
      "  return null;" +
      "}", cc));
    
    // The first variant also requires the description to be intercepted; if isIntercepted() does
    // not exist, compilation fails and the second variant drops that test.
    try{
    ctClass.getDeclaredConstructor(cp.get(new String[]{
      "org.jboss.as.ee.component.ComponentConfiguration"}))
      .insertAfter("if ($1.getComponentDescription().isIntercepted() " +
    		           "&& ReloaderFactory.getInstance().isReloadableClass($1.getComponentClass())) {" +
      		       "  __jrComponentInterceptors = $1.jrGetComponentInterceptors();" +
      		       "}");
      }catch(CannotCompileException e){ // isIntercepted() not available
        ctClass.getDeclaredConstructor(cp.get(new String[]{
            "org.jboss.as.ee.component.ComponentConfiguration"}))
            .insertAfter("if (ReloaderFactory.getInstance().isReloadableClass($1.getComponentClass())) {" +
            		           "  __jrComponentInterceptors = $1.jrGetComponentInterceptors();" +
            		           "}");
      }
    
    // Set when requiresInterceptors exists; reload() then filters methods through it.
    boolean jboss72 = false;
    try{
        ctClass.getDeclaredMethod("requiresInterceptors");
        jboss72 = true;
        // Configurations built by getComponentConfiguration below pass a null
        // ComponentDescription. A null receiver for isIntercepted therefore yields true instead of
        // throwing, and requiresInterceptors can still be used from reload().
        ctClass.getDeclaredMethod("requiresInterceptors").instrument(new ExprEditor(){
            @Override
            public void edit(MethodCall m) throws CannotCompileException {
              if("isIntercepted".equals(m.getMethodName())){
                  m.replace("{" +
                            "  if ($0 == null)" +
                            "    $_ = true;" +
                            "  else" +
                            "    $_ = $proceed($$);" +
                                  "}");
              }
            }
        });
    }catch(Exception e){
      // requiresInterceptors is not present in this version
    }
    
    // Three ways to obtain a configuration, tried in order. The first uses a ClassIndex through a
    // static helper added to DeploymentReflectionIndex. The second reads the REFLECTION_INDEX
    // attachment of the deployment unit. The third keeps the constructor argument. Any failure in
    // the first route, including a missing ClassIndex, falls to the second, and a failure there
    // sets fallBack.
    boolean fallBack = false;
    CtClass dri = null;
    try{
      try{
        cp.get("org.jboss.as.server.deployment.reflect.ClassIndex");
        dri = cp.get("org.jboss.as.server.deployment.reflect.DeploymentReflectionIndex");
        // Static helper stub that the injected getComponentConfiguration calls; it returns null as
        // written here.
        dri.addMethod(CtNewMethod.make("public static ClassIndex getJrClassIndex(Class clazz) {  return null;}", dri));
        try{
          // The four-argument constructor takes a ModuleLoader. Where it is absent, compilation
          // throws and the three-argument form is used instead.
          ctClass.addMethod(CtNewMethod.make(          
              "public ComponentConfiguration getComponentConfiguration() {" +
              "  ClassIndex ci = DeploymentReflectionIndex.getJrClassIndex(getComponentClass());" +
              "  ComponentConfiguration __compConf = new ComponentConfiguration((ComponentDescription)null, ci, (ClassLoader)null, (ModuleLoader)null);" +
              "  return __compConf;" +
              "}", ctClass));
        }catch(CannotCompileException e){
          // constructor without ModuleLoader parameter
        ctClass.addMethod(CtNewMethod.make(          
            "public ComponentConfiguration getComponentConfiguration() {" +
            "  ClassIndex ci = DeploymentReflectionIndex.getJrClassIndex(getComponentClass());" +
            "  ComponentConfiguration __compConf = new ComponentConfiguration((ComponentDescription)null, ci, (ClassLoader)null);" +
            "  return __compConf;" +
            "}", ctClass));
        }
      }catch (Exception e) {
        // Route for when ClassIndex handling fails; relies on a deploymentUnit field with
        // getOptionalValue().
        ctClass.addMethod(CtNewMethod.make(          
          "public ComponentConfiguration getComponentConfiguration() {" +
          "  DeploymentUnit du = (DeploymentUnit)deploymentUnit.getOptionalValue();" +
          "  DeploymentReflectionIndex reflectionIndex = (DeploymentReflectionIndex)du.getAttachment(org.jboss.as.server.deployment.Attachments.REFLECTION_INDEX);" +
          "  ComponentConfiguration __compConf = new ComponentConfiguration((ComponentDescription)null, reflectionIndex.getClassIndex(getComponentClass()), (ClassLoader)null, (ModuleLoader)null);" +
          "  return __compConf;" +
          "}", ctClass));
      }
    }catch (Exception e){
      LoggerFactory.getLogger("JBoss7-EJB").info("ClassIndex not found, fallback to remembering");
      fallBack = true;
    }
    // Fallback remembers the constructor's first argument instead of rebuilding a configuration.
    if (fallBack) {
      ctClass.addField(CtField.make(
        "public org.jboss.as.ee.component.ComponentConfiguration __compConf = null;", ctClass));
      // Only the first declared constructor is patched, and its first parameter is taken as the
      // configuration.
      ctClass.getDeclaredConstructors()[0].insertAfter("{  __compConf = $1;}");
      ctClass.addMethod(CtNewMethod.make(
        "public ComponentConfiguration getComponentConfiguration() {  return __compConf;}", ctClass));
    }
    
    // reload() copies back the captured interceptors, then refills the existing
    // componentInterceptors map with a chained factory for each defined method. Methods whose
    // configuration reports null interceptors are skipped. On the requiresInterceptors variant,
    // methods it rejects are skipped as well.
    ctClass.addMethod(CtNewMethod.make(
      "protected void reload() {" +
      "  ComponentConfiguration __compConf = getComponentConfiguration();" +
      "  if (__jrComponentInterceptors != null)" +
      "    __compConf.jrSetComponentInterceptors(__jrComponentInterceptors);" +
      "  for (Iterator i = __compConf.getDefinedComponentMethods().iterator(); i.hasNext(); ) {" +
      "    Method method = (Method) i.next();" +
      (jboss72 ? 
          "    if(requiresInterceptors(method, __compConf)) {"  :
          "")+
      "       if (__compConf.getComponentInterceptors(method) != null)" +
      "         componentInterceptors.put(method, Interceptors.getChainedInterceptorFactory(__compConf.getComponentInterceptors(method)));" +
      (jboss72 ? 
          "    }"  :
          "")+
      "  }" +
      "}" ,ctClass));
  }    
    
  /**
   * Adds the component registry and makes start() reuse an instance recorded earlier for the same
   * unit, class and service name.
   */
  public void processEjb(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    JBoss7VersionUtil.importEjbPluginPackages(cp);
    cp.importPackage(VersionStats.class.getName());
    cp.importPackage(ConstantFrameworkVersion.class.getName());
    cp.importPackage("java.lang.reflect");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.jboss.invocation");
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.jboss.as.ee.component");
    
    // Runs before the injected code below, which calls setDeploymentUnit and getDeploymentUnit.
    JrDeploymentUnitHolder.IMPLEMENT.process(cp, cl, ctClass);
    
    // Registry shape: deployment unit to a WeakHashMap, keyed by component class, of HashMaps from
    // service name to WeakReference(component). The weak keys and values let unloaded units and
    // dropped components be collected.
    ctClass.addField(CtField.make(
      "private static final Map __components = new WeakHashMap();", ctClass));

    // The module description is cast to JrDeploymentUnitHolder to reach its deployment unit. The
    // per-unit map is created once under the registry lock, so start() can look it up without a
    // null check on the first level.
    ctClass.getDeclaredConstructor(cp.get(new String[]{
      "org.jboss.as.ee.component.ComponentConfiguration"}))
      .insertAfter("JrDeploymentUnitHolder deploymentUnitHolder = (JrDeploymentUnitHolder) componentConfiguration.getComponentDescription().getModuleDescription();" +
                   "DeploymentUnit deploymentUnit = deploymentUnitHolder.getDeploymentUnit();" +
                   "setDeploymentUnit(deploymentUnit);" +
                   "synchronized (__components) {" +
                   "  if(__components.get(deploymentUnit) == null) {" +
                   "    __components.put(deploymentUnit, new WeakHashMap());" +
                   "  }" +
                   "}");
    // No-op hook that start() calls with the reused component before returning.
    ctClass.addMethod(CtNewMethod.make(
      "public void jrUpdate(Object component) {}", ctClass));
    
    final CtMethod start = ctClass.getDeclaredMethod("start");
    // After a normal start, the new component is recorded under its unit, class and service name,
    // replacing any earlier entry. The EJB usage report fires only for component classes under
    // org.jboss.as.ejb3. notifyAll wakes threads waiting on this service.
    start.insertAfter(
      "if(" + LOG + ".isTraceEnabled()) " +
      " " + LOG + ".trace(\"BasicComponent record {}, {} > {} > {}\", " +
      "    new Object[]{componentClass, serviceName, " +
      "org.zeroturnaround.javarebel.integration.util.MiscUtil.identityToString(component), " +
      "this});" +
      "if (component.getClass().getName().startsWith(\"org.jboss.as.ejb3\")) { " +
      " new VersionStats(\"ejb\", new ConstantFrameworkVersion(\"true\")).report(); " +
      " " + LOG + ".trace(\"EJB detected because of component {}\", component.getClass().getName()); " +
      "}" +
      "DeploymentUnit deploymentUnit = getDeploymentUnit();" +      
      "synchronized (__components) {" +
      "  Map applicationComponents = (Map)__components.get(deploymentUnit);" +
      "  Map applicationComponentsByName = (Map)applicationComponents.get(componentClass);" +
      "  if (applicationComponentsByName == null) {" +
      "    applicationComponentsByName = new HashMap();" +
      "    applicationComponents.put(componentClass, applicationComponentsByName);" +
      "  }" +
      "  applicationComponentsByName.put(serviceName, new WeakReference(component));" +
      "}" +     
      "synchronized (this) {" +
      "  notifyAll();" +
      "}");
    // Runs before the original body. When no component is set and the registry still holds a live
    // one for this unit, class and service name, that instance is adopted and passed to jrUpdate,
    // waiters are woken, and the original start is skipped. Otherwise start proceeds as before.
    start.insertBefore(
      "if (component == null) {" +
      "  synchronized (__components) {" +
      "    Map applicationComponents = (Map)__components.get(getDeploymentUnit());" +
      "    Map applicationComponentsByName = (Map)applicationComponents.get(componentClass);" +
      "    if (applicationComponentsByName != null) {" +
      "      WeakReference ref = (WeakReference) applicationComponentsByName.get(serviceName);" +
      "      component = ref != null ? (BasicComponent) ref.get() : null;" +
      "    }" +
      "  }" +
      "  if (component != null) {" +
      "    if(" + LOG + ".isTraceEnabled()) " +
      "      " + LOG + ".trace(\"BasicComponent replace {}, {} > {} > {}\", " +
      "        new Object[]{componentClass, serviceName, " +
      "org.zeroturnaround.javarebel.integration.util.MiscUtil.identityToString(component), " +
      "this});" +
      "    jrUpdate(component);" +
      "    synchronized (this) {" +
      "      notifyAll();" +
      "    }" +
      "    return;" +
      "  }" +
      "}");
    // Waiters on this service are also woken when it stops.
    ctClass.getDeclaredMethod("stop").insertAfter(
      "synchronized (this) {" +
      "  notifyAll();" +
      "}");
  }

  /**
   * The two flags select which code processBase and process emit. For example, EJB off with
   * ClassIndex present and EJB on with ClassIndex absent each get a separate cache entry.
   */
  @Override
  protected CachingPolicy getCachingPolicy(final ClassPool cp) {
    // cache keyed on EJB reloading and ClassIndex availability
    return CachingPolicy.keyOnFlags(new boolean[]{Jboss7Plugin.EJB_RELOADING_ENABLED, cp.getOrNull("org.jboss.as.server.deployment.reflect.ClassIndex") != null});
  }
}
