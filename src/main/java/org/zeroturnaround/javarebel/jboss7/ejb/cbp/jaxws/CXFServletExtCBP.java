/*
 * Rewrites a CXF servlet class so that its endpoint is rebuilt after its service bean class or any
 * of its handler classes is reloaded. After the original init, the servlet subscribes to class
 * events for the target bean class and for each handler class in the handler chain, and any such
 * event sets a volatile dirty flag. Before each invoke, jrReinitEndpoint runs the reload checks
 * that fire those events. If the flag is set, it evicts cached instances and rebuilds the
 * endpoint. The generated code reads the servlet's own endpoint field, which it also replaces.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp.jaxws;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.CachingEndpointInstanceProvider;

public class CXFServletExtCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.apache.cxf.frontend");
    cp.importPackage("org.apache.cxf.jaxws.support");
    cp.importPackage("org.jboss.ws.common.deployment");
    cp.importPackage("org.jboss.wsf.stack.cxf.transport");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage(CachingEndpointInstanceProvider.class.getName());

    // Logger shared by all generated methods under the category "JBoss7".
    ctClass.addField(CtField.make("private static final Logger jrlog = LoggerFactory.getLogger(\"JBoss7\");", ctClass));
    // onClassEvent writes this flag without holding the lock that jrReinitEndpoint holds, so
    // volatile is what makes the write visible there.
    ctClass.addField(CtField.make("private volatile boolean dirty;", ctClass));

    // Javassist compiles each snippet against the class as it stands, so weakCel and onClassEvent
    // must exist before the init snippet below refers to weakCel. For the same reason
    // jrGetHandlerChain is added before both snippets that call it.
    implementCEL(cp, ctClass);
    // Takes the JAX-WS endpoint from the CXF Endpoint attachment. If that attachment is null, it
    // goes through the ServerFactoryBean attachment's server instead.
    ctClass.addMethod(CtMethod.make(
        "private List jrGetHandlerChain() {" +
        "  JaxWsEndpointImpl impl = (JaxWsEndpointImpl) endpoint.getAttachment(org.apache.cxf.endpoint.Endpoint.class);" +
        "  if (impl == null) {" +
        "    ServerFactoryBean factory = (ServerFactoryBean) endpoint.getAttachment(ServerFactoryBean.class);" +
        "    impl = (JaxWsEndpointImpl) factory.getServer().getEndpoint();" +
        "  }" +
        "  return impl.getJaxwsBinding().getHandlerChain();" +
        "}",
        ctClass));

    // Registers the weak wrapper rather than this. Only handlers present in the chain when init
    // finishes are subscribed.
    ctClass.getDeclaredMethod("init").insertAfter(
        "ReloaderFactory.getInstance().addHierarchyReloadListener(endpoint.getTargetBeanClass(), weakCel);" +
        "for (Iterator it = jrGetHandlerChain().iterator(); it.hasNext(); ) {" +
            "  Object handler = it.next();" +
            "  ReloaderFactory.getInstance().addHierarchyReloadListener(handler.getClass(), weakCel);" +
            "}");

    // The reload checks run first because they fire the class events that set dirty. Cached
    // instances are invalidated using the old handler chain, before the endpoint is replaced. dirty
    // is cleared before the rebuild: if initEndpoint throws, the old endpoint is kept and nothing is
    // retried until another class event, which sets it again.
    ctClass.addMethod(CtMethod.make(
        "private synchronized void jrReinitEndpoint() {" +
        "  StopWatch sw = jrlog.createStopWatch(\"CXFServletExt#jrReinitEndpoint\");" +
        "  try {" +
        "    ReloaderUtil.checkAndReloadHierarchy(endpoint.getTargetBeanClass());" +
        "    for (Iterator it = jrGetHandlerChain().iterator(); it.hasNext(); ) {" +
        "      Object handler = it.next();" +
        "      ReloaderUtil.checkAndReloadHierarchy(handler.getClass());" +
        "    }" +
        "    if (dirty) {" +
        "      dirty = false;" +
        "      jrlog.info(\"reloading endpoint \" + endpoint.getTargetBeanName());" +
        "      try {" +
        "        Object provider = endpoint.getInstanceProvider();" +
        "        if (provider instanceof CachingEndpointInstanceProvider) {" +
        "          CachingEndpointInstanceProvider cachingProvider = (CachingEndpointInstanceProvider) provider;" +
        "          cachingProvider.invalidate(endpoint.getTargetBeanName());" +
        "          for (Iterator it = jrGetHandlerChain().iterator(); it.hasNext(); ) {" +
        "            Object handler = it.next();" +
        "            cachingProvider.invalidate(handler.getClass().getName());" +
        "          }" +
        "        }" +
        "        endpoint = ServletHelper.initEndpoint(getServletConfig(), getServletName());" +
        "      }" +
        "      catch (RuntimeException e) {" +
        "        jrlog.warn(\"Issues with reloading endpoint \" + endpoint.getTargetBeanName() + \": \" + e, e);" +
        "      }" +
        "    }" +
        "  }" +
        "  finally {" +
        "    sw.stop();" +
        "  }" +
        "}",
        ctClass));
    // Every request passes through the synchronized jrReinitEndpoint first, so concurrent
    // invocations on one servlet take the same lock before handling.
    ctClass.getDeclaredMethod("invoke").insertBefore("jrReinitEndpoint();");
  }

  /**
   * Makes the servlet a ClassEventListener and keeps a wrapper from WeakUtil.weak(this) in a
   * field, so the same wrapper object is used for every registration.
   */
  private void implementCEL(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    ctClass.addField(CtField.make("private final ClassEventListener weakCel = WeakUtil.weak(this);", ctClass));
    // Any event type for any class marks the endpoint dirty; type and klass are not inspected.
    ctClass.addMethod(CtMethod.make("public void onClassEvent(int type, Class klass) {  dirty = true;}", ctClass));
    ctClass.addMethod(CtMethod.make("public int priority() {  return ClassEventListener.PRIORITY_DEFAULT;}", ctClass));

  }
}
