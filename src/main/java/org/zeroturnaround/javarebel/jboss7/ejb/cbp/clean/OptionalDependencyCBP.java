/*
 * Makes an optional-dependency class implement JrServiceRegistration and changes how dependents
 * are added to it. jrGetPreviousInstance forwards either to the wrapped optionalDependency or to
 * the primary registration of getDependencyController, depending on which one the class provides.
 * jrRemoveOldInstances does nothing. The rewrite of addDependent depends on whether
 * OptionalDependencyImpl is in the class pool. Without it, adding a dependent whose controller
 * name matches the current one clears the field and skips the forwarded call. With it, the
 * forwarded call runs between OptionalDependencyContext enter and exit.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp.clean;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jboss7.ejb.JrServiceRegistration;
import org.zeroturnaround.javarebel.jboss7.ejb.OptionalDependencyContext;

public class OptionalDependencyCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(final ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.msc.service");
    cp.importPackage("org.zeroturnaround.javarebel.jboss7.ejb");
    
    // WILDFLY 12
    boolean isWildfly12 = JavassistUtil.hasClass(cp, "org.jboss.msc.service.OptionalDependencyImpl");
    
    // The accessor name is spliced only into the branch taken when isWildfly12 is false.
    String getControllerMethodName = isWildfly12 ? "getDependentController" : "getController";
    
    ctClass.addInterface(cp.get(JrServiceRegistration.class.getName()));
    
    // Without getDependencyController, the previous instance comes from optionalDependency, and
    // null is returned when that object does not implement JrServiceRegistration.
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "getDependencyController")) {
      ctClass.addMethod(CtMethod.make( 
          "public Object jrGetPreviousInstance() {" + 
          "  if (!(optionalDependency instanceof JrServiceRegistration))" + 
          "    return null;" + 
          "  return ((JrServiceRegistration)optionalDependency).jrGetPreviousInstance();" +
          "}", ctClass));
    }
    else
    ctClass.addMethod(CtMethod.make(
      "public Object jrGetPreviousInstance() {" +
          "  if (getDependencyController() == null || getDependencyController().getPrimaryRegistration() == null)" +
      "    return null;" +
      "  return ((JrServiceRegistration)getDependencyController().getPrimaryRegistration()).jrGetPreviousInstance();" +
      "}", 
      ctClass));

    // nothing to remove here
    ctClass.addMethod(CtMethod.make("public void jrRemoveOldInstances(Collection list) {}", ctClass));
    
    
    // drop the existing dependent when a dependent with the same name is added again
    if (!isWildfly12) {
      // The local jrReset carries the decision from the inserted prologue to the replaced inner
      // addDependent call within the same invocation.
      ctClass.getDeclaredMethod("addDependent").addLocalVariable("jrReset", cp.get(boolean.class.getName()));
      // Example: dependent's controller is named X and $1's controller is also named X, so
      // dependent is set to null, jrReset becomes true, and the inner addDependent call below is
      // skipped.
      ctClass.getDeclaredMethod("addDependent").insertBefore(
        "jrReset = false;" +
        "if (this.dependent != null && this.dependent." + getControllerMethodName + "().getName().equals($1." + getControllerMethodName + "().getName())) {" +
        "  synchronized (this) {" +
        "    this.dependent = null;" + 
        "    jrReset = true;" + 
        "  }" +
        "}"
      );
      ctClass.getDeclaredMethod("addDependent").instrument(new ExprEditor() {
        @Override
        public void edit( MethodCall m) throws CannotCompileException {
         if ("addDependent".equals(m.getMethodName())) {
           // When jrReset is true, the call is skipped and the new dependent is not forwarded
           // through it.
           m.replace("if (!jrReset)" + 
  
                "  $_ = $proceed($$);");
         }
        }
      });
    }
    
    // WILDFLY 12
    if (isWildfly12) {
      // wrap the addDependent call with OptionalDependencyContext enter/exit
      ctClass.getDeclaredMethod("addDependent").instrument(new ExprEditor() {
        @Override
        public void edit( MethodCall m) throws CannotCompileException {
         if ("addDependent".equals(m.getMethodName())) {
           // The finally block makes exit run even when the forwarded call throws, so enter and
           // exit stay paired.
           m.replace(
                "{" +
                "  try {" + 
                OptionalDependencyContext.class.getName() + ".enter();" +
                "    $_ = $proceed($$);" + 
                "  } finally {" +
                OptionalDependencyContext.class.getName() + ".exit();" +
                "  }" +
                "}");
         }
        }
      });
    }
  }

  /**
   * Cached results are keyed on whether OptionalDependencyImpl exists, because that class decides
   * which addDependent rewrite is applied.
   */
  protected CachingPolicy getCachingPolicy(ClassPool cp) {
    return CachingPolicy.keyOnClasses(cp, new String[] { "org.jboss.msc.service.OptionalDependencyImpl" });
  }
}
