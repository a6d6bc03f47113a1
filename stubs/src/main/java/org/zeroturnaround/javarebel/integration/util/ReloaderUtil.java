/* Stand-in for the class-reloading agent's SDK (the host can't be had): plain code doing the host's part only. */
package org.zeroturnaround.javarebel.integration.util;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.ReloaderFactory;

public class ReloaderUtil {
  public static void checkAndReload(Collection classes) {
    Reloader reloader = ReloaderFactory.getInstance();
    for (Object c : classes) {
      reloader.checkAndReload((Class<?>) c);
    }
  }

  public static void checkAndReloadHierarchy(Class<?> c) {
    checkAndReload(getReloadableClassHierarchy(c));
  }

  /** The class, its superclasses and interfaces that are reloadable. */
  public static Set getReloadableClassHierarchy(Class c) {
    Set<Class<?>> result = new LinkedHashSet<Class<?>>();
    for (Object o : ClassReflectionUtil.getClassHierarchy(c)) {
      if (ReloaderFactory.getInstance().isReloadableClass((Class<?>) o)) {
        result.add((Class<?>) o);
      }
    }
    return result;
  }
}
