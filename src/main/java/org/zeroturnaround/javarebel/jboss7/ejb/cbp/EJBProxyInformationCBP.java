/*
 * Lets proxy information rebuild itself when its proxy class is reloaded. doCompute from the
 * nested ClassValue subclass is copied in as jrCreateNew, with an extra Class parameter that
 * stands in for every getProxyClass call. getInterceptorsFromAnnotation and getMethodType are
 * copied alongside it. Instance fields lose final so onClassEvent can overwrite them with values
 * taken from a newly computed instance. Each leaf constructor registers this as the reload
 * listener for its first argument.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class EJBProxyInformationCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    
    for(CtClass aClass: ctClass.getDeclaredClasses()) {
      // The loop handles only the first nested class whose superclass is named ClassValue; with
      // none, no jrCreateNew is added.
      if (aClass.getSuperclass().getSimpleName().equals("ClassValue")) {
        CtMethod jrCreateNew = CtNewMethod.copy(aClass.getDeclaredMethod("doCompute"), "jrCreateNew", ctClass, null);
        CtClass classClass = cp.get(Class.class.getName());
        // Example: jrCreateNew(viewType, klass) keeps doCompute's own parameter first, stores
        // klass in _proxy, and every getProxyClass result inside becomes klass.
        jrCreateNew.addParameter(classClass);
        jrCreateNew.addLocalVariable("_proxy", classClass);
        jrCreateNew.insertBefore("_proxy = $2;");
        jrCreateNew.instrument(CBPs.replaceMethodCall("getProxyClass", "$_ = _proxy;"));
        ctClass.addMethod(jrCreateNew);
        ctClass.addMethod(CtNewMethod.copy(aClass.getDeclaredMethod("getInterceptorsFromAnnotation"), ctClass, null));
        ctClass.addMethod(CtNewMethod.copy(aClass.getDeclaredMethod("getMethodType"), ctClass, null));
        break;
      }
    }
    
    for(CtField ctField: ctClass.getDeclaredFields()) {
      // Static fields keep final; only per-instance state is replaced on reload.
      if (!Modifier.isStatic(ctField.getModifiers())) {
        JavassistUtil.removeFinalModifer(ctClass, ctField.getName());
      }
    }

    // Each leaf constructor's first argument must be a Class, since it is passed to
    // addClassReloadListener. onClassEvent takes klass's first interface as the view type, so
    // klass must implement at least one interface.
    CBPs.process(cp, ctClass)
      .importPackage("org.zeroturnaround.javarebel")
      .importPackage("org.zeroturnaround.javarebel.integration.util")
      .addInterface(ClassEventListener.class)
      .insertAfterLeafCtors("ReloaderFactory.getInstance().addClassReloadListener($1, ClassEventListenerUtil.bindContextClassLoader(this));")
      .addLoggerField("jrLogger", "JBoss7-EJB")
      .addMethod("public java.util.IdentityHashMap jrMethodInfoMap() {" +
        "  return methodInfoMap;" +
        "}")
      .addMethod("public java.util.HashMap jrFallbackMap() {" +
        "  return fallbackMap;" +
        "}")
      .addMethod("public java.util.HashMap jrMethodLocatorMap() {" +
        "  return methodLocatorMap;" +
        "}")
      .addMethod("public int priority() {" +
        "  return ClassEventListener.PRIORITY_DEFAULT;" +
        "}")
      .addMethod("public void onClassEvent(int eventType, Class klass) {" +
        "  jrLogger.trace(\"Regenerating EJBProxyInformation for viewType: '{}', with proxy class: '{}'\", klass.getInterfaces()[0], klass);" +
        "  org.jboss.ejb.client.EJBProxyInformation newInfo = jrCreateNew(klass.getInterfaces()[0], klass);" +
        "  jrLogger.trace(\"Regenerated EJBProxyInformation methodInfoMap: '{}'\", newInfo.jrMethodInfoMap());" +
        "  this.classCompressionHint = newInfo.getClassCompressionHint();" +
        "  this.classIdempotent = newInfo.isClassIdempotent();" +
        "  this.classAsync = newInfo.isClassAsync();" +
        "  this.classInterceptors = newInfo.getClassInterceptors();" +
        "  this.methodInfoMap = newInfo.jrMethodInfoMap();" +
        "  this.fallbackMap = newInfo.jrFallbackMap();" +
        "  this.methodLocatorMap = newInfo.jrMethodLocatorMap();" +
        "}");
  }

}
