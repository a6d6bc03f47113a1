package org.zeroturnaround.javarebel.jboss7.ejb.cbp.jaxws;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * The JAX-WS deployment is kept across reloads, so the integration processors add their endpoints
 * to it again: an endpoint added again replaces the one it had under the same name or, for POJOs,
 * the same URL pattern and class.
 */
public class AbstractDeploymentCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.as.webservices.metadata.model");

    CtMethod addEjbEndpoint = ctClass.getDeclaredMethod("addEndpoint", new CtClass[] { cp.get("org.jboss.as.webservices.metadata.model.EJBEndpoint") });
    addEjbEndpoint.insertBefore(
        "for (Iterator it = ejbEndpoints.iterator(); it.hasNext(); ) {" +
        "  if (((EJBEndpoint) it.next()).getName().equals($1.getName())) {" +
        "    it.remove();" +
        "  }" +
        "}");

    CtMethod addPojoEndpoint = ctClass.getDeclaredMethod("addEndpoint", new CtClass[] { cp.get("org.jboss.as.webservices.metadata.model.POJOEndpoint") });
    addPojoEndpoint.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // The URL pattern is a collision only when a different class holds it.
        if ("contains".equals(m.getMethodName())) {
          m.replace("$_ = $proceed($$) && !className.equals(urlPatternToClassMapping.get(urlPattern));");
        }
      }
    });
    addPojoEndpoint.insertBefore(
        "for (Iterator it = pojoEndpoints.iterator(); it.hasNext(); ) {" +
        "  POJOEndpoint ep = (POJOEndpoint) it.next();" +
        "  if (ep.getUrlPattern().equals($1.getUrlPattern()) && ep.getClassName().equals($1.getClassName())) {" +
        "    it.remove();" +
        "  }" +
        "}");
  }
}
