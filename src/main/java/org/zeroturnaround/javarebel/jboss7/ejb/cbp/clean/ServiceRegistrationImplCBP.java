/*
 * Adds reload bookkeeping to the service registration class and makes it implement JrStateCleaner
 * and JrServiceRegistration. clean records the current instance in a per-registration weak
 * reference and in a static set shared by all registrations, then clears the instance.
 * getDependents filters that set out of its result, and the added jr methods expose the same data.
 * setInstance and addDependent are rewritten only when OptionalDependencyImpl is present. getValue
 * is wrapped to retry while a reloaded service starts.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp.clean;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jboss7.ejb.JrServiceRegistration;
import org.zeroturnaround.javarebel.jboss7.ejb.JrStateCleaner;
import org.zeroturnaround.javarebel.jboss7.ejb.OptionalDependencyContext;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class ServiceRegistrationImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  // Logger lookup kept as source text and spliced into the generated method bodies.
  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss7-EJB" + "\")";

  @Override
  public void process(final ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.jboss.msc.service");
    cp.importPackage("org.jboss.as.naming.service");
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.zeroturnaround.javarebel.jboss7.ejb");

    // Static, so instances retired by any registration collect in one set, which each
    // getDependents call filters out.
    ctClass.addField(CtField.make(
        "private static Set jrOldInstances = WeakUtil.createWeakHashSet();", 
        ctClass));
    // Written by clean, read by jrGetPreviousInstance and reset to null by jrShutdown.
    ctClass.addField(CtField.make(
        "private WeakReference jrPreviousInstance = null;", 
        ctClass));
    
    boolean isWildfly12 = JavassistUtil.hasClass(cp, "org.jboss.msc.service.OptionalDependencyImpl");
    CtMethod setInstance = ctClass.getDeclaredMethod("setInstance");
    if (!isWildfly12) {
    setInstance.instrument(new ExprEditor() {
      @Override
      public void edit( FieldAccess f) throws CannotCompileException {
        if ("instance".equals(f.getFieldName()) && f.isReader()) {
          // Only reads of instance are rewritten. The read yields the real instance when its
          // service is a JrReRegister whose shouldRegister returns true; otherwise setInstance
          // sees null.
          f.replace(
              "if (instance != null &&" +
              "(instance.getService() instanceof JrReRegister) && ((JrReRegister)instance.getService()).shouldRegister()) {" +
              "  $_ = $proceed($$);" +
              "} else {" +
              "  $_ = null;" +
              "}"
          );
        }
      }
    });
    } else {
    // Runs before the original body. A registration named with the view-method-security-attributes
    // prefix returns early once an instance is set, and on a reload a non-null newInstance first
    // clears instance.
    setInstance.insertBefore(
      "{" +
      "  if (instance != null && this.name.getCanonicalName().startsWith(\"jboss.ejb.view-method-security-attributes.\")) " +
      "    return;" +
      "  boolean isReload = (instance instanceof JrServiceController) && " + JBoss7Reloader.class.getName() + ".isReload( ((JrServiceController)instance).getDeploymentUnit() ); " +
      "  if (isReload && newInstance != null) " +
      "  instance = null;" +
      "}");

    setInstance.instrument(new ExprEditor() {
      @Override
      public void edit( MethodCall m) throws CannotCompileException {
        if ("dependentsStarted".equals(m.getMethodName())) {
          // dependentsStarted is suppressed while the controller reports a reload, or while a
          // previous instance recorded by clean is still reachable.
          m.replace(
              "if (instance instanceof JrServiceController && ((JrServiceController)instance).isReload()) {" + 
              "  $_ = null;" +
              "} else {" +
              "  if (jrPreviousInstance == null || jrPreviousInstance.get() == null) {" + 
              "    $_ = $proceed($$);" +
              "  } else {" + 
              "    $_ = null; " + 
              "  }" +
              "}"
          );
        }
      }
    });
    
    // Do not register old dependents
    ctClass.getDeclaredMethod("addDependent").instrument(new ExprEditor() {
      @Override
      public void edit( MethodCall m) throws CannotCompileException {
        if ("contains".equals(m.getMethodName())) {
          // While OptionalDependencyContext is active, the duplicate check reports the dependent
          // as absent, so it is added again.
          m.replace(
              "if (" + OptionalDependencyContext.class.getName() + ".isActive()) {" +  
              "  $_ = false;" +
              "} else {" + 
              "  $_ = $proceed($$);" +
              "}"
              );
        }
      }
    });
    } // wildfly 12
    
    
    // accessor for the current instance
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "getInstance"))
      ctClass.addMethod(CtNewMethod.make(
       "public Object jrGetInstance() {" +
       "  synchronized (this) {" +   
       "    return instance;" +
       "  }" +
       "}", ctClass));
    else
        ctClass.addMethod(CtNewMethod.make(
                "public Object jrGetInstance() {" +
                "    return getInstance();" +
                "}", ctClass));

    
    
    ctClass.addInterface(cp.get(JrStateCleaner.class.getName()));
    ctClass.addInterface(cp.get(JrServiceRegistration.class.getName()));
    // clean records instance before clearInstance, so jrGetPreviousInstance and the getDependents
    // filter still see it afterwards.
    ctClass.addMethod(CtMethod.make(
        "public void clean() {" +
        "  " + LOG + ".info(\"ServiceRegistrationImpl.clean {} {}\", $0, instance); " +
        "  synchronized (jrOldInstances) {" + 
        "    jrPreviousInstance = new WeakReference(instance);" + 
        "    jrOldInstances.add(instance);" + 
        "  }" + 
        "  clearInstance(instance);" +
        "}", 
        ctClass));
    
    // removeAll acts on the very collection the original method returned, locking it first and
    // then the shared set.
    ctClass.getDeclaredMethod("getDependents").insertAfter(
          "synchronized ($_) {" + 
          // remove old instances from the returned dependents
          "  synchronized (jrOldInstances) {" +
          "    $_.removeAll(jrOldInstances);" +
          "  }" +
          "}");
    
    ctClass.addMethod(CtMethod.make(
        "public Object jrGetPreviousInstance() {" + 
        "  return jrPreviousInstance != null ? jrPreviousInstance.get() : null;" + 
        "}", 
        ctClass));
    
    // after a reload the registration is no longer restarting; retired instances stay in the
    // shared set
    ctClass.addMethod(CtMethod.make(
        "public void jrShutdown() {" + 
        "  jrPreviousInstance = null;" + 
        "}", 
        ctClass));

    ctClass.addMethod(CtMethod.make(
        "public Collection jrOldInstances() {" + 
        "  return jrOldInstances;" + 
        "}", 
        ctClass));

    ctClass.addMethod(CtMethod.make(
        "public void jrRemoveOldInstances(Collection list) {" + 
        "  synchronized (jrOldInstances) {" +
        "    list.removeAll(jrOldInstances);" + 
        "  }" +
        "}", 
        ctClass));
    
    // Its isReload returns true, so any code that calls isReload on a ServiceControllerImpl takes
    // the reload path.
    CtClass c = cp.get("org.jboss.msc.service.ServiceControllerImpl");
    c.addMethod(CtMethod.make("public boolean isReload() { return true; }", c));

    
    // Retry budget when the first call throws IllegalStateException and instance.isReload() is
    // true: wait 300 ms and retry, then up to three more waits of 900 ms each (about 3 s in
    // total), then log an error and rethrow the first exception. When isReload is false, the
    // exception is rethrown at once.
    CtMethod getValue = ctClass.getDeclaredMethod("getValue");
    // The copy __getValue keeps the original body, and the rewritten getValue calls it.
    ctClass.addMethod(CtNewMethod.copy(getValue, "__" + getValue.getName(), ctClass, null));
    
    // With synchronized removed from the wrapper, the monitor is held only inside __getValue and
    // the short wait blocks, not across the whole retry sequence.
    getValue.setModifiers(getValue.getModifiers() & ~Modifier.SYNCHRONIZED);
    
    // while a reloaded service is starting, retry a few times before failing
    getValue.setBody(
        "{" + 
        "  try {" +
        "    return __" + getValue.getName() + "($$);" + 
        "  } catch(IllegalStateException e) {" +
        "    if (instance.isReload()) {" +
        "      " + LOG + ".trace(\"Register waiting component to start {}\", getName());" +  
        "      synchronized (this) {" +
        "        wait(300L);" +
        "       }" +
        "      try {" + 
        "        return __" + getValue.getName() + "($$);" +
        "      } catch(IllegalStateException e2) {}" + 
        "      for (int i = 0; i < 3; i++) {" + 
        "        " + LOG + ".info(\"DUMP_STACK\");" +  
        "        synchronized (this) {" + 
        "          wait(900L);" +
        "         }" +
        "        try {" + 
        "          return __" + getValue.getName() + "($$);" +
        "        } catch(IllegalStateException e2) {}" + 
        "      }" +
        "      " + LOG + ".error(\"Nothing to inject in: \" + this, e);" +  
        "    }" +
        "    throw e;" +
        "  }" +
        "}"
    );
  }
  
  // The cache key includes whether OptionalDependencyImpl exists, because process generates
  // different setInstance code depending on it.
  protected CachingPolicy getCachingPolicy(ClassPool cp) {
    return CachingPolicy.keyOnClasses(cp, new String[] { "org.jboss.msc.service.OptionalDependencyImpl" });
  }
}
