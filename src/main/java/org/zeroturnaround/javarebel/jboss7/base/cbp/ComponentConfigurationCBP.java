/*
 * Extends the container's component configuration class with Javassist so its per-method component
 * interceptors can be read and refreshed after a reload. It also adds a public __reloading flag to
 * OrderedItemContainer. jrSetComponentInterceptors reloads the component's class hierarchy, merges
 * the given map into componentInterceptors, then re-adds the initial, class loader and terminal
 * interceptors for every defined component method. Containers of type JrOrderedItemContainer are
 * updated under their own lock between jrEnterReloading and jrExitReloading. The server version
 * picks the class loader interceptor class and the terminal interceptor form.
 */
package org.zeroturnaround.javarebel.jboss7.base.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.base.JrOrderedItemContainer;
import org.zeroturnaround.javarebel.jboss7.ejb.JBoss7VersionUtil;

public class ComponentConfigurationCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * A source expression, not a logger object: it is pasted into each generated logging call, so
   * the logger is fetched each time a message is written.
   */
  private static final String logger = LoggerFactory.class.getName() + ".getLogger(\"JBoss\")";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.reflect");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.jboss7.base");
    cp.importPackage("org.jboss.as.ee.component");
    cp.importPackage("org.jboss.invocation");
    cp.importPackage("org.jboss.as.ee.naming");
    cp.importPackage("org.jboss.as.server.deployment.reflect");
    cp.importPackage("org.jboss.as.ee.component");
    cp.importPackage("org.jboss.msc.service");
    cp.importPackage("org.jboss.as.ee.component.interceptors");

    // True on WildFly 8+ or JBoss 6.3.0, which use ContextClassLoaderInterceptor and an
    // ImmediateInterceptorFactory with TERMINAL_INTERCEPTOR. Other versions use TCCLInterceptor
    // and ManagedReferenceMethodInterceptorFactory at 2560.
    boolean isWildFlyOr630e = JBoss7VersionUtil.isWildFly8orNewer(cp) || JBoss7VersionUtil.isJboss630e(cp);

    // The field goes into a different class than the one being processed; cp.get throws
    // NotFoundException if OrderedItemContainer is absent, which ends processing.
    CtClass orderedItemContainerClass = cp.get("org.jboss.as.ee.component.interceptors.OrderedItemContainer");
    CtField field = CtField.make("public Boolean __reloading = Boolean.FALSE;", orderedItemContainerClass);
    orderedItemContainerClass.addField(field);
    
    // Interceptors re-added for every component method; WildFly and JBoss 6.3.0 use a different terminal interceptor
    String addInterceptorsStr    
      = "          addComponentInterceptor(method, Interceptors.getInitialInterceptorFactory(), 256);"
      + (isWildFlyOr630e
        ? "          addComponentInterceptor(" +
          "                             method," +
          "                              new org.jboss.invocation.ImmediateInterceptorFactory(new ManagedReferenceMethodInterceptor(BasicComponentInstance.INSTANCE_KEY, method))," +
          "                             org.jboss.as.ee.component.interceptors.InterceptorOrder.Component.TERMINAL_INTERCEPTOR);"
        : "          addComponentInterceptor(method, new ManagedReferenceMethodInterceptorFactory(instanceKey, method), 2560);")
      + "          addComponentInterceptor(method, tcclInterceptor, 512);";

    // Returns the field itself, so callers see, and can change, the configuration's live map.
    ctClass.addMethod(CtNewMethod.make(
      "public Map jrGetComponentInterceptors() {"
    + "  return componentInterceptors;"
    + "}",
      ctClass
    ));


    // putAll overwrites entries for methods present in the argument and keeps the others. The same
    // three-interceptor snippet runs in all three branches: no container yet, a plain container
    // after an info log, or a JrOrderedItemContainer while synchronized on it. Priorities order
    // them as initial 256, class loader 512, terminal 2560 in the non-WildFly form. The reloading
    // calls sit in try/finally, so jrExitReloading runs even if an add fails.
    ctClass.addMethod(CtNewMethod.make(
      "public void jrSetComponentInterceptors(Map componentInterceptors) {"
    + "  ReloaderUtil.checkAndReload(ClassReflectionUtil.getClassHierarchy(getComponentClass()));"
    + "  this.componentInterceptors.putAll(componentInterceptors);"
    + "  "
    + "  " + logger + ".info(\"Refresh component configuration '{}'\", MiscUtil.identityToString(getComponentClass()));"
    + "  "
    + "  Object instanceKey = BasicComponentInstance.INSTANCE_KEY;"
    + "  InterceptorFactory tcclInterceptor = new ImmediateInterceptorFactory("
    + (isWildFlyOr630e
       ? "new ContextClassLoaderInterceptor(getComponentClass().getClassLoader()));"
       : "new TCCLInterceptor(getComponentClass().getClassLoader()));")
    + "  for (Iterator i = getDefinedComponentMethods().iterator(); i.hasNext(); ) {"
    + "    Method method = (Method) i.next();"
    + "    OrderedItemContainer interceptors = (OrderedItemContainer)this.componentInterceptors.get(method);"
    + "    if (interceptors != null) {"
    + "      if (interceptors instanceof " + JrOrderedItemContainer.class.getName() + ") {"
    + "        JrOrderedItemContainer jrInterceptors = (JrOrderedItemContainer) interceptors;"
    + "        synchronized(jrInterceptors) {"
    + "          try {"
    + "            jrInterceptors.jrEnterReloading();"
    +              addInterceptorsStr
    + "          } finally {"
    + "            jrInterceptors.jrExitReloading();"
    + "          }"
    + "        }"
    + "      } else {"
    + "        "+ logger + ".info(\"Interceptors are not intance of \" + JrOrderedItemContainer.class.getName());"
    +          addInterceptorsStr
    + "      }"

    + "    } else {"
    +        addInterceptorsStr
    + "    }"
    + "  }"
    + "  "
    + "  " + logger + ".info(\"Completed refresh component configuration '{}'\", MiscUtil.identityToString(getComponentClass()));"
    + "}",
      ctClass
    ));
  }

  /**
   * Only the two version flags change the generated code here, so they alone key the cached
   * result.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags(new boolean[] {
        JBoss7VersionUtil.isWildFly8orNewer(cp),
        JBoss7VersionUtil.isJboss630e(cp)});
  }
}
