/*
 * Instruments the view instance factory so the interceptor maps of views it creates can be rebuilt
 * on reload. During createViewInstance it keeps the SimpleInterceptorFactoryContext that the
 * method constructs and records it in _initialContexts under the first argument of each
 * ProxyInvocationHandler built in the same call. jrReload later walks those maps and refills each
 * with interceptors created from the outer ViewService's client interceptor factories against the
 * stored context. A getClientInterceptorFactories method is added to ViewService so that the
 * generated this$0 call compiles.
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
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.base.JrDefaultViewInstanceFactory;
import org.zeroturnaround.javarebel.jboss7.base.JrInitialContextHolder;
import org.zeroturnaround.javarebel.jboss7.ejb.JBoss7VersionUtil;

public class DefaultViewInstanceFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * This is Javassist source text, not a logger: it is concatenated into the generated code, so
   * each use there evaluates the expression again.
   */
  private static final String log = "LoggerFactory.getInstance().productPrefix(\"JBoss7-EJB\")";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("org.jboss.invocation");
    cp.importPackage("org.jboss.as.ee.component");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // Store the factory context of each created view so its interceptors can be recreated on reload.
    ctClass.addInterface(cp.get(JrInitialContextHolder.class.getName()));
    // Keys are the client entry-point maps passed to each ProxyInvocationHandler, and values are
    // the context captured in the same call. Weak keys let the maps of discarded views be
    // collected; they are compared by identity, as jrReload changes their contents.
    ctClass.addField(CtField.make("private final Map _initialContexts = Collections.synchronizedMap(new WeakIdentityHashMap());", ctClass));
    // Set only through jrSetInitialContext; volatile so a value set on one thread is visible to
    // jrReload on another, which reads it instead of the per-map entry on WildFly 8+ or 6.3.0e.
    ctClass.addField(CtField.make("private volatile org.jboss.invocation.SimpleInterceptorFactoryContext __initialContext;", ctClass));
    // The cast makes any argument that is not a SimpleInterceptorFactoryContext fail with
    // ClassCastException, while null clears the field.
    ctClass.addMethod(CtNewMethod.make("public void jrSetInitialContext(Object o) {" +
                                       "  __initialContext = (org.jboss.invocation.SimpleInterceptorFactoryContext) o;" +
                                       "}", ctClass));

    CtMethod createViewInstance = ctClass.getDeclaredMethod("createViewInstance");
    // One local shared by the inserted prologue and both replaced constructor expressions within a
    // single createViewInstance call.
    createViewInstance.addLocalVariable("_currentInitialContext", cp.get(Object.class.getName()));
    // Reset on entry so that a handler created before any context in this call records null, which
    // jrReload then skips.
    createViewInstance.insertBefore("{" +
                                    "  _currentInitialContext = null;" +
                                    "}");
    createViewInstance.instrument(new ExprEditor() {
      public void edit(NewExpr e) throws CannotCompileException {
        String className = e.getClassName();
        if ("org.jboss.invocation.SimpleInterceptorFactoryContext".equals(className)) {
          e.replace("{" +
                    "  $_ = $proceed($$);" +
                    "  _currentInitialContext = $_;" +
                    "}");
        }

        else if ("org.jboss.as.ee.component.ProxyInvocationHandler".equals(className)) {
          // $1 is the handler's first constructor argument, the entry-point map; the stored
          // context may be null if none was built earlier in the call.
          e.replace("{" +
                    "  $_ = $proceed($$);" +
                    "  _initialContexts.put($1, _currentInitialContext);" +
                    "}");
        }
      }
    });

    addStubToViewService(cp);
    implementReload(cp, ctClass);
  }

  private void implementReload(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrDefaultViewInstanceFactory.class.getName()));
    // Decided once, at instrumentation time, and baked into the generated source of jrReload.
    boolean isWildFlyOr630e = JBoss7VersionUtil.isWildFly8orNewer(cp) || JBoss7VersionUtil.isJboss630e(cp);
    // clazz is used only in the log line. The lock on _initialContexts is held for the whole walk
    // because iterating a synchronized map's key set needs it, and puts from concurrent
    // createViewInstance calls wait. For each Method key in the factory map, the entry is replaced
    // by a new interceptor; keys with no factory are left as they were.
    ctClass.addMethod(CtNewMethod.make("public void jrReload(Class clazz) {" +
                                       "  if (" + log + ".isEnabled())" +
                                       "    " + log + ".info(\"refreshing interceptors '{}'\", MiscUtil.identityToString(clazz));" +
                                       "  Map clientInterceptorFactories = this$0.getClientInterceptorFactories();" +
                                       "  synchronized (_initialContexts) {" +
                                       "  for (Iterator outer = _initialContexts.keySet().iterator(); outer.hasNext(); ) {" +
                                       "     Map clientEntryPoints = (Map) outer.next();" +
                                       "     SimpleInterceptorFactoryContext factoryContext = (SimpleInterceptorFactoryContext)" + (isWildFlyOr630e ? "__initialContext;" : "_initialContexts.get(clientEntryPoints);") +
                                       "     if (factoryContext == null) {" +
                                       "       " + log + ".info(\"factoryContext is null on '{}' skip for now\", MiscUtil.identityToString($0));" +
                                       "       continue;" +
                                       "     }" +
                                       "    for (Iterator i = clientInterceptorFactories.keySet().iterator(); i.hasNext(); ) {" +
                                       "      Method m = (Method) i.next();" +
                                       "      InterceptorFactory interceptorFactory = (InterceptorFactory)clientInterceptorFactories.get(m); " +
                                       "      Interceptor interceptor = interceptorFactory.create(factoryContext);" +
                                       "      clientEntryPoints.put(m, interceptor);" +
                                       "    }" +
                                       "  }" +
                                       "  }" +
                                       "}", ctClass));

  }

  /**
   * The body returns null; it only gives jrReload's this$0.getClientInterceptorFactories() call a
   * method to compile against.
   */
  private void addStubToViewService(ClassPool cp) throws NotFoundException, CannotCompileException {
    CtClass vClass = cp.get("org.jboss.as.ee.component.ViewService");
    vClass.addMethod(CtNewMethod.make("public Map getClientInterceptorFactories() {" +
                                      "  return null;" +
                                      "}", vClass));
  }

  /**
   * Cached bytecode is keyed on both version flags because they select which context expression
   * jrReload is generated with.
   */
  protected CachingPolicy getCachingPolicy(final ClassPool cp) {
    return CachingPolicy.keyOnFlags(new boolean[] {JBoss7VersionUtil.isWildFly8orNewer(cp),
      JBoss7VersionUtil.isJboss630e(cp)});
  }
}
