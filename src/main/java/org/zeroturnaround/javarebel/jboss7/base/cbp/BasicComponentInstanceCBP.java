/*
 * Rewrites the container's basic component instance class with Javassist so that each instance can
 * refresh its post-construct injection and per-method interceptors after a class reload. The
 * constructor keeps the method map writable, registers the instance as a weakly held class reload
 * listener, and registers the component class with its deployment unit. onClassEvent only sets a
 * volatile dirty flag. The real work runs at the start of getInterceptor: it reloads the class
 * hierarchy (and EJBs when enabled), then, if dirty and mayReloadNow agrees, calls reinject.
 * reinject reruns post-construct under enterReinject/exitReinject and rebuilds methodMap using the
 * context stored by jrSetInitialContext.
 */
package org.zeroturnaround.javarebel.jboss7.base.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.Jboss7Plugin;
import org.zeroturnaround.javarebel.jboss7.base.JrDeploymentUnit;
import org.zeroturnaround.javarebel.jboss7.base.JrDeploymentUnitHolder;
import org.zeroturnaround.javarebel.jboss7.base.JrInitialContextHolder;
import org.zeroturnaround.javarebel.jboss7.ejb.JBoss7VersionUtil;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

public class BasicComponentInstanceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the generated source strings below use short names such as Map, Method,
    // InterceptorContext, Logger and MonitorUtil.
    cp.importPackage("java.io");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("java.util");
    cp.importPackage("java.util.concurrent.atomic");
    cp.importPackage("org.jboss.invocation");
    cp.importPackage("org.jboss.as.ee.component");
    cp.importPackage("org.jboss.as.ee.component.interceptors");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.jboss.as.naming");
    cp.importPackage("org.jboss.msc.value");
    cp.importPackage(JrDeploymentUnitHolder.class.getName());
    cp.importPackage(JBoss7Reloader.class.getName());

    // The listener interface lets WeakUtil.weakCEL(this) wrap the instance and lets the reloader
    // call the generated priority and onClassEvent.
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    // Which constructor is picked depends on the server version; if no constructor has the
    // expected signature, NotFoundException ends processing of this class.
    CtConstructor constructor = getConstructor(cp, ctClass);

    /*
     * The constructor wraps the method map with Collections.unmodifiableMap; keep it writable
     * so that reinject() can update the method interceptors after a class reload.
     */
    makeMethodMapWritable(constructor);

    // The code is inserted at the end of the constructor, where $1 is the BasicComponent argument.
    // Listener registration is skipped when MonitorUtil reports the "once-" key for this
    // component's identity string as active.
    constructor.insertAfter(new StringBuilder()
        // register the class reload listener on the construction
        .append("if (!MonitorUtil.isActive(\"once-\" + MiscUtil.identityToString(component))) {")
        .append("  ReloaderFactory.getInstance().addClassReloadListener(this.component.getComponentClass(), WeakUtil.weakCEL(this));")
        .append("}")
        // register the component class with its deployment unit
        .append("if ($1 instanceof JrDeploymentUnitHolder) {")
        .append("  Object du = ((JrDeploymentUnitHolder) $1).getDeploymentUnit();")
        .append("  JBoss7Reloader.registerComponentClass(du, $1.getComponentClass());")
        .append("}")
        .toString());

    // Listener priority 0, below the 1000 returned by the reflection index listener.
    ctClass.addMethod(CtNewMethod.make(
      "public int priority() {"
    + "  return 0;"
    + "}",
      ctClass
    ));

    // Written by onClassEvent and read and cleared in getInterceptor, possibly on different
    // threads; volatile makes the flag visible across them.
    ctClass.addField(CtField.make(
      "private volatile boolean __dirty;",
      ctClass
    ));

    // Only marks the instance as dirty; reinjection is deferred to the next getInterceptor call,
    // so several events before one call cause a single reinject.
    ctClass.addMethod(CtNewMethod.make(
      "public void onClassEvent(int eventType, Class clazz) {"
    + "  __dirty = true;"
    + "}",
      ctClass
    ));

    // The setter from this interface stores the InterceptorFactoryContext that reinject passes to
    // every create call; until it is called, the field is null.
    ctClass.addInterface(cp.get(JrInitialContextHolder.class.getName()));

    ctClass.addField(CtField.make(
      "private volatile org.jboss.invocation.InterceptorFactoryContext __initialContext;",
      ctClass
    ));

    ctClass.addMethod(CtNewMethod.make(
      "public void jrSetInitialContext(Object o) {"
    + "  __initialContext = (org.jboss.invocation.InterceptorFactoryContext) o;"
    + "}",
      ctClass
    ));

    // On WildFly 8 or newer, BasicComponent gets a no-arg getPostConstruct returning null, so the
    // helper below compiles against those versions too.
    if (JBoss7VersionUtil.isWildFly8orNewer(cp)) {
      CtClass basicComponentClass = cp.get("org.jboss.as.ee.component.BasicComponent");
      basicComponentClass.addMethod(CtNewMethod.make("public InterceptorFactory getPostConstruct() {  return null;}", basicComponentClass));
    }

    // reinject calls this helper rather than component.getPostConstruct() directly.
    String getPostConstructMethod = "public InterceptorFactory getPostConstruct(BasicComponent component) {  return component.getPostConstruct();}";
    ctClass.addMethod(CtNewMethod.make(getPostConstructMethod, ctClass));

    // InvocationType exists only on some server versions. When it does, reinject also marks its
    // context as POST_CONSTRUCT.
    boolean hasInvocationType = cp.getOrNull("org.jboss.as.ee.component.interceptors.InvocationType") != null;

    // reinject builds a post-construct interceptor, fills a fresh InterceptorContext with the
    // component, this instance and the target object, and runs it between enterReinject and
    // exitReinject. exitReinject sits in finally, so the flag is cleared even on failure, and an
    // exception is only logged. Afterwards each method's interceptor is recreated from the
    // component's factory map and put into methodMap. That put only works because the constructor
    // no longer wraps the map as unmodifiable.
    ctClass.addMethod(CtNewMethod.make(
      "public void reinject() {"
    + "  "
    + "  Logger log = LoggerFactory.getInstance().productPrefix(\"JBoss\");"
    + "  if (log.isEnabled())"
    + "    log.log(\"Refresh component instance '\" + MiscUtil.identityToString(this.component.getComponentClass()) + \"'.\");"
    + "  "
    + "  "
    + "  Interceptor componentInstancePostConstructInterceptor = getPostConstruct(component).create(__initialContext);"
    + "  "
    + "  "
    + "  InterceptorContext interceptorContext = new InterceptorContext();"
    + "  interceptorContext.putPrivateData(Component.class, this.component);"
    + "  interceptorContext.putPrivateData(ComponentInstance.class, this);"
    + (hasInvocationType ? "  interceptorContext.putPrivateData(InvocationType.class, InvocationType.POST_CONSTRUCT);" : "")
    + "  interceptorContext.setContextData(new HashMap());"
    + "  interceptorContext.setTarget(getInstance());"
    + "  "
    + "  " + JBoss7Reloader.class.getName() + ".enterReinject();"
    + "  try {"
    + "    componentInstancePostConstructInterceptor.processInvocation(interceptorContext);"
    + "  }"
    + "  catch (Exception e) {"
    + "    Logger log = LoggerFactory.getInstance().productPrefix(\"JBoss\");"
    + "    log.error(e);"
    + "  }"
    + "  finally {"
    + "    " + JBoss7Reloader.class.getName() + ".exitReinject();"
    + "  }"
    + "  "
    + "  Map interceptorFactoryMap = component.getInterceptorFactoryMap();"
    + "  for (Iterator i = interceptorFactoryMap.keySet().iterator(); i.hasNext(); ) {"
    + "    Method method = (Method) i.next();"
    + "    this.methodMap.put(method, ((InterceptorFactory)interceptorFactoryMap.get(method)).create(__initialContext));"
    + "  }"
    + "}",
      ctClass
    ));

    // With EJB reloading disabled, this becomes "return true;", so only __dirty decides. Otherwise
    // reloadDone is asked about the component's deployment unit.
    String mayReload = org.zeroturnaround.javarebel.jboss7.Jboss7Plugin.EJB_RELOADING_ENABLED ?
        JBoss7Reloader.class.getName() + ".reloadDone(((" + JrDeploymentUnitHolder.class.getName() + ") this.component).getDeploymentUnit());" : "true;";
    ctClass.addMethod(CtNewMethod.make("private boolean mayReloadNow() {  return " + mayReload + "}", ctClass));

    // Stays empty when EJB reloading is disabled, so the getInterceptor prologue then only reloads
    // classes and checks the dirty flag.
    String reloadEjbs = "";
    if (Jboss7Plugin.EJB_RELOADING_ENABLED) {
      reloadEjbs = 
          "org.jboss.as.server.deployment.DeploymentUnit du = ((" + JrDeploymentUnitHolder.class.getName() + ") component).getDeploymentUnit();" +
          "if (du != null) {" +
          "  " + JBoss7Reloader.class.getName() + ".reloadEJB((" + JrDeploymentUnit.class.getName() + ")du);" +
          "}";
    }

    // Order matters: reloading the class hierarchy first can fire onClassEvent and set __dirty,
    // which the same call then acts on. The flag is cleared before reinject, so events arriving
    // during reinject mark the instance again.
    ctClass.getDeclaredMethod("getInterceptor").insertBefore(
      "{"
    + "  ReloaderUtil.checkAndReload(ClassReflectionUtil.getClassHierarchy(this.component.getComponentClass()));"
    +   reloadEjbs
    + "  if (__dirty && mayReloadNow()) {"
    + "    __dirty = false;"
    + "    reinject();"
    + "  }"
    + "}"
    );

    // While reinject runs, reads of constructionFinished inside setInstanceData yield false, and
    // at other times the real field value. If setInstanceData is not declared, the
    // NotFoundException is caught and this step is skipped.
    try {
      ctClass.getDeclaredMethod("setInstanceData").instrument(new ExprEditor() {
        @Override
        public void edit(FieldAccess f) throws CannotCompileException {
          if (f.getFieldName().equals("constructionFinished") && f.isReader()) {
            f.replace(
                "if (" + JBoss7Reloader.class.getName() + ".isReinjecting()) {"
              + "  $_ = false;"
              + "} else {"
              + "  $_ = $proceed($$);"
              + "}"
              );
          }
        }
      });
    } catch (NotFoundException e) {
    }
  }

  /**
   * WildFly 8+ and JBoss 6.3.0 take (BasicComponent, Interceptor, Map). Other versions take an
   * extra AtomicReference as the second parameter.
   */
  private CtConstructor getConstructor(ClassPool cp, CtClass ctClass)
      throws NotFoundException {
    String[] args;
    // WildFly 8 and JBoss 6.3.0 use different constructor params for BasicComponentInstance
    if (JBoss7VersionUtil.isWildFly8orNewer(cp) || JBoss7VersionUtil.isJboss630e(cp)) {
      args = new String[] {
          "org.jboss.as.ee.component.BasicComponent",
          "org.jboss.invocation.Interceptor",
          "java.util.Map", };
    } else {
      // Classic JBoss 7 constructor
      args = new String[] {
          "org.jboss.as.ee.component.BasicComponent",
          "java.util.concurrent.atomic.AtomicReference",
          "org.jboss.invocation.Interceptor",
          "java.util.Map", };
    }
    return ctClass.getDeclaredConstructor(cp.get(args));
  }

  /**
   * Every call named unmodifiableMap inside the constructor is replaced, matched by method name
   * only; "$_ = $1" returns the argument map itself.
   */
  private void makeMethodMapWritable(CtConstructor constructor) throws CannotCompileException {
    constructor.instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        /*
         * We replace Collections.unmodifiableMap method with noop method (the method that returns same value which comes to method)
         * call, so resulting method map remains writable.
         */
        if ("unmodifiableMap".equals(m.getMethodName())) {
          m.replace("$_ = $1;");
        }
      }
    });
  }

  /**
   * The cache key holds the four conditions that change the generated code. A server where only
   * the InvocationType presence differs gets a separately cached result.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags(new boolean[] {
      org.zeroturnaround.javarebel.jboss7.Jboss7Plugin.EJB_RELOADING_ENABLED,
      cp.getOrNull("org.jboss.as.ee.component.interceptors.InvocationType") != null,
      JBoss7VersionUtil.isWildFly8orNewer(cp),
      JBoss7VersionUtil.isJboss630e(cp)
    });
  }
}
