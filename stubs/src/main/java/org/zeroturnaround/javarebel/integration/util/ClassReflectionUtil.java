/* Stand-in for the class-reloading agent's SDK (the host can't be had): plain code doing the host's part only. */
package org.zeroturnaround.javarebel.integration.util;

import java.util.LinkedHashSet;
import java.util.Set;

public class ClassReflectionUtil {
  /** The class, its superclasses and all their interfaces. */
  public static Set getClassHierarchy(Class c) {
    Set<Class<?>> result = new LinkedHashSet<Class<?>>();
    add(c, result);
    return result;
  }

  private static void add(Class<?> c, Set<Class<?>> result) {
    if (c == null || !result.add(c)) {
      return;
    }
    add(c.getSuperclass(), result);
    for (Class<?> i : c.getInterfaces()) {
      add(i, result);
    }
  }
}
