/*
 * Rewrites the bytecode of a JBoss view-instance class so that its client interceptors can be
 * rebuilt while the application runs. Each proxy invocation handler created in createProxy is
 * recorded in an identity map together with its first constructor argument, and every constructed
 * instance registers itself with its view service's reloader. jrReload later builds fresh
 * interceptors and writes them into every recorded map. The ViewService stubs must be added before
 * jrReload is compiled, because its source calls those methods.
 */
package org.zeroturnaround.javarebel.jboss7.base.cbp;

import java.util.Map;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.base.JrViewInstance;
import org.zeroturnaround.javarebel.jboss7.ejb.JrViewService;
import org.zeroturnaround.javarebel.jboss7.reloader.ViewServiceReloader;

public class ViewInstanceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("org.jboss.invocation");
    cp.importPackage("org.jboss.as.ee.component");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage(JrViewInstance.class.getName());
    cp.importPackage(JrViewService.class.getName());
    cp.importPackage(ViewServiceReloader.class.getName());

    // Keys are compared by identity, so two equal-looking handlers still get separate entries.
    // Iterating a synchronized map's views needs a manual lock, which is why jrReload wraps its
    // loop in synchronized.
    ctClass.addField(new CtField(cp.get(Map.class.getName()), "_proxyToEndpointsMap", ctClass), "Collections.synchronizedMap(new IdentityHashMap())");
    ctClass.addField(new CtField(cp.get(Map.class.getName()), "_contextData", ctClass));
    // Set through jrSetViewFactoryContext and used by jrReload to create view interceptors for
    // methods that viewEntryPoints lacks.
    ctClass.addField(new CtField(cp.get("org.jboss.invocation.SimpleInterceptorFactoryContext"), "_viewFactoryContext", ctClass));

    CtMethod createProxy = ctClass.getDeclaredMethod("createProxy");
    // Each new ProxyInvocationHandler keeps its normal result in $_ and is also recorded against
    // its first argument. jrReload casts that argument to a Map of methods to interceptors.
    createProxy.instrument(new ExprEditor() {
      public void edit(NewExpr e) throws CannotCompileException {
        if ("org.jboss.as.ee.component.ProxyInvocationHandler".equals(e.getClassName())) {
          e.replace("{"
                  + "  $_ = $proceed($$);"
                  + "  _proxyToEndpointsMap.put($_, $1);"
                  + "}");
        }
      }
    });

    // The constructor code below and callers of jrReload cast the instance to this interface.
    ctClass.addInterface(cp.get(JrViewInstance.class.getName()));

    // this$1 is the enclosing view and this$1.this$0 is its enclosing service, which is cast to
    // JrViewService to reach the reloader.
    ctClass.addMethod(CtNewMethod.make(
      "private ViewServiceReloader getViewServiceReloader() {"
      + "  JrViewService viewService = (JrViewService) this$1.this$0;"
      + "  return viewService.getViewServiceReloader();"
      + "}", ctClass));
    // Inserting only after leaf constructors runs the registration once per object, after
    // construction has finished.
    CBPs.process(cp, ctClass).insertAfterLeafCtors("" +
        "{" +
        "  getViewServiceReloader().registerViewInstance((JrViewInstance) this);" +
        "}");

    ctClass.addMethod(CtNewMethod.make(
      "public void jrSetViewFactoryContext(org.jboss.invocation.SimpleInterceptorFactoryContext factoryContext) {"
      + "  _viewFactoryContext = factoryContext;"
      + "}", ctClass));

    // This must come before jrReload is compiled, or the two calls on this$1.this$0 in its source
    // would not resolve.
    addStubsToViewService(cp);

    // For every method key of the client interceptor factories, a view entry point is created only
    // if it is missing. One new client interceptor is then put under that method in every recorded
    // map, so all proxies share it.
    ctClass.addMethod(CtNewMethod.make(
      "public void jrReload() {" +
      "  Logger log = LoggerFactory.getInstance().productPrefix(\"JBoss\");" +
      "  if (log.isEnabled())" +
      "    log.log(\"Refresh view instance '\" + MiscUtil.identityToString(getViewClass()) + \"'.\");" +
      "  SimpleInterceptorFactoryContext factoryContext = new SimpleInterceptorFactoryContext();" +
      "  factoryContext.getContextData().put(Component.class, getComponent());" +
      "  factoryContext.getContextData().put(ComponentView.class, this$1);" +
      "  factoryContext.getContextData().put(ComponentViewInstance.class, this);" +
      "  Map clientInterceptorFactories = this$1.this$0.getClientInterceptorFactories();" +
      "  for (Iterator i = clientInterceptorFactories.keySet().iterator(); i.hasNext(); ) {" +
      "    Method m = (Method) i.next();" +
      "    if (!viewEntryPoints.containsKey(m)) {" +
      "      viewEntryPoints.put(m, ((InterceptorFactory)this$1.this$0.getViewInterceptorFactories().get(m)).create(_viewFactoryContext) );" +
      "    }" +
      "    Interceptor interceptor = ((InterceptorFactory)clientInterceptorFactories.get(m)).create(factoryContext);" +
      "    synchronized (_proxyToEndpointsMap) {" +
      "    for (Iterator i2 = _proxyToEndpointsMap.values().iterator(); i2.hasNext(); ) {" +
      "      Map clientEntryPoints = (Map) i2.next();" +
      "      clientEntryPoints.put(m, interceptor);" +
      "    }" +
      "    }" +
      "  }" +
      "}", ctClass));
  }

  /**
   * The stubs return null and exist so that jrReload's source compiles against the pool's
   * ViewService.
   */
  private void addStubsToViewService(ClassPool cp) throws NotFoundException, CannotCompileException {
    CtClass viewServiceClass = cp.get("org.jboss.as.ee.component.ViewService");

    viewServiceClass.addMethod(CtNewMethod.make(
        "public Map getClientInterceptorFactories() {" +
        "  return null;" +
        "}", viewServiceClass));
    viewServiceClass.addMethod(CtNewMethod.make(
      "public Map getViewInterceptorFactories() {" +
        "  return null;" +
        "}", viewServiceClass));
  }
}
