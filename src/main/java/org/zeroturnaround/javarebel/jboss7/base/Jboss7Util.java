/*
 * Runs the @PostConstruct callbacks of an existing bean by reflection, recursing up to the class
 * just below Object first so superclass callbacks run before subclass ones. Annotated no-argument
 * void methods are invoked, skipping any non-private one a subclass redeclares. Failures are
 * logged and rethrown unchecked.
 */
package org.zeroturnaround.javarebel.jboss7.base;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class Jboss7Util {

  private final static Logger jsfLog = LoggerFactory.getLogger("JBoss-JSF");

  public static void callPostConstruct(Object bean) {
    callPostConstructOfClass(bean, bean.getClass());
  }

  private static void callPostConstructOfClass(Object bean, Class<?> klass) {
    final Class<?> superClass = klass.getSuperclass();
    if (!superClass.equals(Object.class)) {
      callPostConstructOfClass(bean, superClass);
    }

    for (Method method : klass.getDeclaredMethods()) {
      // Needed so that private and protected callbacks can be invoked.
      method.setAccessible(true);
      for (Annotation annotation : method.getDeclaredAnnotations()) {
        // Matches the annotation by its qualified name rather than by class identity.
        if ("javax.annotation.PostConstruct".equals(annotation.annotationType().getName())) {
          if (method.getReturnType().equals(Void.TYPE) && method.getParameterTypes().length == 0) {
            try {
              // A non-private method redeclared further down the hierarchy is skipped here, so only the
              // most-derived declaration runs, and only once.
              boolean isOverriden = false;
              for (Class<?> c = bean.getClass(); c != klass && !Modifier.isPrivate(method.getModifiers()); c = c.getSuperclass()) {
                for (Method declared : c.getDeclaredMethods()) {
                  // Example: Base.init() redeclared in Child is skipped while visiting Base, then
                  // runs once while visiting Child, where this loop does no steps.
                  isOverriden |= declared.getName().equals(method.getName()) && declared.getParameterTypes().length == 0;
                }
              }
              if (!isOverriden) {
                jsfLog.info("Calling @PostConstruct method " + method.getName() + "() of class "
                    + klass.getName() + " for object " + MiscUtil.identityToString(bean));

                method.invoke(bean, (Object[]) null);
              }
            } catch (Exception t) {
              jsfLog.error("@PostConstruct calling failed.", t);
              // Reflection throws checked exceptions, so they are wrapped unchecked to abort the
              // caller.
              throw new RuntimeException(t);
            }
          }
        }
      }
    }
  }

  public static Method[] toMethodArray(Method[] methods) {
    return methods;
  }

  public static Method[] toMethodArray(List<Method> methods) {
    // Pre-sized array, so toArray fills it.
    return methods.toArray(new Method[methods.size()]);
  }
}
