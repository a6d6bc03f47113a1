/*
 * While a view reload is in progress, injects existing view service values into newly constructed
 * home and metadata interceptor factories inside configure. configure first copies
 * val$ejbObjectView into an added local. Each matching factory construction then looks up its
 * service and injects that service's value.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.reloader.ViewServiceReloader;

public class SessionBeanHomeProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.jboss.msc.service");
    
    CtMethod m = ctClass.getDeclaredMethod("configure");
    // The local is typed as EJBViewDescription so the replacement source can call getServiceName
    // on it. val$ejbObjectView must be a field of the processed class.
    m.addLocalVariable("__ejbObjectView", cp.get("org.jboss.as.ejb3.component.EJBViewDescription"));
    m.insertBefore("__ejbObjectView = val$ejbObjectView;");
    m.instrument(new ExprEditor() {
      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        // The match is by class-name suffix. The ServiceController is fetched from context's
        // service registry. If none is registered, nothing is injected and the factory is used as
        // built.
        if (e.getClassName().endsWith("SessionBeanHomeInterceptorFactory")) {
          e.replace(
                  "$_ = $proceed($$);"
                  + "if (" + ViewServiceReloader.class.getName() + ".isReloading()) {"
                  + "  ServiceController sc = context.getServiceRegistry().getService(__ejbObjectView.getServiceName());"
                  + "  if (sc != null) {"
                  + "    Object o = sc.getService().getValue();"
                  + "    $_.getViewToCreate().inject(o);"
                  + "  }" 
                  + "}");    
        } else if (e.getClassName().endsWith("EjbMetadataInterceptorFactory")){
          // Uses the same pattern, but the service name comes from
          // configuration.getViewServiceName() and the value is injected into the home view.
          e.replace(
                  "$_ = $proceed($$);"
                  + "if (" + ViewServiceReloader.class.getName() + ".isReloading()) {"
                  + "  ServiceController sc = context.getServiceRegistry().getService(configuration.getViewServiceName());"
                  + "  if (sc != null) {"
                  + "    Object o = sc.getService().getValue();"
                  + "    $_.getHomeView().inject(o);"
                  + "  }" 
                  + "}");
        }
      }
    });
  }
}
