/*
 * Rewrites the JBoss ViewService class so that its view can be refreshed when classes are
 * reloaded. processBase adds accessors. It also makes the ViewConfiguration constructor store the
 * configuration, a ViewServiceReloader and the deployment unit, registers that reloader once start
 * returns, and adds reload, which rebuilds interceptor factories from the configuration. When EJB
 * reloading is enabled, processEjb also records each started view in a static weak map, lets a
 * restarted service reuse a view that is still alive, and makes getValue wait a bounded time for
 * the view while its deployment is reloading. The caching policy keys on the flags that change
 * what is generated.
 */
package org.zeroturnaround.javarebel.jboss7.base.cbp;

import java.lang.ref.WeakReference;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jboss7.Jboss7Plugin;
import org.zeroturnaround.javarebel.jboss7.base.Jboss7Util;
import org.zeroturnaround.javarebel.jboss7.base.JrInitialContextHolder;
import org.zeroturnaround.javarebel.jboss7.ejb.JBoss7VersionUtil;
import org.zeroturnaround.javarebel.jboss7.ejb.JrComponentView;
import org.zeroturnaround.javarebel.jboss7.ejb.JrViewConfiguration;
import org.zeroturnaround.javarebel.jboss7.ejb.JrViewService;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;
import org.zeroturnaround.javarebel.jboss7.reloader.ViewServiceReloader;

public class ViewServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The EJB plugin packages are imported first, then the shared packages that the generated
    // source in both processBase and processEjb refers to by short name.
    JBoss7VersionUtil.importEjbPluginPackages(cp);

    cp.importPackage("java.util");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.jboss.invocation");
    cp.importPackage("org.jboss.as.ee.component");
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.jboss.msc.service");
    cp.importPackage(WeakReference.class.getName());

    // processBase must run first: the constructor code processEjb adds reads __viewConfiguration
    // and __deploymentUnit, and a later insertAfter lands after the earlier inserted code.
    processBase(cp, ctClass);

    if (Jboss7Plugin.EJB_RELOADING_ENABLED) {
      processEjb(cp, ctClass);
    }
  }

  private void processBase(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    cp.importPackage(JrComponentView.class.getName());
    cp.importPackage(JrViewConfiguration.class.getName());
    cp.importPackage(ViewServiceReloader.class.getName());

    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"JBoss7-EJB\");", ctClass));
    // These final fields are assigned only by the code inserted into the ViewConfiguration
    // constructor at the end of processBase.
    ctClass.addField(CtField.make("private final ViewConfiguration __viewConfiguration;", ctClass));
    ctClass.addField(CtField.make("private final ViewServiceReloader __viewServiceReloader;", ctClass));
    ctClass.addField(CtField.make("private final DeploymentUnit __deploymentUnit;", ctClass));

    ctClass.addInterface(cp.get(JrViewService.class.getName()));
    // Returns null when no configuration has been stored yet. Otherwise it returns the component
    // class of the view's component configuration.
    ctClass.addMethod(
        CtNewMethod.make(
            """
        public Class jrGetComponentClass() {
          if  (__viewConfiguration == null) {
            return null;
          }
          return __viewConfiguration.getComponentConfiguration().getComponentClass();
        }""", ctClass));

    ctClass.addMethod(
        CtNewMethod.make(
            """
        public Map getViewInterceptorFactories() {
          return viewInterceptorFactories;
        }""", ctClass));

    // A view that does not implement JrComponentView yields null rather than a failed cast.
    ctClass.addMethod(
        CtNewMethod.make(
            """
        public JrComponentView jrGetView() {
          if (this.view instanceof JrComponentView) {
            return (JrComponentView) this.view;
          }
          return null;
        }""", ctClass));

    ctClass.addMethod(
        CtNewMethod.make(
          """
            public ViewServiceReloader getViewServiceReloader() {
              return __viewServiceReloader;
            }""", ctClass));

    // On classes without a viewInstanceFactory field, the accessor returns null, because the
    // generated source cannot refer to that field.
    if (isJBoss70(ctClass)) {
      ctClass.addMethod(
        CtNewMethod.make(
          """
            public Object jrGetViewInstanceFactory() {
              return null;
            }""", ctClass));
    } else {
      ctClass.addMethod(
        CtNewMethod.make(
          """
            public Object jrGetViewInstanceFactory() {
              return viewInstanceFactory;
            }""", ctClass));
    }

    // Runs after the original constructor. The reloader gets this service, the configuration cast
    // to JrViewConfiguration and viewClass. The deployment unit is looked up by the class loader
    // of the view class.
    ctClass.getDeclaredConstructor(cp.get(new String[]{"org.jboss.as.ee.component.ViewConfiguration"})).
    insertAfter("{" +
      "  __viewConfiguration = $1;" +
      "  __viewServiceReloader = new ViewServiceReloader(this, (JrViewConfiguration) __viewConfiguration, this.viewClass);" +
      "  __deploymentUnit = (DeploymentUnit) " + JBoss7Reloader.class.getName() + ".getDeploymentUnit($1.getViewClass().getClassLoader());" +
    "}");

    // Appended code runs only when the original start returns normally, so a start that throws
    // registers no reloader.
    ctClass.getDeclaredMethod("start").insertAfter("" +
       JBoss7Reloader.class.getName() + ".registerViewReloader(__deploymentUnit, __viewServiceReloader);"
    );


    // Decides what reload maps a no-argument finalize method to. The choice is fixed into the
    // generated source when process runs.
    boolean hasDestroyInterceptor = JavassistUtil.hasDeclaredField(ctClass, "DESTROY_INTERCEPTOR");
    final boolean isWildFlyOr630e = JBoss7VersionUtil.isWildFly8orNewer(cp) || JBoss7VersionUtil.isJboss630e(cp);
    // On these versions, the interceptor factory context that start creates is captured into
    // __initialContext. It is also handed to viewInstanceFactory when that object is a
    // JrInitialContextHolder. reload later uses it to rebuild client interceptors.
    if (isWildFlyOr630e) {
      ctClass.addField(new CtField(cp.get("org.jboss.invocation.InterceptorFactoryContext"), "__initialContext", ctClass));
      CtMethod start = ctClass.getDeclaredMethod("start");
      start.instrument(new ExprEditor() {

        @Override
        public void edit(NewExpr e) throws CannotCompileException {
          // Only SimpleInterceptorFactoryContext creations are replaced. $_ = $proceed($$) still
          // performs the original construction, so start gets the same object and only keeps a
          // reference to it.
          if ("org.jboss.invocation.SimpleInterceptorFactoryContext".equals(e.getClassName())) {
            e.replace("{" +
            "  $_ = $proceed($$);" +
            "  __initialContext = (org.jboss.invocation.InterceptorFactoryContext) $_;" +
            "  if (viewInstanceFactory instanceof " + JrInitialContextHolder.class.getName() + ") {" +
            "    ((" + JrInitialContextHolder.class.getName() + ") viewInstanceFactory).jrSetInitialContext((Object) $_ );" +
            "  }" +
            "}");
          }
        }

      });
    }

    
    // For each method cached by the proxy factory, a no-argument finalize gets only a view
    // interceptor factory. Every other method gets chained view and client factories rebuilt from
    // __viewConfiguration, replacing existing entries, and on WildFly 8+ or 630e a client
    // interceptor is also created when __initialContext has context data. For example, for foo()
    // and finalize(), foo gets new view and client factories while finalize gets only the view
    // entry. Map entries for methods no longer cached are left as they are.
    ctClass.addMethod(
        CtNewMethod.make(
            """
        public void reload() {
          if (jrLogger.isInfoEnabled())
            jrLogger.info("Refresh view service '" + MiscUtil.identityToString(viewClass) + "'.");
          Method[] methods = """ + Jboss7Util.class.getName() + """
        .toMethodArray(proxyFactory.getCachedMethods());
          for (int i = 0; i < methods.length; i++) {
            Method method = methods[i];
            if (method.getName().equals("finalize") && method.getParameterTypes().length == 0) {
              viewInterceptorFactories.put(method, """ + (hasDestroyInterceptor ? "DESTROY_INTERCEPTOR" : "Interceptors.getTerminalInterceptorFactory()") + """
        );
            } else {
              viewInterceptorFactories.put(method, Interceptors.getChainedInterceptorFactory(__viewConfiguration.getViewInterceptors(method)));
              clientInterceptorFactories.put(method, Interceptors.getChainedInterceptorFactory(__viewConfiguration.getClientInterceptors(method)));
        """ + (isWildFlyOr630e ?
              "      if (__initialContext != null && __initialContext.getContextData() != null)" +
              "         clientInterceptors.put(method, ((org.jboss.invocation.InterceptorFactory) clientInterceptorFactories.get(method)).create(__initialContext));" 
              : "") + """
        
            }
          }
        }""",
      ctClass));

    ctClass.addMethod(
        CtNewMethod.make(
            """
        public Map getClientInterceptorFactories() {
          return clientInterceptorFactories;
        }""", ctClass));
  }

  /**
   * A ViewService class with no viewInstanceFactory field is treated as JBoss 7.0.
   */
  private boolean isJBoss70(CtClass ctClass) {
    return !(JavassistUtil.hasDeclaredField(ctClass, "viewInstanceFactory"));
  }

  public void processEjb(ClassPool cp, CtClass ctClass) throws Exception {

    // This static field is shared by all instances of the patched class. Its WeakHashMap keys let
    // deployment units and view classes drop out once unreachable. The innermost map holds
    // WeakReferences to views, so a recorded view does not keep itself alive.
    ctClass.addField(CtField.make("private static final Map __views = new WeakHashMap();", ctClass));
    ctClass.addField(CtField.make("private final ServiceName __keyService;", ctClass));
    ctClass.addField(CtField.make("private final Map __beans;", ctClass));
    // The whole lookup-or-create runs under the __views lock, so two services in the same
    // deployment unit cannot create competing inner maps. Services with the same view class and
    // component class share one __beans map, keyed by view service name.
    ctClass.getDeclaredConstructors()[0].insertAfter(
      "Class keyClass = __viewConfiguration.getComponentConfiguration().getComponentClass();" +
      "__keyService = __viewConfiguration.getViewServiceName();" +
      "synchronized (__views) {" +
      "  if(__views.get(__deploymentUnit) == null) {" +
      "    __views.put(__deploymentUnit, new WeakHashMap());" + // 3-level key Map::DU -> Map::viewClass -> Map::keyClass -> viewServiceName -> view
      "  }" +
      "  Map viewComponents = (Map) __views.get(__deploymentUnit);" +
      "  if (viewComponents.get(viewClass) == null) {" +
      "    viewComponents.put(viewClass, new WeakHashMap());" +
      "  }" +
      "  Map m = (Map) viewComponents.get(viewClass);" +
      "  if (m.get(keyClass) == null) {" +
      "    m.put(keyClass, Collections.synchronizedMap(new HashMap()));" +
      "  }" +
      "  __beans = (Map)m.get(keyClass);" +
      "}");
    // After a normal start, the new view is recorded weakly under this service name. notifyAll
    // then wakes any thread waiting in getValue.
    CtMethod start = ctClass.getDeclaredMethod("start");
    start.insertAfter("" +
      "if(jrLogger.isTraceEnabled()) " +
      " jrLogger.trace(\"ViewService record {} > {} > {} > {}\", new Object[]{viewClass, org.zeroturnaround.javarebel.integration.util.MiscUtil.identityToString(view), __keyService, this});" +
      "__beans.put(__keyService, new WeakReference(view));"+
      "synchronized (this) { notifyAll(); }"
    );
    // When a live view is already recorded under this service name, start reuses it and refreshes
    // its interceptors instead of building a new one. It registers this service's reloader and
    // notifies waiters itself because it returns before the original body and the code added after
    // it.
    start.insertBefore("jrLogger.trace(\"We start {}\", org.zeroturnaround.javarebel.integration.util.MiscUtil.identityToString(this));" +
      "if (view == null) {" +
      "  WeakReference ref = (WeakReference) __beans.get(__keyService);" +
      "  ComponentView v = ref != null ? (ComponentView) ref.get() : null;"+
      "  if (v != null) {" +
      "    if(jrLogger.isTraceEnabled()) {" +
      "      jrLogger.trace(\"ViewService replace {} > {} > {} > {} || > ejb: '{}' == ? view's ejb: '{}'\", " +
      "         new Object[]{viewClass, org.zeroturnaround.javarebel.integration.util.MiscUtil.identityToString(v), __keyService, this, __viewConfiguration.getComponentConfiguration().getComponentClass(), v.getComponent().getComponentClass()});"+
      "    }"+
      "    if (v instanceof " + JrComponentView.class.getName() + ") {" +
      "      ((" + JrComponentView.class.getName() + ")v).updateInterceptors(this); " +
      "    }"+
      "    this.view = v;" +
      "    " + JBoss7Reloader.class.getName() + ".registerViewReloader(__deploymentUnit, __viewServiceReloader);" +
      "    synchronized (this) { notifyAll(); }" +
      "    return;" +
      "  }" +
      "}"
    );
    // Waking waiters on stop lets getValue re-check view without sitting out the full timeout.
    ctClass.getDeclaredMethod("stop").insertAfter("synchronized (this) { notifyAll(); }");
    // Waiting happens only while JBoss7Reloader reports a reload in progress for this deployment
    // unit and view is null. The thread waits 300 ms, then up to three more 900 ms waits while
    // view stays null, at most 3000 ms in total. A notify from start or stop cuts a wait short,
    // and the original getValue runs afterwards whether or not a view arrived.
    ctClass.getDeclaredMethod("getValue").insertBefore(
      "if (" + JBoss7Reloader.class.getName() + ".isReloadInProgress(__deploymentUnit) && view == null) {" +
      "  jrLogger.trace(\"waiting ViewService to start {} > {}\", viewClass, view);" +
      "  synchronized (this) {" +
      "    wait(300L); " +
      "    for (int i = 0; view == null && i < 3; i++) {" +
      "      jrLogger.info(\"DUMP_STACK\");" +
      "      wait(900L); " +
      "      if (view == null) jrLogger.info(\"No view found for: {}\", viewClass);" +
      "    }" +
      "  }" +
      "  jrLogger.trace(\"ViewService is started {} > {}\", viewClass, view);" +
      "}"
    );
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Each flag changes the generated code: the first decides whether processEjb runs, and the
    // other two decide whether the initial context is captured and client interceptors are
    // rebuilt.
    return CachingPolicy.keyOnFlags(new boolean[] { Jboss7Plugin.EJB_RELOADING_ENABLED, JBoss7VersionUtil.isWildFly8orNewer(cp), JBoss7VersionUtil.isJboss630e(cp) });
  }
}
