/*
 * Rewrites a metadata builder's build method so that the endpoint list it reads is a filtered
 * copy. The copy omits endpoints whose target class carries neither WebService nor
 * WebServiceProvider. It also omits, while a reload of the deployment unit is in progress,
 * endpoints whose component is reported unchanged. Deployment exposes its class loader as either
 * getClassLoader or getRuntimeClassLoader, and the generated code depends on which one it has. The
 * caching policy therefore keys on that same check.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp.jaxws;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

public class MetadataBuilderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.wsf.spi.deployment");
    cp.importPackage("org.zeroturnaround.javarebel");
    
    preventMissingAnnotationNullPointer(cp, ctClass);
  }

  private void preventMissingAnnotationNullPointer(final ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.getDeclaredMethod("build").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Every call named getEndpoints inside build is replaced, not only the first.
        if ("getEndpoints".equals(m.getMethodName())) {
          /* drop endpoints without web service annotations and, while reloading,
           * endpoints whose component has not changed
           */
          CtClass deployment = cp.getOrNull("org.jboss.wsf.spi.deployment.Deployment");
          // A null Deployment lookup or a Deployment lacking getClassLoader both lead to
          // getRuntimeClassLoader here, assuming JavassistUtil treats null as having no such
          // method.
          String getClassLoader = JavassistUtil.hasDeclaredMethod(deployment, "getClassLoader") ? "getClassLoader" : "getRuntimeClassLoader";
          
          // The unit is looked up once from the deployment of the call target $0. The result is
          // copied into a new ArrayList so that it.remove() trims only the copy returned to build,
          // not the list getEndpoints returned.
          m.replace("Object unit = " + JBoss7Reloader.class.getName() + ".getDeploymentUnit($0.getDeployment()." + getClassLoader + "());" +
              "$_ = new ArrayList($proceed($$));" +
              "for (Iterator it = $_.iterator(); it.hasNext(); ) {" +
              "  Endpoint ep = (Endpoint) it.next();" +
              "  Class target = ep.getTargetBeanClass();" +
              "  if (target.getAnnotation(javax.jws.WebService.class) == null && " +
              "      target.getAnnotation(javax.xml.ws.WebServiceProvider.class) == null) {" +
              "    it.remove();" +
              "  } else if (" + JBoss7Reloader.class.getName() + ".isReloadInProgress(unit) && !" + JBoss7Reloader.class.getName() + ".isComponentChanged(unit, ep.getTargetBeanName())) {" +
              "    LoggerFactory.getLogger(\"JBoss7\").info(\"Skip metadata for old endpoint {}\", ep.getTargetBeanName());" +
              "    it.remove();" +
              "  }" +
              "}");
        }
      }
    });
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    CtClass deployment = cp.getOrNull("org.jboss.wsf.spi.deployment.Deployment");
    // The generated bytecode differs by which class loader getter is used, so a cached result is
    // reused only for a ClassPool giving the same answer.
    return CachingPolicy.keyOnFlags(JavassistUtil.hasDeclaredMethod(deployment, "getClassLoader"));
  }
}
